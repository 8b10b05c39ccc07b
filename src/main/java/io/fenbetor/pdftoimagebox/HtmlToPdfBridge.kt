/*
 * Static entry point that runs single-page and batch HTML-to-image conversion on the main looper
 * and reports results through a JSON string callback. Each call posts its work to the main
 * handler, queues cleanup first, and then hands off to SingleHtmlConverter or BatchHtmlConverter.
 * Batch input arrives as a JSON array of strings and is checked before any conversion starts.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 静态入口：单页、批量 HTML → 图片，异步回调 JSON 字符串。
 */
object HtmlToPdfBridge {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var currentWebView: WebView? = null

    /**
     * 单页 HTML → 图片
     */
    @JvmStatic
    fun htmlToImage(
        context: Context,
        htmlContent: String,
        outputPath: String,
        optionsJson: String,
        callback: (String) -> Unit
    ) {
        mainHandler.post {
            cleanup()
            SingleHtmlConverter(context).convert(htmlContent, outputPath, optionsJson, callback)
        }
    }

    /**
     * 批量 HTML → 多张 JPEG
     */
    @JvmStatic
    fun htmlBatchToImages(
        context: Context,
        htmlContentsJson: String,
        outputDir: String,
        optionsJson: String,
        callback: (String) -> Unit
    ) {
        mainHandler.post {
            cleanup()
            // A malformed array ends the call with an error result. An empty array is rejected
            // too, so BatchHtmlConverter always receives at least one page.
            val list: List<String> = try {
                val arr = JSONArray(htmlContentsJson)
                (0 until arr.length()).map { arr.getString(it) }
            } catch (e: Exception) {
                callback(errorJson("HTML 数组格式错误"))
                return@post
            }
            if (list.isEmpty()) {
                callback(errorJson("HTML 数组为空"))
                return@post
            }
            BatchHtmlConverter(context).convertBatch(list, outputDir, optionsJson, callback)
        }
    }

    @JvmStatic
    fun cleanup() {
        // Posts rather than running immediately, so when called from the main thread the release
        // happens after the current message finishes.
        mainHandler.post {
            currentWebView?.destroy()
            currentWebView = null
        }
    }

    private fun errorJson(msg: String) = JSONObject().apply {
        put("success", false)
        put("error", msg)
    }.toString()
}
