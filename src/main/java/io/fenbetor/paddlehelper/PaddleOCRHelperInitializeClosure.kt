/*
 * Builds the shared PaddleOCR engine from a JSON config string and reports success or failure to
 * the callback as a JSON string on the Main dispatcher. The config goes through
 * PaddleOCRHelper.parseConfig, and the new engine is stored in PaddleOCRHelper.ocrEngine for later
 * calls.
 */
package io.fenbetor.paddlehelper

import android.content.Context

import io.dcloud.uts.console
import io.fenbetor.ocrncnnlib.PaddleOCR

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class PaddleOCRHelperInitializeClosure(
    private val configJson: String,
    private val context: Context,
    private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            console.log("PaddleOCRHelper", "Initializing PaddleOCR with config: $configJson")
            val startTime = System.currentTimeMillis()

            val config = PaddleOCRHelper.parseConfig(configJson)
            // The assignment happens only after parsing and construction both succeed, so a
            // failure leaves any earlier ocrEngine untouched.
            PaddleOCRHelper.ocrEngine = PaddleOCR(context, config)

            val endTime = System.currentTimeMillis()
            val result = JSONObject().apply {
                put("code", "success")
                put("message", "PaddleOCR 初始化成功")
                // Milliseconds spent on config parsing plus engine construction.
                put("elapsed", endTime - startTime)
            }

            withContext(Dispatchers.Main) {
                callback(result.toString())
            }

        } catch (e: Exception) {
            console.log("PaddleOCRHelper", "Failed to initialize PaddleOCR", e)
            // A null exception message is rendered as the text "null" by the string template.
            val errorJson = JSONObject().apply {
                put("code", "error")
                put("message", "初始化失败: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                callback(errorJson.toString())
            }
        }
    }
}
