/*
 * Holds one recognition engine in a singleton and exposes entry points that take JSON text and
 * return JSON text with a success flag, plus either data or an error message. initialize builds an
 * engine in one of two ways: from an encrypted bundle, or from resolved model files, which it
 * decrypts into the cache when asked. It then swaps the new engine in and records any decrypted
 * copies in decryptedTempFiles. recognize and recognizeBatch need that engine, call
 * SecureLoader.enforce, turn image paths into local files and format each MFRResult. release
 * closes the engine and deletes the recorded files.
 */
package io.fenbetor.mfrlib

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import kotlin.io.use

/**
 * MFR 全局管理器（单例）
 * 
 * 管理引擎实例生命周期和应用层业务逻辑，
 * 调用前进行完整性验证（SecureLoader），结果以 JSON 返回
 */
object MFRManager {
    
    private const val TAG = "MFRManager"
    /**
     * Null until initialize succeeds, and null again after release. recognize and recognizeBatch
     * read it once into a local, so a whole call works with one engine.
     */
    private var engine: MFREngine? = null

    // 临时文件追踪（用于清理解密的模型）
    private val decryptedTempFiles = mutableListOf<String>()
    
    /**
     * 初始化引擎
     * 
     * @param jsonParams JSON 格式的参数
     * 
     * 示例（加密模块）：
     * {
     *   "encryptedBundlePath": "encrypted/mfr-module-encrypted.json",
     *   "encryptionKey": "a1b2c3d4...",
     *   "maxLength": 1024,
     *   "threshold": 0.88
     * }
     * 
     * 示例（测试模式 - 传统文件）：
     * {
     *   "encoderPath": "models/encoder.onnx",
     *   "decoderPath": "models/decoder.onnx",
     *   "tokenizerPath": "models/tokenizer.json",
     *   "encrypted": false,
     *   "maxLength": 1024,
     *   "threshold": 0.88
     * }
     * 
     * 返回：JSON 格式的结果
     */
    fun initialize(context: Context, jsonParams: String): String {
        Log.i(TAG, "📦 MFR 初始化开始...")
        
        // ===== 完整性验证（强制！）=====
        SecureLoader.verify(context)
        
        // SecureLoader.verify runs outside this try, so anything it throws leaves initialize as an
        // exception instead of an error JSON. Failures from here on become error results.
        try {
            val params = JSONObject(jsonParams)
            
            // 解析参数
            val maxLength = params.optInt("maxLength", 1024)
            // Defaults apply only when a key is absent: no maxLength gives 1024, and no threshold
            // gives 0.88, stored as Float.
            val threshold = params.optDouble("threshold", 0.88).toFloat()
            
            // 清理旧的临时文件
            cleanupTempFiles()
            
            // Bundle mode needs both encryptedBundlePath and encryptionKey. A request with only
            // one of them goes down the file path, where encryptionKey is read only if encrypted
            // is true.
            val useEncryptedBundle = params.has("encryptedBundlePath") && params.has("encryptionKey")
            // The new engine is fully built before the old one is closed, so if construction
            // throws, the catch returns an error and the previous engine stays assigned.
            val newEngine = if (useEncryptedBundle) {
                // 加密合并文件模式
                initializeFromEncryptedBundle(context, params, maxLength, threshold)
            } else {
                // 传统文件模式（测试模式）
                initializeFromFiles(context, params, maxLength, threshold)
            }
            
            // 释放旧引擎
            engine?.close()
            engine = newEngine
            
            Log.i(TAG, "✅ MFR 模型加载成功")
            
            // The mode string reports which branch built the engine, and threshold is reported as
            // the Float that was passed on.
            return buildSuccessResult("MFR 模型加载成功", mapOf(
                "maxLength" to maxLength,
                "threshold" to threshold,
                "mode" to if (useEncryptedBundle) "encrypted_bundle" else "file_path"
            ))
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ MFR 初始化失败", e)
            // If e.message is null, the string template writes the text null after the prefix.
            return buildErrorResult("MFR 初始化失败: ${e.message}")
        }
    }
    
