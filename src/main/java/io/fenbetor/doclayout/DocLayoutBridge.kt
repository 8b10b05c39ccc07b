/*
 * Exposes static entry points that take a JSON string and return a JSON string, for setting up a
 * document layout model and then running detection on one image or a batch. Every outcome carries
 * a success flag, and failures come back as JSON rather than exceptions. initialize only records
 * the model path and, for plain models, resolves a local file or copies the asset into the cache.
 * The DocLayoutAnalyzer itself is built on the first analyze or analyzeBatch call by
 * getOrCreateAnalyzer and cached per input size and threshold. The path, encryption flag, file and
 * ownership fields are shared singleton state: initialize must run before analysis, and a new
 * initialize or releaseModel releases every cached analyzer and deletes a cache file this object
 * owns.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import io.dcloud.uts.toString

import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * DocLayout 文档版面分析桥接工具
 *
 * 本文件是 UTS 插件与原生 Android Kotlin 代码之间的桥接层，
 * 提供 uni-app / UTS 可直接调用的静态方法。
 *
 * 所有方法均通过 @JvmStatic 暴露给 UTS Kotlin 编译环境，
 * 返回 JSON 字符串。
 *
 * 调用链路：
 *   UTS → 本文件 → DocLayoutAnalyzer → ONNX Runtime → 返回 JSON
 */
object DocLayoutBridge {

    /** 缓存 DocLayoutAnalyzer 实例，避免重复加载模型 */
    private val analyzerCache = ConcurrentHashMap<String, DocLayoutAnalyzer>()

    /** 当前模型文件路径（initialize 时缓存） */
    private var originalModelPath: String? = null

    /** 当前模型是否加密（initialize 时缓存） */
    private var modelEncrypted: Boolean = false

    /** 当前模型文件（非加密模型时缓存） */
    private var modelFile: File? = null

    /** 当前模型字节数组 */
    private var modelBytes: ByteArray? = null

    /** modelFile 是否由本工具生成的缓存文件 */
    private var ownsModelFile: Boolean = false

    // ==================== 公开 API ====================

