/*
 * Holds one voice's two flattened style tensors and their shapes. It builds them from JSON, either
 * given directly or produced by running file, asset or byte input through
 * MNNEncryptedLoader.decryptBytes and decoding the result as UTF-8. Each tensor's nested data is
 * flattened depth-first and checked against the product of its dims.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import java.io.File
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The generated equals and hashCode compare the arrays by reference, so two styles with identical
 * contents are not equal.
 */
data class VoiceStyle(
    val ttl: FloatArray,
    val ttlDims: IntArray,
    val dp: FloatArray,
    val dpDims: IntArray
) {
    companion object {
        /** Load encrypted voice style from an asset */
        @JvmStatic
        fun fromEncryptedAsset(context: Context, assetName: String): VoiceStyle =
            fromEncryptedBytes(context.assets.open(assetName).use { it.readBytes() })

        @JvmStatic
        fun fromEncryptedFile(path: String): VoiceStyle =
            fromEncryptedBytes(File(path).readBytes())

        @JvmStatic
        fun fromEncryptedBytes(bin: ByteArray): VoiceStyle {
            val json = String(MNNEncryptedLoader.decryptBytes(bin), Charsets.UTF_8)
            return fromJson(json)
        }

        /**
         * Input JSON: {"style_ttl": {"dims":[...], "data":[...]},
         *              "style_dp":  {"dims":[...], "data":[...]}}
         */
        @JvmStatic
        fun fromJson(json: String): VoiceStyle {
            val obj = JSONObject(json)
            val ttl = parseField(obj, "style_ttl")
            val dp = parseField(obj, "style_dp")
            return VoiceStyle(
                ttl = ttl.first,
                ttlDims = ttl.second,
                dp = dp.first,
                dpDims = dp.second
            )
        }

        private fun parseField(obj: JSONObject, name: String): Pair<FloatArray, IntArray> {
            val field = obj.optJSONObject(name)
                ?: throw IllegalArgumentException("missing '$name'")
            val dimsArr = field.optJSONArray("dims")
                ?: throw IllegalArgumentException("'$name' missing dims")
            val dims = IntArray(dimsArr.length()) { dimsArr.getInt(it) }
            val dataArr = field.optJSONArray("data")
                ?: throw IllegalArgumentException("'$name' missing data")
            // An empty dims array gives a total of 1, so exactly one value is expected. With dims
            // [1,2,3], 6 values are needed, and [[[1,2,3],[4,5,6]]] flattens to 1 through 6 in
            // row-major order.
            val total = dims.fold(1) { acc, v -> acc * v }
            val flat = ArrayList<Float>(total)
            flatten(dataArr, flat)
            // Only the count is checked, not the nesting, so a flat [1,2,3,4,5,6] also passes for
            // dims [1,2,3].
            if (flat.size != total) {
                throw IllegalArgumentException(
                    "'$name' data count ${flat.size} != product(dims) $total"
                )
            }
            return Pair(flat.toFloatArray(), dims)
        }

        private fun flatten(arr: JSONArray, out: MutableList<Float>) {
            for (i in 0 until arr.length()) {
                // Any value that is neither an array nor a number goes through toString, so
                // numeric strings parse, while null, booleans or text throw NumberFormatException.
                val v = arr.get(i)
                when (v) {
                    is JSONArray -> flatten(v, out)
                    is Number -> out.add(v.toFloat())
                    else -> out.add(v.toString().toFloat())
                }
            }
        }
    }
}