    /**
     * 从加密合并文件初始化
     */
    private fun initializeFromEncryptedBundle(
        context: Context,
        params: JSONObject,
        maxLength: Int,
        threshold: Float
    ): MFREngine {
        Log.i(TAG, "🔐 使用加密合并文件模式")
        
        // Both keys are known to exist here, because initialize checked them with has() before
        // choosing this branch.
        val encryptedBundlePath = params.getString("encryptedBundlePath")
        val encryptionKeyHex = params.getString("encryptionKey")
        
        // 转换密钥
        val encryptionKey = ModelDecryptor.hexStringToBytes(encryptionKeyHex)
        
        // 加载模型数据
        val (encoderModel, decoderModel, tokenizerJson) = 
            EncryptedModelLoader.loadFromEncryptedBundle(
                context,
                encryptedBundlePath,
                encryptionKey
            )
        
        // The loader hands back the models as byte arrays and the tokenizer as text, so this
        // branch adds nothing to decryptedTempFiles.
        Log.i(TAG, "   ✅ 模型数据加载完成")
        Log.i(TAG, "     Encoder: ${encoderModel.size} bytes")
        Log.i(TAG, "     Decoder: ${decoderModel.size} bytes")
        Log.i(TAG, "     Tokenizer: ${tokenizerJson.length} chars")
        
        // Uses the MFREngine constructor that takes in-memory data; the file branch below passes
        // paths instead.
        return MFREngine(context, encoderModel, decoderModel, tokenizerJson, maxLength, threshold)
    }
    
    /**
     * 从文件路径初始化（测试模式）
     */
    private fun initializeFromFiles(
        context: Context,
        params: JSONObject,
        maxLength: Int,
        threshold: Float
    ): MFREngine {
        Log.i(TAG, "📁 使用文件路径模式（测试模式）")
        
        // The has() checks turn absent keys into null, so the require calls below fail with a
        // named message instead of a JSONException.
        val encoderPath = if (params.has("encoderPath")) params.getString("encoderPath") else null
        val decoderPath = if (params.has("decoderPath")) params.getString("decoderPath") else null
        val tokenizerPath = if (params.has("tokenizerPath")) params.getString("tokenizerPath") else null
        val encrypted = params.optBoolean("encrypted", false)
        val encryptionKey = if (params.has("encryptionKey")) params.getString("encryptionKey") else null
        
        // require throws IllegalArgumentException, which initialize's catch turns into an error
        // result carrying this message. An empty string fails the same way as a missing key.
        require(!encoderPath.isNullOrEmpty()) { "缺少参数：encoderPath" }
        require(!decoderPath.isNullOrEmpty()) { "缺少参数：decoderPath" }
        require(!tokenizerPath.isNullOrEmpty()) { "缺少参数：tokenizerPath" }
        
        // 使用 PathResolver 解析所有路径
        val resolvedEncoderPath = resolveAndPrepareModel(context, encoderPath, "encoder_model_quant", "onnx")
            ?: resolveAndPrepareModel(context, encoderPath, "encoder_model", "onnx")
            ?: throw IllegalArgumentException("无法找到 encoder 模型")
        
        // As with the encoder, the quantized name is tried first, and the plain name only when
        // PathResolver returns null. The tokenizer has a single candidate name.
        val resolvedDecoderPath = resolveAndPrepareModel(context, decoderPath, "decoder_model_quant", "onnx")
            ?: resolveAndPrepareModel(context, decoderPath, "decoder_model", "onnx")
            ?: throw IllegalArgumentException("无法找到 decoder 模型")
        
        val resolvedTokenizerPath = resolveAndPrepareModel(context, tokenizerPath, "tokenizer", "json")
            ?: throw IllegalArgumentException("无法找到 tokenizer")
        
        Log.i(TAG, "📁 解析后的路径:")
        Log.i(TAG, "   Encoder: $resolvedEncoderPath")
        Log.i(TAG, "   Decoder: $resolvedDecoderPath")
        Log.i(TAG, "   Tokenizer: $resolvedTokenizerPath")
        
        // 如果是加密模型，需要先解密
        val finalEncoderPath: String
        val finalDecoderPath: String
        
        // Only the encoder and decoder are decrypted; the tokenizer path is passed on as resolved.
        // Each decrypted path is recorded right after it is produced, so a later cleanup can
        // delete the encoder copy even if the decoder step then throws.
        if (encrypted) {
            require(!encryptionKey.isNullOrEmpty()) { "加密模式需要提供 encryptionKey" }
            
            Log.i(TAG, "🔐 检测到加密模型，开始解密...")
            // Both decrypted files go under cacheDir/mfr_decrypted. decryptModelFile receives the
            // key as the hex string given in the request.
            val tempDir = File(context.cacheDir, "mfr_decrypted")
            
            finalEncoderPath = ModelDecryptor.decryptModelFile(resolvedEncoderPath, encryptionKey, tempDir)
            decryptedTempFiles.add(finalEncoderPath)
            Log.i(TAG, "   ✅ Encoder 解密完成")
            
            finalDecoderPath = ModelDecryptor.decryptModelFile(resolvedDecoderPath, encryptionKey, tempDir)
            decryptedTempFiles.add(finalDecoderPath)
            Log.i(TAG, "   ✅ Decoder 解密完成")
        } else {
            finalEncoderPath = resolvedEncoderPath
            finalDecoderPath = resolvedDecoderPath
        }
        
        return MFREngine(context, finalEncoderPath, finalDecoderPath, resolvedTokenizerPath, maxLength, threshold)
    }
    
