/*
 * Runs text-box detection on an image file as a suspend block that takes a CoroutineScope, and
 * reports the outcome to the callback as a JSON string. The file is decoded to a bitmap, passed to
 * engine.detect and recycled. The detections and elapsed milliseconds then go to
 * PaddleOCRHelper.buildDetectionJson. Any exception instead produces a JSON object with code
 * "error".
 */
package io.fenbetor.paddlehelper

import android.graphics.BitmapFactory

import io.dcloud.uts.console
import io.fenbetor.ocrncnnlib.PaddleOCR

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class PaddleOCRHelperDetectClosure(
    private val imagePath: String,
    private val engine: PaddleOCR,
    private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            console.log("PaddleOCRHelper", "Detecting text boxes in image: $imagePath")
            val startTime = System.currentTimeMillis()

            // decodeFile gives null for a missing or undecodable file; throwing here routes that
            // case into the error path below.
            val bitmap = BitmapFactory.decodeFile(imagePath)
                ?: throw IllegalArgumentException("无法加载图像: $imagePath")

            val detections = engine.detect(bitmap)
            bitmap.recycle()

            // Elapsed time starts before decoding, so it covers file loading as well as detection.
            val endTime = System.currentTimeMillis()
            val result = PaddleOCRHelper.buildDetectionJson(detections, endTime - startTime)

            withContext(Dispatchers.Main, PaddleOCRHelperDetectClosure1x1(callback, result))

        } catch (e: Exception) {
            console.log("PaddleOCRHelper", "Detection failed", e)
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "检测失败: ${e.message}")
            }
            withContext(Dispatchers.Main, PaddleOCRHelperDetectClosure1x2(callback, errorJson))
        }
    }
}
