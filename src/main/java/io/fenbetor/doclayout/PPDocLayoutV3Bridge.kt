/*
 * Exposes a document-layout model to a UTS caller through static functions that take and return
 * JSON strings. initialize parses a config, releases any earlier model, builds a PPDocLayoutV3MNN
 * from an absolute file or an asset path, and stores it with its path in two shared fields.
 * analyze and analyzeBatch read that field, so they answer with an error until initialize has
 * succeeded. Each image is decoded by loadBitmap, run through the model and recycled, and the
 * detections are flattened into JSON by buildDetectionsArray. Every public function reports
 * failure as a {success:false, error} object rather than throwing, and releaseModel or a new
 * initialize closes the current model.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.net.Uri

import com.taobao.android.mnn.MNNForwardType

import io.dcloud.uts.toString_number_nullable
import io.fenbetor.mnnapilib.PPDocLayoutV3MNN

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * DCloud UTS 原生桥接类
 *
 * 纯 Kotlin 对象，通过 @JvmStatic 暴露 static 方法供 UTS 调用。
 * 内部封装 PPDocLayoutV3MNN 的初始化、检测与资源释放。
 */
object PPDocLayoutV3Bridge {

    /**
     * PP-DocLayoutV3 版面分析实例
     */
    private var analyzer: PPDocLayoutV3MNN? = null

    /** 当前模型路径 */
    private var currentModelPath: String? = null