    /**
     * 识别图片
     * 
     * @param jsonParams JSON 格式的参数
     * 
     * 示例：
     * {
     *   "imagePath": "/path/to/image.jpg"
     * }
     * 
     * 返回：JSON 格式的识别结果
     */
    fun recognize(context: Context, jsonParams: String): String {
        // Every failure comes back as an error JSON rather than an exception: a missing engine, a
        // failed enforce, bad JSON or an engine error.
        return try {
            // This check runs before SecureLoader.enforce, so a call made before initialization
            // returns this error without running enforcement.
            val currentEngine = engine ?: throw IllegalStateException("MFR 未初始化，请先调用 initialize")
            
            // ===== 每次调用前验证完整性 =====
            SecureLoader.enforce()
            
            val params = JSONObject(jsonParams)
            if (!params.has("imagePath")) {
                throw IllegalArgumentException("缺少参数：imagePath")
            }
            
            val imagePath = params.getString("imagePath")
            
            Log.i(TAG, "🔍 开始识别: $imagePath")
            
            // 解析图片路径（支持 assets 路径）
            val resolvedPath = resolveImagePath(context, imagePath)
            
            // 调用引擎识别
            val result = currentEngine.recognize(resolvedPath)
            
            // 记录结果
            Log.i(TAG, "✅ 识别完成")
            Log.i(TAG, "   LaTeX: ${result.latex}")
            // Confidence is shown as a percentage with two decimals, so 0.9234 prints as 92.34%.
            Log.i(TAG, "   置信度: ${String.format("%.2f", result.confidence * 100)}%")
            Log.i(TAG, "   Token数: ${result.tokenCount}")
            Log.i(TAG, "   耗时: ${String.format("%.2f", result.inferenceTime)}s")
            
            // 返回 JSON 结果
            buildSuccessResult("识别成功", mapOf(
                "latex" to result.latex,
                "confidence" to result.confidence,
                "tokenCount" to result.tokenCount,
                "inferenceTime" to result.inferenceTime,
                "scores" to result.scores.toList()
            ))
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 识别失败", e)
            buildErrorResult("识别失败: ${e.message}")
        }
    }
    
    /**
     * 批量识别
     * 
     * @param jsonParams JSON 格式的参数
     * 
     * 示例：
     * {
     *   "imagePaths": ["/path/to/image1.jpg", "/path/to/image2.jpg"]
     * }
     * 
     * 返回：JSON 格式的批量识别结果
     */
    fun recognizeBatch(context: Context, jsonParams: String): String {
        // Only failures before the loop make the whole call fail: no engine, enforce, bad JSON, or
        // a missing or non-array imagePaths. Errors on single images are recorded per item, and
        // the overall result still has success true.
        return try {
            val currentEngine = engine ?: throw IllegalStateException("MFR 未初始化")
            
            SecureLoader.enforce()
            
            val params = JSONObject(jsonParams)
            val imagePathsArray = params.getJSONArray("imagePaths")
            
            val imagePaths = mutableListOf<String>()
            // Any element getString cannot read fails the whole batch before a single image is
            // processed.
            for (i in 0 until imagePathsArray.length()) {
                imagePaths.add(imagePathsArray.getString(i))
            }
            
            Log.i(TAG, "🔍 批量识别: ${imagePaths.size} 张图片")
            
            val startTime = System.currentTimeMillis()
            val results = mutableListOf<JSONObject>()
            
            // Images are processed one at a time in input order, so results[i] belongs to
            // imagePaths[i]. Only failed entries carry imagePath.
            imagePaths.forEachIndexed { index, imagePath ->
                Log.i(TAG, "   处理 ${index + 1}/${imagePaths.size}: $imagePath")
                
                try {
                    val resolvedPath = resolveImagePath(context, imagePath)
                    val result = currentEngine.recognize(resolvedPath)
                    
                    val resultJson = JSONObject().apply {
                        put("success", true)
                        put("latex", result.latex)
                        put("confidence", result.confidence)
                        put("tokenCount", result.tokenCount)
                        put("inferenceTime", result.inferenceTime)
                        put("scores", JSONArray(result.scores.toList()))
                    }
                    results.add(resultJson)
                    
                } catch (e: Exception) {
                    Log.e(TAG, "   ❌ 识别失败: ${e.message}")
                    val errorJson = JSONObject().apply {
                        put("success", false)
                        put("error", e.message)
                        put("imagePath", imagePath)
                    }
                    results.add(errorJson)
                }
            }
            
            // Wall time for the whole loop in seconds, covering path resolution and asset copying
            // as well as recognition. For example, 2350 ms gives 2.35.
            val totalTime = (System.currentTimeMillis() - startTime) / 1000.0f
            Log.i(TAG, "✅ 批量识别完成，总耗时: ${String.format("%.2f", totalTime)}s")
            
            // results is a List, so buildSuccessResult wraps it in a JSONArray. totalCount counts
            // every input, whether it succeeded or failed.
            buildSuccessResult("批量识别完成", mapOf(
                "results" to results,
                "totalCount" to imagePaths.size,
                "totalTime" to totalTime
            ))
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 批量识别失败", e)
            buildErrorResult("批量识别失败: ${e.message}")
        }
    }
    
