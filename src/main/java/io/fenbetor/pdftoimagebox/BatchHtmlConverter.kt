/*
 * Converts a list of HTML strings into numbered JPEG files, one page at a time, and reports the
 * collected paths as a JSON string. convertBatch resets the per-run fields and starts the chain.
 * convertNext creates a SingleHtmlConverter for the current index. From that converter's callback,
 * it advances the index and schedules itself again on the main looper. When the index reaches the
 * list size, finishBatch builds the summary and invokes the stored callback.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 批量 HTML 转图片
 */
class BatchHtmlConverter(private val context: Context) {
    
    private var htmlContents: List<String> = emptyList()
    private var outputDir: String = ""
    private var options: ImageOptions = ImageOptions()
    private var callback: ((String) -> Unit)? = null
    /**
     * Index of the page being converted. It only advances inside the converter callback, so pages
     * run strictly in sequence.
     */
    private var currentIndex = 0
    /**
     * Holds only paths reported as successful, so its size can be smaller than htmlContents.
     */
    private var imagePaths = mutableListOf<String>()
    private var currentConverter: SingleHtmlConverter? = null
    private var startTime: Long = 0
    
    fun convertBatch(
        htmlContents: List<String>,
        outputDir: String,
        optionsJson: String,
        callback: (String) -> Unit
    ) {
        this.htmlContents = htmlContents
        this.outputDir = outputDir
        this.options = parseOptions(optionsJson)
        this.callback = callback
        this.currentIndex = 0
        this.imagePaths.clear()
        this.startTime = System.currentTimeMillis()  // 记录开始时间
        
        // Creates any missing parent directories before the first page is written.
        File(outputDir).mkdirs()
        convertNext()
    }
    
    private fun convertNext() {
        if (currentIndex >= htmlContents.size) {
            finishBatch()
            return
        }
        
        val html = htmlContents[currentIndex]
        // Pages are numbered from one, e.g. index 0 writes page_1.jpg.
        val outputPath = "$outputDir/page_${currentIndex + 1}.jpg"
        
        println("📄 转换第 ${currentIndex + 1}/${htmlContents.size} 页")
        
        currentConverter = SingleHtmlConverter(context)
        
        // Only these four parsed fields are passed on to each page converter.
        val optionsJson = JSONObject().apply {
            put("width", options.width)
            put("height", options.height)
            put("scale", options.scale)
            put("quality", options.quality)
        }.toString()
        
        currentConverter?.convert(html, outputPath, optionsJson) { result ->
            try {
                val json = JSONObject(result)
                if (json.getBoolean("success")) {
                    val imagePath = json.getString("imagePath")
                    imagePaths.add(imagePath)
                }
            } catch (e: Exception) {
                // 转换失败，跳过此页
            }
            
            // The index advances whether the page succeeded, failed or threw, so one bad page
            // never stops the batch.
            currentIndex++
            // 短暂延迟后继续下一页
            Handler(Looper.getMainLooper()).postDelayed({ convertNext() }, 50)
        }
    }
    
    private fun finishBatch() {
        // Elapsed milliseconds converted to seconds, e.g. 1234 ms gives 1.234, formatted below as
        // "1.23".
        val duration = (System.currentTimeMillis() - startTime) / 1000.0  // 秒
        
        val result = JSONObject().apply {
            // success is true even when no page converted, so compare successCount with totalCount
            // to detect failures.
            put("success", true)
            put("imagePaths", JSONArray(imagePaths))
            put("totalCount", htmlContents.size)
            put("successCount", imagePaths.size)
            put("outputDir", outputDir)
            put("duration", String.format("%.2f", duration))
        }
        
        println("✅ 批量转换完成: ${imagePaths.size}/${htmlContents.size} 页, 耗时 ${String.format("%.2f", duration)}s")
        
        callback?.invoke(result.toString())
        // Cleared so this run's result is delivered at most once.
        callback = null
    }
    
    private fun parseOptions(json: String): ImageOptions {
        val opts = ImageOptions()
        try {
            val obj = JSONObject(json)
            // Absent keys keep the ImageOptions defaults. If parsing or a get call throws, fields
            // set before the exception are kept and the rest stay at their defaults.
            if (obj.has("width")) opts.width = obj.getInt("width")
            if (obj.has("height")) opts.height = obj.getInt("height")
            if (obj.has("scale")) opts.scale = obj.getDouble("scale")
            if (obj.has("quality")) opts.quality = obj.getDouble("quality")
        } catch (e: Exception) {
            // 使用默认配置
        }
        return opts
    }
}
