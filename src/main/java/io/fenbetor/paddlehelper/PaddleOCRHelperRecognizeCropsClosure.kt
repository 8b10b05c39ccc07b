/*
 * Recognizes text in already-cropped image files listed in a JSON options string, then hands one
 * JSON string to the callback on the main dispatcher. The string is either the result from
 * PaddleOCRHelper.buildTextLineJson or an error object. Any exception, including malformed
 * options, ends in the error object.
 */
package io.fenbetor.paddlehelper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
internal class PaddleOCRHelperRecognizeCropsClosure(
    private val optionsJson: String,
    private val engine: PaddleOCR,
    private val callback : (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val options = JSONObject(optionsJson)
            val filesArray = options.getJSONArray("files")
            // Angle correction stays on unless the options set it to false.
            val applyAngleCorrection = options.optBoolean("applyAngleCorrection", true)
            console.log("PaddleOCRHelper","Recognizing ${filesArray.length()} cropped images")

            // ---- 耗时计时 ----
            val preStart = System.currentTimeMillis()
            val bitmaps = mutableListOf<Bitmap>()
            for (i in 0 until filesArray.length()) {
                val filePath = filesArray.getString(i)
                val bitmap = BitmapFactory.decodeFile(filePath)
                // Unreadable files are skipped without notice, so three paths with one bad file
                // give two bitmaps.
                if (bitmap != null) bitmaps.add(bitmap)
            }
            // The run aborts only when no file decodes, and this exception reaches the catch
            // below.
            if (bitmaps.isEmpty()) {
                throw IllegalArgumentException("无法加载任何裁剪图像")
            }

            // 执行识别
            val textLines = engine.recognizeCrops(bitmaps, applyAngleCorrection)
            // 回收 Bitmap
            bitmaps.forEach { it.recycle() }

            // The elapsed time covers decoding, recognition and recycling, but not option parsing.
            val time = System.currentTimeMillis() - preStart
            val result = PaddleOCRHelper.buildTextLineJson(textLines, time)
            withContext(Dispatchers.Main) {
                callback(result)
            }
        } catch (e: Exception) {
            console.log("PaddleOCRHelper", "Recognition failed", e)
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