    /**
     * 释放引擎（清理所有资源）
     * 
     * @return JSON 格式的结果
     */
    fun release(): String {
        Log.i(TAG, "🗑️ 释放 MFR 模型...")
        
        // With no engine the close is skipped, and the call still reports success.
        engine?.close()
        engine = null
        
        // 清理临时解密文件
        cleanupTempFiles()
        
        Log.i(TAG, "✅ MFR 模型已释放")
        
        return buildSuccessResult("MFR 模型已释放", emptyMap())
    }
    
    /**
     * 检查引擎状态
     */
    fun isInitialized(): String {
        // Returns JSON, not a Boolean, so callers read the initialized field.
        val initialized = engine != null
        return buildSuccessResult(
            if (initialized) "已初始化" else "未初始化",
            mapOf("initialized" to initialized)
        )
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 解析并准备模型文件
     * 
     * @param context 应用上下文
     * @param pathsJson 模型路径参数
     * @param modelType 模型类型（用于 fallback）
     * @return 本地文件路径
     */
    private fun resolveAndPrepareModel(
        context: Context,
        pathsJson: String,
        modelType: String,
        fileExtension: String
    ): String? {
        // A null from PathResolver means no file was found under this modelType, and it lets the
        // caller try the next name.
        return PathResolver.resolveModelPath(context, pathsJson, modelType, fileExtension)
    }
    
    
    /**
     * 解析图片路径
     * 
     * 支持：
     * - 本地绝对路径：/storage/emulated/0/...
     * - assets 路径：assets/demo-images/formula1.png
     */
    private fun resolveImagePath(context: Context, imagePath: String): String {
        // 如果已经是绝对路径，直接返回
        if (imagePath.startsWith("/")) {
            // An absolute path is returned only when the file exists. A missing absolute path
            // falls through to the assets lookup.
            val file = File(imagePath)
            if (file.exists()) {
                return imagePath
            }
        }
        
        // 尝试从 assets 复制
        return try {
            // Any failure here, such as a name that is not in assets, is swallowed and the
            // original path is returned, so the error shows up later when the engine reads that
            // path.
            val inputStream = context.assets.open(imagePath)
            val tempDir = File(context.cacheDir, "mfr_images")
            tempDir.mkdirs()
            
            // Only the last path segment names the copy, so assets/demo-images/formula1.png
            // becomes cacheDir/mfr_images/formula1.png. Two assets with the same name overwrite
            // one file, and these copies are not added to decryptedTempFiles.
            val fileName = File(imagePath).name
            val tempFile = File(tempDir, fileName)
            
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            Log.d(TAG, "   图片从 assets 复制: ${tempFile.absolutePath}")
            tempFile.absolutePath
        } catch (e: Exception) {
            // 如果不是 assets 路径，直接返回原路径
            imagePath
        }
    }
    
    /**
     * 清理临时解密文件
     */
    private fun cleanupTempFiles() {
        // Deletes each recorded path that still exists, and only logs an exception. The list is
        // emptied afterwards either way, so files that could not be deleted are no longer tracked.
        decryptedTempFiles.forEach { path ->
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                    Log.d(TAG, "🗑️ 删除临时文件: $path")
                }
            } catch (e: Exception) {
                Log.w(TAG, "删除临时文件失败: ${e.message}")
            }
        }
        decryptedTempFiles.clear()
    }
    
    /**
     * 构建成功结果
     */
    private fun buildSuccessResult(message: String, data: Map<String, Any>): String {
        val json = JSONObject().apply {
            put("success", true)
            put("message", message)
            // Lists and object arrays become JSONArray. Every other value, such as Float, Boolean
            // or Int, is put as it is.
            data.forEach { (key, value) ->
                when (value) {
                    is List<*> -> put(key, JSONArray(value))
                    is Array<*> -> put(key, JSONArray(value.toList()))
                    else -> put(key, value)
                }
            }
        }
        return json.toString()
    }
    
    /**
     * 构建错误结果
     */
    private fun buildErrorResult(message: String): String {
        // Error results carry only success false and the message, with no data fields.
        val json = JSONObject().apply {
            put("success", false)
            put("error", message)
        }
        return json.toString()
    }
}