    /**
     * 初始化 PP-DocLayoutV3 模型
     *
     * @param context Android Context
     * @param jsonString 配置参数 JSON 字符串
     *   {
     *     "modelPath": "models/layout_551d45b.mnn.enc",
     *     "encrypted": true,
     *     "threads": 4,
     *     "scoreThreshold": 0.5,
     *     "backend": "cpu",
     *     "returnPolygon": true
     *   }
     * @return JSON 结果 {"success": true, "message": "..."}
     */
    @JvmStatic
    fun initialize(context: Context, jsonString: String): String {
        // runCatching turns any exception from parsing, configuring or building into an error
        // object; the early returns inside it leave initialize directly, because runCatching is
        // inline.
        return runCatching {
            val json = JSONObject(jsonString)
            // A missing, empty or blank modelPath returns before releaseInternal runs, so a bad
            // config leaves an already loaded model in place.
            val modelPath = json.optString("modelPath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 modelPath 参数")
            // When "encrypted" is absent it follows the suffix: "a/b.mnn.enc" gives true,
            // "a/b.mnn" gives false.
            val encrypted = json.optBoolean("encrypted", modelPath.endsWith(".enc"))
            val threads = json.optInt("threads", 4)
            val scoreThreshold = json.optDouble("scoreThreshold", 0.5).toFloat()
            // Lowercased so "GPU" and "gpu" take the same branch below; any value other than gpu
            // or vulkan falls back to the CPU forward type.
            val backend = json.optString("backend", "cpu").lowercase()
            val returnPolygon = json.optBoolean("returnPolygon", true)

            // 若之前已加载，先释放
            releaseInternal()

            val appCtx = context.applicationContext
            val forward = when (backend) {
                "gpu" -> MNNForwardType.FORWARD_OPENCL
                "vulkan" -> MNNForwardType.FORWARD_VULKAN
                else -> MNNForwardType.FORWARD_CPU
            }
            val config = PPDocLayoutV3MNN.Config(
                forwardType = forward,
                numThread = threads,
                scoreThreshold = scoreThreshold,
                returnPolygon = returnPolygon
            )
            val builder = PPDocLayoutV3MNN.Builder(appCtx).setConfig(config)

            // 判断是绝对路径还是 asset 路径
            val isAbsolute = modelPath.startsWith("/") && File(modelPath).exists()
            if (isAbsolute) {
                if (encrypted) {
                    builder.setEncryptedModelFile(File(modelPath))
                } else {
                    builder.setModelFile(File(modelPath))
                }
            } else {
                val assetPath = extractAssetPath(modelPath)
                if (encrypted) {
                    builder.setEncryptedModelPath(assetPath)
                } else {
                    builder.setModelPath(assetPath)
                }
            }
            analyzer = builder.build()
            // Set only after build() returns, so the stored path always belongs to a model that
            // loaded.
            currentModelPath = modelPath

            buildSuccess(
                "PP-DocLayoutV3 模型加载成功",
                mapOf(
                    "modelPath" to modelPath,
                    "encrypted" to encrypted,
                    "backend" to backend,
                    "returnPolygon" to returnPolygon
                )
            )
        }.getOrElse { e ->
            buildError("PP-DocLayoutV3 模型加载失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 分析图片，返回 JSON 格式的版面分析结果
     *
     * @param context Android Context
     * @param jsonString 检测参数 JSON 字符串
     *   {
     *     "imagePath": "/path/to/document.jpg"
     *   }
     * @return JSON 结果字符串
     */
    @JvmStatic
    fun analyze(context: Context, jsonString: String): String {
        // Checked outside runCatching, so the uninitialized case gets its own message instead of
        // the generic analysis-failure prefix.
        val model = analyzer
            ?: return buildError("PP-DocLayoutV3 模型未初始化，请先调用 initPPDocLayoutV3")

        return runCatching {
            val json = JSONObject(jsonString)
            val imagePath = json.optString("imagePath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")

            // 加载图片为 Bitmap
            val bitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")

            // Size is read before recycle, because a recycled Bitmap must not be used again.
            val imageWidth = bitmap.width
            val imageHeight = bitmap.height
            val results = model.analyze(bitmap)
            bitmap.recycle()

            val resultJson = JSONObject()
            resultJson.put("success", true)
            resultJson.put("imagePath", imagePath)
            resultJson.put("imageWidth", imageWidth)
            resultJson.put("imageHeight", imageHeight)
            resultJson.put("preprocessTimeMs", results.preprocessTimeMs)
            resultJson.put("inferenceTimeMs", results.inferenceTimeMs)
            resultJson.put("totalTimeMs", results.totalTimeMs)
            resultJson.put("detectionCount", results.detections.size)
            resultJson.put("detections", buildDetectionsArray(results.detections))

            resultJson.toString()
        }.getOrElse { e ->
            buildError("PP-DocLayoutV3 分析失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 批量分析多张图片
     *
     * @param context Android Context
     * @param jsonString 批量检测参数 JSON 字符串
     *   {
     *     "imagePaths": ["/path/to/doc1.jpg", "/path/to/doc2.png"]
     *   }
     * @return JSON 结果字符串
     */
    @JvmStatic
    fun analyzeBatch(context: Context, jsonString: String): String {
        val model = analyzer
            ?: return buildError("PP-DocLayoutV3 模型未初始化，请先调用 initPPDocLayoutV3")

        return runCatching {
            val json = JSONObject(jsonString)
            // A missing array and an empty array give different errors; an array of only blank
            // strings passes both checks and yields totalCount 0 with success true.
            val imagePathsArray = json.optJSONArray("imagePaths") ?: return buildError("缺少 imagePaths 参数")

            if (imagePathsArray.length() == 0) {
                return buildError("imagePaths 为空")
            }

            val imagePaths = mutableListOf<String>()
            // Blank entries are dropped, so later indices count only the kept paths.
            for (i in 0 until imagePathsArray.length()) {
                val path = imagePathsArray.optString(i, "")
                if (path.isNotBlank()) {
                    imagePaths.add(path)
                }
            }

            val resultsArray = JSONArray()
            var successCount = 0

            imagePaths.forEachIndexed { index, imagePath ->
                val itemJson = JSONObject()
                // The index is the position in the filtered list: for ["", "/a.jpg"], /a.jpg gets
                // index 0.
                itemJson.put("index", index)
                itemJson.put("imagePath", imagePath)

                // Each image has its own try, so one unreadable or failing image is recorded as
                // success:false and the loop goes on; the outer runCatching only sees errors
                // outside this block.
                try {
                    val bitmap = loadBitmap(context, imagePath)
                        ?: throw IllegalArgumentException("无法加载图片")

                    val imageWidth = bitmap.width
                    val imageHeight = bitmap.height
                    val results = model.analyze(bitmap)
                    bitmap.recycle()

                    itemJson.put("success", true)
                    itemJson.put("imageWidth", imageWidth)
                    itemJson.put("imageHeight", imageHeight)
                    // Batch items carry only the inference time, not the preprocess or total times
                    // given by analyze.
                    itemJson.put("inferenceTimeMs", results.inferenceTimeMs)
                    itemJson.put("detectionCount", results.detections.size)
                    itemJson.put("detections", buildDetectionsArray(results.detections))
                    successCount++
                } catch (e: Exception) {
                    itemJson.put("success", false)
                    itemJson.put("error", e.message ?: e.toString())
                }

                resultsArray.put(itemJson)
            }

            val responseJson = JSONObject()
            // The whole call reports success even when every image failed; callers must read
            // successCount and failedCount.
            responseJson.put("success", true)
            responseJson.put("totalCount", imagePaths.size)
            responseJson.put("successCount", successCount)
            responseJson.put("failedCount", imagePaths.size - successCount)
            responseJson.put("results", resultsArray)

            responseJson.toString()
        }.getOrElse { e ->
            buildError("PP-DocLayoutV3 批量分析失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 释放模型资源
     *
     * @return JSON 结果字符串
     */
    @JvmStatic
    fun releaseModel(): String {
        // Always reports success, including when no model was loaded.
        releaseInternal()
        return buildSuccess("PP-DocLayoutV3 模型已释放")
    }

    /**
     * 检查模型是否已初始化
     *
     * @return JSON 结果字符串
     */
    @JvmStatic
    fun isInitialized(): String {
        val initialized = analyzer != null
        val json = JSONObject()
        json.put("success", true)
        json.put("initialized", initialized)
        // An empty string stands for "no model" so the key is always present.
        json.put("modelPath", currentModelPath ?: "")
        return json.toString()
    }

    // ================================================================
    // 内部工具方法
    // ================================================================

    private fun buildDetectionsArray(detections: List<PPDocLayoutV3MNN.Detection>): JSONArray {
        val detsArray = JSONArray()
        detections.forEach { det ->
            val detJson = JSONObject()
            detJson.put("label", det.label)
            // classId is exposed under the name labelCode.
            detJson.put("labelCode", det.classId)
            detJson.put("confidence", det.score)
            detJson.put("readOrder", det.readOrder)
            detJson.put("x", det.box.left)
            detJson.put("y", det.box.top)
            detJson.put("width", det.box.width())
            detJson.put("height", det.box.height())

            // 多边形坐标
            val polygonArray = JSONArray()
            det.polygon?.forEach { pt: PointF ->
                val ptJson = JSONObject()
                ptJson.put("x", pt.x)
                ptJson.put("y", pt.y)
                polygonArray.put(ptJson)
            }
            detJson.put("polygon", polygonArray)

            detsArray.put(detJson)
        }
        return detsArray
    }

    private fun releaseInternal() {
        // The safe call makes this a no-op when nothing is loaded; the fields are cleared after
        // close.
        analyzer?.close()
        analyzer = null
        currentModelPath = null
    }

    /**
     * 从文件路径或 asset 路径加载 Bitmap
     */
    private fun loadBitmap(context: Context, path: String): Bitmap? {
        // 尝试从文件系统加载
        if (path.startsWith("/")) {
            // An absolute path that does not exist skips this block and is tried as an asset
            // below.
            val file = File(path)
            if (file.exists()) {
                // decodeFile returns null for data it cannot decode, which callers report as an
                // unloadable image.
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        }

        // file:// 协议
        if (path.startsWith("file://")) {
            val filePath = Uri.parse(path).path ?: return null
            return BitmapFactory.decodeFile(filePath)
        }

        // 从 assets 加载
        val assetPath = extractAssetPath(path)
        // Assets are the final fallback; use closes the stream even if decoding throws.
        return try {
            context.assets.open(assetPath).use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (e: Exception) {
            // Any open failure, such as a missing asset, becomes null, which the callers turn into
            // a load error.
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

    private fun buildSuccess(message: String, data: Map<String, Any?> = emptyMap()): String {
        val json = JSONObject()
        json.put("success", true)
        json.put("message", message)
        data.forEach { (key, value) ->
            when (value) {
                // Null values are written as JSONObject.NULL so the key still appears in the
                // output.
                null -> json.put(key, JSONObject.NULL)
                is Boolean -> json.put(key, value)
                is Number -> json.put(key, value)
                else -> json.put(key, value.toString_number_nullable(10))
            }
        }
        return json.toString()
    }

    private fun buildError(message: String): String {
        val json = JSONObject()
        // Error objects use the key "error", while success objects use "message", so callers must
        // read the key that matches the success flag.
        json.put("success", false)
        json.put("error", message)
        return json.toString()
    }
}
