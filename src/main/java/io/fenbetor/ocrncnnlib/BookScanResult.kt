/*
 * Holds the outcome of one scanned frame and builds it from the JSON text returned by the native
 * scanner. fromJson reads each field from its key, falling back to false, 0, or an empty string
 * when a key is absent. It reads quadPoints as an array of objects carrying x and y.
 */
package io.fenbetor.ocrncnnlib

import android.graphics.PointF
import org.json.JSONObject

/**
 * 单帧扫描结果
 */
data class BookScanResult(
    val shouldCapture: Boolean,
    val isDuplicate: Boolean,
    val quadPoints: List<PointF>,
    val areaRatio: Float,
    val status: String,
    val captureCount: Int
) {
    companion object {
        /**
         * 从 JSON 字符串解析
         */
        fun fromJson(json: String): BookScanResult {
            // Malformed JSON text makes this constructor throw JSONException, which fromJson does
            // not catch.
            val obj = JSONObject(json)
            val quadJson = obj.optJSONArray("quadPoints")
            val quadPoints = mutableListOf<PointF>()
            // A missing quadPoints array gives an empty list, but a point lacking x or y throws,
            // because getDouble is strict.
            if (quadJson != null) {
                for (i in 0 until quadJson.length()) {
                    val p = quadJson.getJSONObject(i)
                    quadPoints.add(PointF(
                        p.getDouble("x").toFloat(),
                        p.getDouble("y").toFloat()
                    ))
                }
            }
            return BookScanResult(
                shouldCapture = obj.optBoolean("shouldCapture", false),
                isDuplicate = obj.optBoolean("isDuplicate", false),
                quadPoints = quadPoints,
                areaRatio = obj.optDouble("areaRatio", 0.0).toFloat(),
                status = obj.optString("status", ""),
                captureCount = obj.optInt("captureCount", 0)
            )
        }
    }
}