    /**
     * 初始化模型（记录模型路径，分析器在首次分析时创建）
     *
     * @param context     应用上下文（uni.getApp().context as Context）
     * @param jsonString  JSON 参数字符串
     *                    {
     *                      "modelPath": "static/doclayout/doclayout_yolo_docstructbench_imgsz1024.onnx",
     *                      "encrypted": false                        // 模型是否加密
     *                    }
     * @return JSON 字符串
     */
    @JvmStatic
    fun initialize(context: Context, jsonString: String): String {
        // Every failure below, including malformed JSON, becomes an error JSON through the catch.
        // The early returns inside the try leave the function directly with their own error.
        return try {
            val json = JSONObject(jsonString)
            // A missing, empty or whitespace-only modelPath ends the call before any existing
            // model state is touched, so the previous model stays usable.
            val modelPath = json.optString("modelPath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 modelPath 参数")
            val encrypted = json.optBoolean("encrypted", false)

            // 释放旧模型资源
            releaseAnalyzers()
            // Cached analyzers are released before the old owned model file is deleted. Both
            // happen before the new path is recorded.
            releaseModelFile()
            modelBytes = null
            val appContext = context.applicationContext

            // 缓存模型路径信息，实际加载延迟到 analyze 时
            originalModelPath = modelPath
            modelEncrypted = encrypted

            // Encrypted models (by flag or .enc suffix) and .bin models are not resolved here;
            // only the path is kept for getOrCreateAnalyzer to hand to the builder. For example
            // "model.enc" with encrypted false still takes this branch.
            if (encrypted || modelPath.endsWith(".enc")) {
                modelFile = null
                modelBytes = null
                ownsModelFile = false
            } else if (modelPath.endsWith(".bin")) {
                modelFile = null
                modelBytes = null
                ownsModelFile = false
            } else {
                // An existing local file is used as is; otherwise the asset is copied into
                // cacheDir. If this throws, originalModelPath is already set but modelFile stays
                // null, so later analysis fails in getOrCreateAnalyzer rather than in
                // ensureModelLoaded.
                modelFile = resolveModelFile(appContext, modelPath, false, null)
                // Only a file sitting directly in cacheDir counts as owned, which matches the
                // copies made by copyStreamToCache. Any local file placed directly in cacheDir is
                // treated the same way.
                ownsModelFile = modelFile?.parentFile == appContext.cacheDir
                modelBytes = null
            }

            // Success here means the path was accepted; the model itself is first loaded when an
            // analyzer is built.
            buildSuccess("模型加载成功", mapOf(
                "modelPath" to modelPath,
                "encrypted" to encrypted
            ))
        } catch (e: Throwable) {
            buildError("模型加载失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 分析图片文件（文档版面分析）
     *
     * @param context    应用上下文（uni.getApp().context as Context）
     * @param jsonString JSON 参数字符串
     *                   {
     *                     "imagePath": "/storage/emulated/0/Pictures/doc.png",
     *                     "inputWidth": 640,
     *                     "inputHeight": 640,
     *                     "scoreThreshold": 0.3
     *                   }
     * @return JSON 字符串，包含检测结果数组
     */
    @JvmStatic
    fun analyze(context: Context, jsonString: String): String {
        // ensureModelLoaded throws inside the try, so an uninitialized call returns an error JSON
        // with the same prefix as any other analysis failure.
        return try {
            ensureModelLoaded()
            val json = JSONObject(jsonString)
            val imagePath = json.optString("imagePath", "").takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")
            // Size and threshold default to 640, 640 and 0.3 when absent and are not range-checked
            // here.
            val inputWidth = json.optInt("inputWidth", 640)
            val inputHeight = json.optInt("inputHeight", 640)
            val scoreThreshold = json.optDouble("scoreThreshold", 0.3)
            val appContext = context.applicationContext

            // The analyzer is obtained before the image is decoded, so a model build failure is
            // reported even when the image path is also bad.
            val analyzer = getOrCreateAnalyzer(appContext, inputWidth, inputHeight, scoreThreshold.toFloat())

            // loadBitmap tries a local file and then an asset; null from both becomes an error
            // naming the path.
            val bitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")

            val result = analyzer.analyze(bitmap)
            // The bitmap is not used after inference; the reported image size is read from the
            // result instead.
            bitmap.recycle()

            // The threshold is echoed as the parsed Double, while the analyzer received it
            // converted to Float.
            convertResultToJson(result, imagePath, inputWidth, inputHeight, scoreThreshold)
        } catch (e: Throwable) {
            buildError("分析失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 批量分析多张图片（高效模式）
     *
     * @param context    应用上下文（uni.getApp().context as Context）
     * @param jsonString JSON 参数字符串
     *                   {
     *                     "imagePaths": ["/path/1.png", "/path/2.png"],
     *                     "inputWidth": 640,
     *                     "inputHeight": 640,
     *                     "scoreThreshold": 0.3
     *                   }
     * @return JSON 字符串，包含批量分析结果（汇总 + 每张图片的检测详情）
     */
    @JvmStatic
    fun analyzeBatch(context: Context, jsonString: String): String {
        return try {
            ensureModelLoaded()
            val json = JSONObject(jsonString)
            // A missing key or a value that is not an array both yield null here and are reported
            // as missing.
            val pathsArray = json.optJSONArray("imagePaths")
                ?: return buildError("缺少 imagePaths 参数")

            if (pathsArray.length() == 0) {
                return buildError("imagePaths 为空")
            }

            // Blank entries are dropped, so output indices refer to this filtered list: for
            // ["a.png", "", "b.png"] the second result has index 1 and path b.png.
            val imagePaths = mutableListOf<String>()
            for (i in 0 until pathsArray.length()) {
                val path = pathsArray.optString(i, "")
                if (path.isNotBlank()) imagePaths.add(path)
            }

            // An array holding only blank entries fails the same way as an empty one.
            if (imagePaths.isEmpty()) {
                return buildError("imagePaths 为空")
            }

            val inputWidth = json.optInt("inputWidth", 640)
            val inputHeight = json.optInt("inputHeight", 640)
            val scoreThreshold = json.optDouble("scoreThreshold", 0.3)
            val appContext = context.applicationContext

            // One analyzer serves every image in the batch, so the model is built at most once per
            // call.
            val analyzer = getOrCreateAnalyzer(appContext, inputWidth, inputHeight, scoreThreshold.toFloat())

            val resultsArray = JSONArray()
            var totalInferenceTime = 0L
            var successCount = 0

            for ((index, imagePath) in imagePaths.withIndex()) {
                val itemJson = JSONObject().apply {
                    put("index", index)
                    put("imagePath", imagePath)
                }

                // A per-image failure (unloadable image or an Exception from analysis) is recorded
                // on that item and the loop goes on. Throwables that are not Exceptions reach the
                // outer catch and fail the whole batch.
                try {
                    val bitmap = loadBitmap(context, imagePath)
                        ?: throw IllegalArgumentException("无法加载图片")

                    val result = analyzer.analyze(bitmap)
                    bitmap.recycle()

                    itemJson.put("success", true)
                    itemJson.put("inferenceTimeMs", result.inferenceTimeMs)
                    itemJson.put("imageWidth", result.imageWidth)
                    itemJson.put("imageHeight", result.imageHeight)
                    itemJson.put("detectionCount", result.results.size)
                    itemJson.put("detections", detectionsToJson(result.results))

                    // Only successful images count toward the timing total.
                    successCount++
                    totalInferenceTime += result.inferenceTimeMs
                } catch (e: Exception) {
                    itemJson.put("success", false)
                    itemJson.put("error", e.message ?: e.toString())
                }

                resultsArray.put(itemJson)
            }

            // The batch reports success true even when every image failed, so callers must check
            // successCount or each item's own success flag.
            JSONObject().apply {
                put("success", true)
                put("totalCount", imagePaths.size)
                put("successCount", successCount)
                // For example, 5 usable paths with 3 loaded and analyzed gives failedCount 2.
                put("failedCount", imagePaths.size - successCount)
                put("totalInferenceTimeMs", totalInferenceTime)
                // Integer division over successful images only: 250 ms over 3 images gives 83. The
                // field is omitted when nothing succeeded, which avoids division by zero.
                if (successCount > 0) {
                    put("avgInferenceTimeMs", totalInferenceTime / successCount)
                }
                put("inputWidth", inputWidth)
                put("inputHeight", inputHeight)
                put("scoreThreshold", scoreThreshold)
                put("results", resultsArray)
            }.toString()
        } catch (e: Throwable) {
            buildError("批量分析失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 释放模型和所有缓存的分析器
     *
     * @return JSON 字符串
     */
    @JvmStatic
    fun releaseModel(): String {
        // Unlike initialize, this also clears originalModelPath, so ensureModelLoaded rejects
        // analysis until initialize runs again.
        releaseAnalyzers()
        releaseModelFile()
        originalModelPath = null
        return buildSuccess("模型已释放")
    }

    /**
     * 检查当前是否已加载模型
     *
     * @return JSON 字符串 {"success":true,"initialized":true/false,"modelPath":"..."}
     */
    @JvmStatic
    fun isInitialized(): String {
        // True as soon as initialize has accepted a path, even before any analyzer has been built.
        val initialized = originalModelPath != null
        return JSONObject().apply {
            put("success", true)
            put("initialized", initialized)
            put("modelPath", originalModelPath ?: "")
        }.toString()
    }

    // ==================== 内部方法 ====================

    /**
     * 确保模型已加载（未加载时抛出异常）
     */
    private fun ensureModelLoaded() {
        // Only the recorded path is checked; whether a usable file or analyzer exists is settled
        // later in getOrCreateAnalyzer.
        if (originalModelPath == null) {
            throw IllegalStateException("模型未初始化，请先调用 initialize")
        }
    }

    /**
     * 解析模型路径为 File 对象
     *
     * 支持四种路径格式：
     * 1. "file:///..." 明文 file URL → 转为本地路径
     * 2. "content://..." content URI → 不作为本地路径处理
     * 3. "/..." 绝对路径 → 直接使用
     * 4. 相对路径 / 其他 → 从 assets 中提取到应用缓存（明文模式 only）
     *
     * @param context     应用上下文
     * @param path        模型路径
     * @param encrypted   是否加密模型
     * @param encryptionKey 加密密钥
     * @return 模型文件对象
     */
    private fun resolveModelFile(context: Context, path: String, encrypted: Boolean, encryptionKey: String?): File {
        // 本地文件路径（file:// 或 / 开头）
        val localPath = normalizeFilePath(path)
        // A local path that does not exist falls through to the asset lookup, so a missing file
        // surfaces as the asset open error.
        if (localPath != null) {
            val file = File(localPath)
            if (file.exists()) {
                if (encrypted) {
                    throw IllegalStateException("加密模型应使用内存加载")
                }
                return file
            }
        }

        // assets 资源
        val assetPath = extractAssetPath(path)
        // The asset stream is closed by use once the copy returns.
        context.assets.open(assetPath).use { stream ->
            if (encrypted) {
                throw IllegalStateException("加密模型应使用内存加载")
            }
            return copyStreamToCache(context, stream, assetPath)
        }
    }

    /**
     * 解析模型路径为字节数组（用于加密模型）
     *
     * @param context     应用上下文
     * @param path        模型路径
     * @param encryptionKey 加密密钥（十六进制字符串）
     * @return 解密后的模型字节数组
     */
    private fun resolveModelBytes(context: Context, path: String, encryptionKey: String): ByteArray {
        val localPath = normalizeFilePath(path)
        val keyBytes = hexStringToByteArray(encryptionKey)

        // 本地文件：读取后解密
        if (localPath != null) {
            val file = File(localPath)
            if (file.exists()) {
                val encryptedBytes = file.readBytes()
                return xorDecrypt(encryptedBytes, keyBytes)
            }
        }

        // assets 资源：读取后解密
        val assetPath = extractAssetPath(path)
        context.assets.open(assetPath).use { stream ->
            val encryptedBytes = stream.readBytes()
            return xorDecrypt(encryptedBytes, keyBytes)
        }
    }

    /**
     * XOR 解密
     *
     * @param data 加密后的数据
     * @param key  密钥字节数组
     * @return 解密后的数据
     */
    private fun xorDecrypt(data: ByteArray, key: ByteArray): ByteArray {
        if (key.isEmpty()) return data
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return result
    }

    /**
     * 从 assets 流复制到应用缓存目录并返回 File
     */
    private fun copyStreamToCache(context: Context, inputStream: InputStream, assetPath: String): File {
        // The cache name comes from the asset path's hashCode, so the same asset path always maps
        // to the same file and a later call reuses an existing copy.
        val fileName = "doclayout_model_${assetPath.hashCode()}.onnx"
        val cacheFile = File(context.cacheDir, fileName)
        if (!cacheFile.exists()) {
            // Data goes to a .tmp sibling first and is then renamed, so an interrupted copy does
            // not leave a partial file under the name the exists check reuses.
            val tmpFile = File(cacheFile.path + ".tmp")
            tmpFile.outputStream().use { out ->
                inputStream.copyTo(out)
            }
            tmpFile.renameTo(cacheFile)
            // deleteOnExit marks the copy for removal when the JVM exits normally;
            // releaseModelFile can delete it earlier.
            cacheFile.deleteOnExit()
        }
        // initialize recomputes this flag from the file's parent directory right after
        // resolveModelFile returns.
        ownsModelFile = true
        return cacheFile
    }

    /**
     * 获取或创建 DocLayoutAnalyzer 实例（按配置缓存）
     *
     * @param context        应用上下文
     * @param inputWidth     模型输入宽度
     * @param inputHeight    模型输入高度
     * @param scoreThreshold 置信度阈值
     * @return DocLayoutAnalyzer 实例
     */
    private fun getOrCreateAnalyzer(
        context: Context,
        inputWidth: Int,
        inputHeight: Int,
        scoreThreshold: Float
    ): DocLayoutAnalyzer {
        // The key combines size and threshold; for example 640, 640 and 0.3f give "640x640_0.3",
        // and a different threshold gets a separate analyzer.
        val cacheKey = "${inputWidth}x${inputHeight}_${scoreThreshold}"

        // A cached analyzer is reused only while it is not released; a released one is rebuilt
        // below.
        analyzerCache[cacheKey]?.let { existing ->
            if (!existing.isReleased) {
                return existing
            }
        }

        val builder = DocLayoutAnalyzer.Builder(context)
            .setInputSize(inputWidth, inputHeight)
            .setScoreThreshold(scoreThreshold)
        val currentPath = originalModelPath
        // Branch order sets precedence: encrypted or .enc paths first, then .bin, then in-memory
        // bytes, then the resolved file. With none of them available, the build is refused.
        when {
            currentPath != null && (modelEncrypted || currentPath.endsWith(".enc")) -> {
                builder.setSecureModelPath(currentPath)
            }
            currentPath != null && currentPath.endsWith(".bin") -> {
                builder.setFp16ModelPath(currentPath)
            }
            modelBytes != null -> builder.setModelBytes(modelBytes!!)
            modelFile != null -> builder.setModelFile(modelFile!!)
            else -> throw IllegalStateException("模型未初始化")
        }
        val analyzer = builder.build()
        // The new analyzer replaces any released entry stored under the same key.
        analyzerCache[cacheKey] = analyzer

        return analyzer
    }

    /**
     * 加载 Bitmap（支持本地路径和 assets 路径）
     */
    private fun loadBitmap(context: Context, imagePath: String): Bitmap? {
        // 尝试本地文件路径
        val filePath = normalizeFilePath(imagePath)
        // A local file that exists but does not decode still falls through to the asset attempt.
        if (filePath != null) {
            val file = File(filePath)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap != null) return bitmap
            }
        }

        // 尝试 assets 路径
        val assetPath = extractAssetPath(imagePath)
        // Any asset failure, including a missing asset, yields null so the caller can report the
        // path.
        return try {
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 将检测结果列表转换为 JSONArray
     */
    private fun detectionsToJson(results: List<DetectionResult>): JSONArray {
        // Each box is written as its left/top corner plus width and height, not as two corner
        // points. The label is given both as its display name and as its index.
        val detectionsArray = JSONArray()
        for (det in results) {
            val detJson = JSONObject().apply {
                put("label", det.label.displayName)
                put("labelCode", det.label.index)
                put("confidence", det.confidence)
                put("x", det.bbox.left)
                put("y", det.bbox.top)
                put("width", det.bbox.width())
                put("height", det.bbox.height())
                put("area", det.area)
            }
            detectionsArray.put(detJson)
        }
        return detectionsArray
    }

    /**
     * 将 DetectionResults 转为 JSON 字符串
     */
    private fun convertResultToJson(
        result: DetectionResults,
        imagePath: String,
        inputWidth: Int,
        inputHeight: Int,
        scoreThreshold: Double
    ): String {
        // Carries the same detection fields as a batch item, plus the echoed request parameters
        // and the image path.
        val json = JSONObject().apply {
            put("success", true)
            put("imagePath", imagePath)
            put("inferenceTimeMs", result.inferenceTimeMs)
            put("imageWidth", result.imageWidth)
            put("imageHeight", result.imageHeight)
            put("inputWidth", inputWidth)
            put("inputHeight", inputHeight)
            put("scoreThreshold", scoreThreshold)
            put("detectionCount", result.results.size)
            put("detections", detectionsToJson(result.results))
        }
        return json.toString()
    }

    /**
     * 规范化本地文件路径
     * 支持：file:///..., /..., content://（返回 null）
     */
    private fun normalizeFilePath(path: String): String? {
        return when {
            path.startsWith("file://") -> Uri.parse(path).path
            path.startsWith("content://") -> null // 需要 ContentResolver，暂不支持
            // Absolute paths pass through unchanged. Relative strings return null, and callers
            // then treat them as assets.
            path.isNotBlank() && path[0] == '/' -> path
            else -> null
        }
    }

    /**
     * 从相对路径中提取 asset 路径
     * 去掉 "file:///android_asset/" 等前缀
     */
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
     * 十六进制字符串转字节数组
     */
    private fun hexStringToByteArray(hex: String): ByteArray {
        val cleanHex = hex.replace(" ", "").replace("-", "")
        require(cleanHex.length % 2 == 0) { "无效的十六进制密钥" }
        return ByteArray(cleanHex.length / 2) {
            val index = it * 2
            cleanHex.substring(index, index + 2).toInt(16).toByte()
        }
    }

    /**
     * 释放所有缓存的分析器
     */
    private fun releaseAnalyzers() {
        // Each release failure is swallowed so that one failing analyzer does not stop the rest
        // from being released before the map is cleared.
        analyzerCache.values.forEach {
            try { it.release() } catch (_: Throwable) {}
        }
        analyzerCache.clear()
    }

    /**
     * 释放当前模型文件资源
     */
    private fun releaseModelFile() {
        // Only a file marked as owned is deleted; the fields are reset either way.
        if (ownsModelFile && modelFile?.exists() == true) {
            modelFile!!.delete()
        }
        modelFile = null
        modelBytes = null
        ownsModelFile = false
    }

    // ==================== JSON 构建辅助方法 ====================

    private fun buildSuccess(message: String, data: Map<String, Any?> = emptyMap()): String {
        // Booleans and numbers keep their JSON types and null becomes JSONObject.NULL. Any other
        // value goes through the imported toString(10) extension before being stored.
        val json = JSONObject()
        json.put("success", true)
        json.put("message", message)
        for ((key, value) in data) {
            when (value) {
                is Boolean -> json.put(key, value)
                is Number -> json.put(key, value)
                null -> json.put(key, JSONObject.NULL)
                else -> json.put(key, value.toString(10))
            }
        }
        return json.toString()
    }

    /**
     * Every error shares this shape: success false plus an error message, with no other fields.
     */
    private fun buildError(message: String): String {
        val json = JSONObject()
        json.put("success", false)
        json.put("error", message)
        return json.toString()
    }
}
