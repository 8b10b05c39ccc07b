/*
 * Renders an HTML string in an offscreen WebView, saves a snapshot as PNG or JPEG, and reports the
 * outcome as a JSON string through a callback. convert stores the callback, output path and parsed
 * options in fields. It then builds a fresh WebView sized to those options and loads the content,
 * wrapped in a minimal page when it has no <html> tag. After the page finishes loading, a delayed
 * main-thread post runs captureImage, which draws the view into a bitmap and passes it to
 * saveImage. Every path ends in finish, whose isFinished flag lets the callback fire at most once;
 * a second convert overwrites the shared fields.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import org.json.JSONObject

class SingleHtmlConverter(private val context: Context) {
    private var webView: WebView? = null
    private var callback: ((String) -> Unit)? = null
    /**
     * Reset by convert and set by finish; captureImage and onPageFinished check it so no work is
     * done after a result has been delivered.
     */
    private var isFinished = false
    
    private var outputPath: String = ""
    private var options: ImageOptions = ImageOptions()

    /**
     * Returns at once; the result JSON arrives later through callback, with success true plus
     * path, size and file length, or success false plus an error message.
     */
    fun convert(htmlContent: String, outputPath: String, optionsJson: String, callback: (String) -> Unit) {
        this.callback = callback
        this.outputPath = outputPath
        // Options are parsed before setupWebView and wrapHtml because both read options.width and
        // options.height.
        this.options = parseOptions(optionsJson)
        this.isFinished = false

        setupWebView()

        val wrappedHtml = wrapHtml(htmlContent)
        webView?.loadDataWithBaseURL(null, wrappedHtml, "text/html", "UTF-8", null)
    }

    private fun setupWebView() {
        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.defaultFontSize = 16
            settings.minimumFontSize = 1
            settings.textZoom = 100
            setBackgroundColor(Color.WHITE)
            setInitialScale(100)
            
            // The WebView is never attached to a window, so it is laid out by hand at the target
            // size; captureImage repeats this before drawing.
            layout(0, 0, options.width, options.height)

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Later page-finished events are ignored once the conversion has ended, and
                    // the 200 ms delay gives the page time to render before capture.
                    if (!isFinished) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            captureImage()
                        }, 200)
                    }
                }
            }
        }
    }

    private fun captureImage() {
        if (isFinished) return

        val wv = webView
        if (wv == null) {
            finish(errorJson("WebView 不可用"))
            return
        }

        try {
            // 设置实际尺寸
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(options.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(options.height, View.MeasureSpec.EXACTLY)
            )
            wv.layout(0, 0, options.width, options.height)
            
            // Scales below 1 are raised to 1; for example, width 800 with scale 2.5 gives a 2000
            // px bitmap, while scale 0.5 gives 800 px.
            val scale = maxOf(options.scale.toFloat(), 1f)
            // maxOf(1, ...) keeps createBitmap from receiving a zero size when width or height is
            // 0.
            val bitmapWidth = maxOf(1, (options.width * scale).roundToInt())
            val bitmapHeight = maxOf(1, (options.height * scale).roundToInt())

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The white fill keeps transparent page areas from staying transparent in the saved
            // image.
            canvas.drawColor(Color.WHITE)
            canvas.save()
            // Scaling the canvas lets the view, laid out at option size, fill the larger bitmap.
            canvas.scale(scale, scale)
            wv.draw(canvas)
            canvas.restore()

            // saveImage reads the bitmap size and calls finish before the bitmap is recycled here.
            saveImage(bitmap)

            bitmap.recycle()

        } catch (e: Exception) {
            finish(errorJson("截图失败: ${e.message}"))
        }
    }

    private fun saveImage(bitmap: Bitmap) {
        try {
            val file = File(outputPath)
            file.parentFile?.mkdirs()

            FileOutputStream(file).use { out ->
                val format = if (outputPath.lowercase().endsWith(".png")) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                // Quality is a 0 to 1 fraction mapped to 0 to 100 and truncated, so 0.5 becomes 50
                // and 0.755 becomes 75.
                val quality = (options.quality * 100).toInt()
                bitmap.compress(format, quality, out)
            }

            val result = JSONObject().apply {
                put("success", true)
                put("imagePath", outputPath)
                put("width", bitmap.width)
                put("height", bitmap.height)
                // This is read after use has closed the stream, so the size covers all written
                // bytes.
                put("fileSize", file.length())
            }
            finish(result.toString())

        } catch (e: Exception) {
            finish(errorJson("保存失败: ${e.message}"))
        }
    }

    /**
     * Public, so a caller can end a conversion early with its own result; any pending capture then
     * returns at its isFinished check.
     */
    fun finish(result: String) {
        if (isFinished) return
        isFinished = true
        
        webView?.destroy()
        webView = null
        
        callback?.invoke(result)
        callback = null
    }

    private fun parseOptions(json: String): ImageOptions {
        val opts = ImageOptions()
        try {
            val obj = JSONObject(json)
            if (obj.has("width")) opts.width = obj.getInt("width")
            if (obj.has("height")) opts.height = obj.getInt("height")
            if (obj.has("scale")) opts.scale = obj.getDouble("scale")
            if (obj.has("quality")) opts.quality = obj.getDouble("quality")
        } catch (_: Exception) {}
        return opts
    }

    private fun wrapHtml(html: String): String {
        // The check is a case-insensitive substring test, so "<html" anywhere, even in text,
        // counts as a full document and is loaded unchanged.
        val isFullHtml = html.lowercase().contains("<html")
        if (isFullHtml) return html

        // The wrapper sets the viewport to options.width, clears default margins and gives the
        // body at least options.height of height.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=${options.width}, initial-scale=1.0">
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    html, body { width: ${options.width}px; min-height: ${options.height}px; }
                    body { font-family: sans-serif; background: white; }
                </style>
            </head>
            <body>$html</body>
            </html>
        """.trimIndent()
    }

    private fun errorJson(msg: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", msg)
        }.toString()
    }
}
