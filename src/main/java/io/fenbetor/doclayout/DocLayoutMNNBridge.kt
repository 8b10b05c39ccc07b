package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.dcloud.uts.toString_number_nullable
import io.fenbetor.mnnapilib.DocLayoutMNN
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 文档版面分析器 MNN Bridge（静态单例）
 */
object DocLayoutMNNBridge {

    /**
     * Null means no model is loaded, and both analyze methods return an error until initialize
     * succeeds.
     */
    private var mnnAnalyzer: DocLayoutMNN? = null
    /**
     * Reported by isInitialized, which writes an empty string while this is null.
     */
    private var currentModelPath: String? = null

    @JvmStatic
    fun initialize(context: Context, jsonString: String): String {
        return try {
            val json = JSONObject(jsonString)
            // A missing or blank modelPath returns before releaseInternal runs, so any model
            // already loaded stays in place.
            val modelPath = json.optString("modelPath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 modelPath 参数")

            // If the JSON has no explicit flag, the extension decides: "layout.mnn.enc" gives true
            // and "layout.mnn" gives false.
            val encrypted = json.optBoolean("encrypted", modelPath.endsWith(".enc"))
            val threadCount = json.optInt("threads", 4)
            val scoreThreshold = json.optDouble("scoreThreshold", 0.3).toFloat()

            // The old model is closed before the new one is built, so a failed build leaves no
            // model loaded rather than the previous one.
            releaseInternal()

            val builder = DocLayoutMNN.Builder(context.applicationContext)
                .useCPU(threadCount)
                .setScoreThreshold(scoreThreshold)

            // An absolute path is read as a file only if it exists. Otherwise it is treated as an
            // asset, so "/android_asset/m.mnn" becomes "m.mnn".
            if (modelPath.startsWith("/") && File(modelPath).exists()) {
                if (encrypted) builder.setEncryptedModelFile(File(modelPath)) else builder.setModelFile(File(modelPath))
            } else {
                val cleanPath = extractAssetPath(modelPath)
                if (encrypted) builder.setEncryptedModelPath(cleanPath) else builder.setModelPath(cleanPath)
            }

            // Both fields are assigned only after build returns, so an exception here leaves them
            // null.
            mnnAnalyzer = builder.build()
            currentModelPath = modelPath
            buildSuccess("MNN 模型加载成功", mapOf("modelPath" to modelPath, "encrypted" to encrypted))
        } catch (e: Throwable) {
            buildError("MNN 模型加载失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun analyze(context: Context, jsonString: String): String {
        return try {
            val analyzer = mnnAnalyzer ?: return buildError("MNN 模型未初始化，请先调用 initDocLayoutMNN")
            val json = JSONObject(jsonString)
            val imagePath = json.optString("imagePath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")

            // A missing or undecodable image is reported as an error naming the path.
            val bitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")
            val imageWidth = bitmap.width
            val imageHeight = bitmap.height

            // Width and height are read before the analyzer runs, and the bitmap is recycled once
            // analysis returns.
            val result = analyzer.analyze(bitmap)
            bitmap.recycle()

            val detectionsArray = JSONArray()
            // Each box becomes a top-left x and y plus its width and height, with the float values
            // widened to Double for JSON.
            for (detection in result.detections) {
                detectionsArray.put(JSONObject().apply {
                    put("label", detection.label)
                    put("labelCode", detection.classId)
                    put("confidence", detection.score.toDouble())
                    put("x", detection.box.left.toDouble())
                    put("y", detection.box.top.toDouble())
                    put("width", detection.box.width().toDouble())
                    put("height", detection.box.height().toDouble())
                })
            }

            JSONObject().apply {
                put("success", true)
                put("imagePath", imagePath)
                put("imageWidth", imageWidth)
                put("imageHeight", imageHeight)
                put("preprocessTimeMs", result.preprocessTimeMs)
                put("inferenceTimeMs", result.inferenceTimeMs)
                put("totalTimeMs", result.totalTimeMs)
                put("detectionCount", result.detections.size)
                put("detections", detectionsArray)
            }.toString()
        } catch (e: Throwable) {
            buildError("MNN 分析失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun analyzeBatch(context: Context, jsonString: String): String {
        return try {
            // Initialization is checked before the JSON is parsed, so an uninitialized call fails
            // the same way whatever its input.
            val analyzer = mnnAnalyzer ?: return buildError("MNN 模型未初始化，请先调用 initDocLayoutMNN")
            val json = JSONObject(jsonString)
            val imagePathsArray = json.optJSONArray("imagePaths") ?: return buildError("缺少 imagePaths 参数")
            // An empty array is an error. An array holding only blank strings passes this check
            // and produces totalCount 0.
            if (imagePathsArray.length() == 0) return buildError("imagePaths 为空")

            val imagePaths = mutableListOf<String>()
            for (i in 0 until imagePathsArray.length()) {
                // Blank entries are dropped, so "index" counts only the kept paths: ["a", "", "b"]
                // gives indexes 0 and 1.
                imagePathsArray.optString(i, "").takeIf { it.isNotBlank() }?.let { imagePaths.add(it) }
            }

            var successCount = 0
            val resultsArray = JSONArray()
            for ((index, imagePath) in imagePaths.withIndex()) {
                val itemResult = JSONObject().apply {
                    put("index", index)
                    put("imagePath", imagePath)
                }
                // The per-item catch records success false for that image and moves on. It catches
                // Exception, so an Error reaches the outer catch and fails the whole batch.
                try {
                    val bitmap = loadBitmap(context, imagePath) ?: throw IllegalArgumentException("无法加载图片")
                    val imageWidth = bitmap.width
                    val imageHeight = bitmap.height
                    val result = analyzer.analyze(bitmap)
                    bitmap.recycle()

                    val detectionsArray = JSONArray()
                    for (detection in result.detections) {
                        detectionsArray.put(JSONObject().apply {
                            put("label", detection.label)
                            put("labelCode", detection.classId)
                            put("confidence", detection.score.toDouble())
                            put("x", detection.box.left.toDouble())
                            put("y", detection.box.top.toDouble())
                            put("width", detection.box.width().toDouble())
                            put("height", detection.box.height().toDouble())
                        })
                    }

                    itemResult.apply {
                        put("success", true)
                        put("imageWidth", imageWidth)
                        put("imageHeight", imageHeight)
                        put("inferenceTimeMs", result.inferenceTimeMs)
                        put("detectionCount", result.detections.size)
                        put("detections", detectionsArray)
                    }
                    successCount++
                } catch (e: Exception) {
                    itemResult.apply {
                        put("success", false)
                        put("error", e.message ?: e.toString())
                    }
                }
                resultsArray.put(itemResult)
            }

            // The top-level success is true even when every item failed, so callers must read
            // successCount.
            JSONObject().apply {
                put("success", true)
                put("totalCount", imagePaths.size)
                put("successCount", successCount)
                // Counts kept paths only, for example 3 kept with 2 successes gives 1 failed.
                put("failedCount", imagePaths.size - successCount)
                put("results", resultsArray)
            }.toString()
        } catch (e: Throwable) {
            buildError("MNN 批量分析失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun releaseModel(): String {
        // Reports success whether or not a model was loaded.
        releaseInternal()
        return buildSuccess("MNN 模型已释放")
    }

    @JvmStatic
    fun isInitialized(): String {
        return JSONObject().apply {
            put("success", true)
            put("initialized", mnnAnalyzer != null)
            put("modelPath", currentModelPath ?: "")
        }.toString()
    }

    private fun releaseInternal() {
        // The native resources are closed before the reference is dropped.
        mnnAnalyzer?.close()
        mnnAnalyzer = null
        currentModelPath = null
    }

    private fun loadBitmap(context: Context, imagePath: String): Bitmap? {
        // An absolute path that does not exist falls through to the asset lookup below.
        if (imagePath.startsWith("/")) {
            val file = File(imagePath)
            if (file.exists()) return BitmapFactory.decodeFile(file.absolutePath)
        }

        // Yields null when the URI has no path part.
        if (imagePath.startsWith("file://")) {
            val uri = Uri.parse(imagePath)
            return uri.path?.let { BitmapFactory.decodeFile(it) }
        }

        val assetPath = extractAssetPath(imagePath)
        // A failure to open the asset becomes null, which callers report as an unloadable image.
        return try {
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun extractAssetPath(path: String): String {
        return when {
            path.startsWith("file:///android_asset/") -> path.removePrefix("file:///android_asset/")
            path.startsWith("/android_asset/") -> path.removePrefix("/android_asset/")
            path.startsWith("android_asset/") -> path.removePrefix("android_asset/")
            path.contains("/android_asset/") -> path.substringAfter("/android_asset/")
            path.startsWith("_www/") -> path.removePrefix("_www/")
            path.startsWith("static/") -> path
            else -> path
        }
    }

    /**
     * In the data map, null becomes JSON null and Boolean or Number values are stored as they are.
     * Anything else is passed through toString_number_nullable(10).
     */
    private fun buildSuccess(message: String, data: Map<String, Any?> = emptyMap()): String {
        val json = JSONObject().apply {
            put("success", true)
            put("message", message)
            data.forEach { (key, value) ->
                when (value) {
                    null -> put(key, JSONObject.NULL)
                    is Boolean -> put(key, value)
                    is Number -> put(key, value)
                    else -> put(key, value.toString_number_nullable(10))
                }
            }
        }
        return json.toString()
    }

    /**
     * Errors share the shape {"success": false, "error": message}.
     */
    private fun buildError(message: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
        }.toString()
    }
}
