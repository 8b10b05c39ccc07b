/*
 * Recognizes text inside caller-given polygons on one image file and reports one JSON string to
 * the callback on the main dispatcher. The options give the file path, a list of polygons and an
 * optional angle-correction flag. The image is decoded, each polygon becomes a PointF array, and
 * the engine receives the bitmap and every region in one call. Any exception, including malformed
 * options or points, ends in an error object.
 */
package io.fenbetor.paddlehelper

import android.graphics.BitmapFactory
import android.graphics.PointF
import io.dcloud.uts.console
import io.fenbetor.ocrncnnlib.PaddleOCR
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Being a suspend function of a CoroutineScope, an instance can be passed directly as a coroutine
 * body.
 */
internal class PaddleOCRHelperRecognizeWithPolygonsClosure(
    private val optionsJson: String,
    private val engine: PaddleOCR,
    private val callback : (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val options = JSONObject(optionsJson)
            val filePath = options.getString("file")
            val polygonsArray = options.getJSONArray("polygons")
            val applyAngleCorrection = options.optBoolean("applyAngleCorrection", true)

            console.log("PaddleOCRHelper","Recognizing with ${polygonsArray.length()} polygons")
            // ---- 耗时计时 ----
            val preStart = System.currentTimeMillis()
            // 加载原图
            val bitmap = BitmapFactory.decodeFile(filePath)
                ?: throw IllegalArgumentException("无法加载图像: $filePath")

            // 解析多边形坐标
            val polygons = mutableListOf<Array<PointF>>()
            // Each polygon is a JSON array of {x, y} objects, so [[{"x":1,"y":2},{"x":5,"y":2}]]
            // becomes one array of two points.
            for (i in 0 until polygonsArray.length()) {
                val polygonJson = polygonsArray.getJSONArray(i)
                val points = mutableListOf<PointF>()
                for (j in 0 until polygonJson.length()) {
                    val pointJson = polygonJson.getJSONObject(j)
                    // Coordinates are read as doubles and narrowed to Float, and a missing x or y
                    // throws into the catch.
                    points.add(PointF(
                        pointJson.getDouble("x").toFloat(),
                        pointJson.getDouble("y").toFloat()
                    ))
                }
                // Polygon order is kept, and no point count is enforced here.
                polygons.add(points.toTypedArray())
            }


            // 执行识别
            val textLines = engine.recognizeWithPolygons(bitmap, polygons, applyAngleCorrection)
            // The source bitmap is recycled only after the engine has returned its text lines.
            bitmap.recycle()

            // The elapsed time covers decoding, polygon parsing, recognition and recycling.
            val time = System.currentTimeMillis() - preStart

            val result = PaddleOCRHelper.buildTextLineJson(textLines, time)
            withContext(Dispatchers.Main) {
                callback(result)
            }
        } catch (e: Exception) {
            console.log("PaddleOCRHelper","Recognition failed", e)
            // Failures produce code "error" with the exception message, so the callback always
            // receives a JSON string.
            val errorResult = JSONObject().apply {
                put("code", "error")
                put("message", "识别失败: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                callback(errorResult.toString())
            }
        }
    }
}
