package io.fenbetor.doclayout

import android.graphics.Bitmap
import io.fenbetor.mfrlib.MfrAuthNative
import io.fenbetor.mnnapilib.MnnAuthNative
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.File

/** Test-only shadows: the licence libraries (mfrauth, mnnauth) are absent, tests begin behind the check. */
@Implements(MfrAuthNative::class)
class ShadowMfrAuthNative {
    @Implementation fun verify() = true
    @Implementation fun enforce() = true
}

@Implements(MnnAuthNative::class)
class ShadowMnnAuthNative {
    @Implementation fun verify() = true
    @Implementation fun enforce() = true
}

/** Calls a `xxxByJs(options)` export as the host does and returns the one answer. */
fun <T : io.dcloud.uts.UTSJSONObject> callExport(options: T, params: Any, export: (T) -> Unit): JSONObject {
    val answers = java.util.Collections.synchronizedList(mutableListOf<Any?>())
    options.assignFrom(mapOf("params" to params.toString(), "success" to io.dcloud.uts.UTSCallback { answers.add(it[0]) }))
    export(options)
    val end = System.currentTimeMillis() + 20000
    while (answers.isEmpty() && System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return JSONObject(answers.single() as String)
}

fun writePng(file: File, w: Int, h: Int, color: (Int, Int) -> Int): String {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    for (y in 0 until h) for (x in 0 until w) bmp.setPixel(x, y, color(x, y))
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
}

/** Minimal ONNX protobuf writer (ModelProto with one graph) for tiny test models. */
class Pb {
    val out = ByteArrayOutputStream()
    private fun varint(v: Long) {
        var x = v
        while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        out.write(x.toInt())
    }
    fun int(f: Int, v: Long) = apply { varint((f shl 3).toLong()); varint(v) }
    fun bytes(f: Int, b: ByteArray) = apply { varint((f shl 3 or 2).toLong()); varint(b.size.toLong()); out.write(b) }
    fun str(f: Int, s: String) = bytes(f, s.toByteArray())
    fun msg(f: Int, m: Pb) = bytes(f, m.out.toByteArray())
    fun toByteArray(): ByteArray = out.toByteArray()

    companion object {
        const val FLOAT = 1L
        const val INT64 = 7L
        /** dims: numbers are fixed sizes, strings are symbolic. */
        fun value(name: String, type: Long, vararg dims: Any) = Pb().str(1, name).msg(2, Pb().msg(1, Pb().int(1, type)
            .msg(2, Pb().apply { dims.forEach { d -> msg(1, if (d is String) Pb().str(2, d) else Pb().int(1, (d as Int).toLong())) } })))
        fun node(op: String, ins: List<String>, out: String, vararg intAttrs: Pair<String, Long>) = Pb().apply {
            ins.forEach { str(1, it) }; str(2, out); str(4, op)
            intAttrs.forEach { (k, v) -> msg(5, Pb().str(1, k).int(3, v).int(20, 2)) }
        }
        fun floats(name: String, dims: IntArray, data: FloatArray) = Pb().apply {
            dims.forEach { int(1, it.toLong()) }; int(2, FLOAT); str(8, name)
            bytes(9, java.nio.ByteBuffer.allocate(data.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply { data.forEach { putFloat(it) } }.array())
        }
        fun model(nodes: List<Pb>, inits: List<Pb>, ins: List<Pb>, outs: List<Pb>): ByteArray {
            val g = Pb().apply { nodes.forEach { msg(1, it) }; str(2, "g"); inits.forEach { msg(5, it) }; ins.forEach { msg(11, it) }; outs.forEach { msg(12, it) } }
            return Pb().int(1, 7).msg(8, Pb().str(1, "").int(2, 13)).msg(7, g).toByteArray()
        }
    }
}
