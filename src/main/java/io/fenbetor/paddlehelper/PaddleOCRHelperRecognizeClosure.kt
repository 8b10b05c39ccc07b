/*
 * Runs full text recognition on an image file and hands the outcome to the callback as a JSON
 * string on the Main dispatcher. The image is decoded, passed to engine.recognize and recycled.
 * The results and elapsed milliseconds then go to PaddleOCRHelper.buildResultJson, whose string is
 * passed on unchanged.
 */
package io.fenbetor.paddlehelper

import android.graphics.BitmapFactory

import io.dcloud.uts.console
import io.fenbetor.ocrncnnlib.PaddleOCR

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class PaddleOCRHelperRecognizeClosure(
    private val imagePath: String,
    private val engine: PaddleOCR,
    private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            console.log("PaddleOCRHelper", "Recognizing image: $imagePath")
            val startTime = System.currentTimeMillis()

            // A null bitmap becomes an exception so it is reported through the error JSON.
            val bitmap = BitmapFactory.decodeFile(imagePath)
                ?: throw IllegalArgumentException("无法加载图像: $imagePath")

            val results = engine.recognize(bitmap)
            bitmap.recycle()

            val endTime = System.currentTimeMillis()
            val result = PaddleOCRHelper.buildResultJson(results, endTime - startTime)

            withContext(Dispatchers.Main) {
                callback(result)
            }

        } catch (e: Exception) {
            console.log("PaddleOCRHelper", "Recognition failed", e)
            // Decoding, recognition and JSON-building failures all end here with code "error".
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "识别失败: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                callback(errorJson.toString())
            }
        }
    }
}
