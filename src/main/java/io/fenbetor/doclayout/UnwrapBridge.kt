/*
 * Exposes a document-flattening model to a JSON-string bridge, where every public entry takes or
 * returns JSON text. initialize loads one UnwrapPredictorV2, with or without a hex key, from a
 * local file or the app's assets, and keeps it in the object's shared state. process and
 * processBatch need that model loaded first; without it ensureInitialized throws and the caller
 * gets an error JSON. Both decode bitmaps, run the predictor's suspend process under runBlocking,
 * and write JPEG files, base64 or both. Failures are caught and returned as {"success": false,
 * "error": ...} rather than thrown.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import io.dcloud.uts.toString
import io.fenbetor.unwraplib.UnwrapPredictorV2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * 解包 (Unwrapping) Bridge for uni-app
 *
 * 负责处理曲面文档展平（图像矫正）的能力
 */
object UnwrapBridge {
    private const val TAG = "UnwrapBridge"

    /**
     * The single loaded model, shared by every call; null means not initialized. initialize
     * releases the old one before loading a new one.
     */
    private var predictor: UnwrapPredictorV2? = null
    /**
     * The model path string exactly as the caller passed it, reported by isInitialized. It is set
     * only after a load succeeds and cleared by releaseModel.
     */
    private var originalModelPath: String? = null

    /**
     * 初始化模型
     *
     * @param context Android Context
     * @param jsonString JSON 配置: {"modelPath": "...", "encrypted": false, "encryptionKey": null}
     * @return JSON 结果: {"success": true, "message": "模型加载成功"}
     */
    @JvmStatic
    fun initialize(
        context: Context,
        jsonString: String
    ): String {
        // runCatching turns any exception from JSON parsing, key parsing or model loading into an
        // error JSON. The early returns inside the lambda leave initialize itself, because
        // runCatching is inline.
        return runCatching {
            val config = JSONObject(jsonString)

            // 解析参数
            val modelPath = config.optString("modelPath", "").takeUnless { it.isNullOrBlank() }
                ?: return buildError("缺少 modelPath 参数")

            // A missing "encrypted" field means a plain model, so encryptionKey is then ignored.
            val encrypted = config.optBoolean("encrypted", false)
            val encryptionKeyHex = config.optString("encryptionKey", "")

            // 参数验证
            if (encrypted && encryptionKeyHex.isBlank()) {
                return buildError("加密模型需要提供 encryptionKey 参数")
            }

            Log.i(TAG, "开始加载模型: $modelPath (encrypted=$encrypted)")

            // 卸载旧模型
            releasePredictor()

            // By this point the old predictor is already closed, so a failed load below leaves the
            // bridge uninitialized. The loaders receive the application context rather than the
            // caller's context.
            val appContext = context.applicationContext
            // Both loaders first try the path as an existing local file and otherwise fall back to
            // an asset lookup.
            predictor = if (encrypted) {
                // Throws on odd length or non-hex characters, which surfaces as a "模型加载失败" error.
                val keyBytes = hexStringToByteArray(encryptionKeyHex)
                loadEncryptedModel(appContext, modelPath, keyBytes)
            } else {
                loadNormalModel(appContext, modelPath)
            }

            // Recorded only after the predictor was built, so a throwing loader never reaches this
            // line.
            originalModelPath = modelPath
            Log.i(TAG, "模型加载成功")

            buildSuccess(
                "模型加载成功",
                mapOf(
                    "modelPath" to modelPath,
                    "encrypted" to encrypted
                )
            )
        }.getOrElse { error ->
            Log.e(TAG, "初始化失败", error)
            // Some exceptions have a null message, so the exception's toString is used instead.
            buildError("模型加载失败: ${error.message ?: error.toString()}")
        }
    }

    /**
     * 处理单张图片
     *
     * @param context Android Context
     * @param jsonString JSON 配置: {"imagePath": "...", "outputPath": "...", "returnBase64": false, "quality": 95}
     * @return JSON 结果
     */
    @JvmStatic
    fun process(
        context: Context,
        jsonString: String
    ): String {
        return runCatching {
            // Throws IllegalStateException when no model is loaded, which the getOrElse below
            // turns into an error JSON.
            ensureInitialized()

            val config = JSONObject(jsonString)
            val imagePath = config.optString("imagePath", "").takeUnless { it.isNullOrBlank() }
                ?: return buildError("缺少 imagePath 参数")

            var outputPath = config.optString("outputPath", "")
            val returnBase64 = config.optBoolean("returnBase64", false)
            // Out-of-range values are clamped rather than rejected: 150 becomes 100 and -5 becomes
            // 0. A missing quality gives 95.
            val quality = config.optInt("quality", 95).coerceIn(0, 100)

            Log.d(TAG, "处理图片: $imagePath")

            // 加载输入图片
            val inputBitmap =
                loadBitmap(context, imagePath) ?: return buildError("无法加载图片: $imagePath")
            
            // Captured now because the input bitmap is recycled once the prediction is done.
            val originalWidth = inputBitmap.width
            val originalHeight = inputBitmap.height

            // 处理
            val startTime = System.currentTimeMillis()
            // runBlocking blocks the calling thread until the suspend call finishes. The measured
            // time is wall-clock time and includes any waiting inside it.
            val outputBitmap = runBlocking {
                predictor!!.process(inputBitmap)
            }
            val processTime = System.currentTimeMillis() - startTime
            
            // The input is no longer needed once the output bitmap exists.
            inputBitmap.recycle()

            Log.d(TAG, "处理完成，耗时: ${processTime}ms")

            // 生成默认输出路径
            if (outputPath.isBlank()) {
                // Falls back to internal cache when external storage is unavailable and
                // externalCacheDir is null. The timestamp keeps successive calls from reusing one
                // file name.
                val outputDir = context.externalCacheDir ?: context.cacheDir
                outputPath = File(outputDir, "unwrap_${System.currentTimeMillis()}.jpg").absolutePath
            }

            // 保存结果
            val outputFile = File(outputPath)
            // Creates missing parent directories of a caller-supplied path; a directory that can't
            // be created shows up as an exception from FileOutputStream.
            outputFile.parentFile?.mkdirs()
            // use closes the stream even if compress throws.
            FileOutputStream(outputFile).use { fos ->
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            }

            Log.d(TAG, "已保存到: ${outputFile.absolutePath}")

            // 构建返回数据
            val resultData = mutableMapOf<String, Any?>(
                "imagePath" to imagePath,
                "originalWidth" to originalWidth,
                "originalHeight" to originalHeight,
                "imageWidth" to outputBitmap.width,
                "imageHeight" to outputBitmap.height,
                "processTimeMs" to processTime,
                "outputPath" to (outputFile.absolutePath ?: ""),
                "base64" to ""
            )

            // 返回 base64
            if (returnBase64) {
                // Encodes the output a second time, in memory at the same quality as the saved
                // file.
                val base64 = bitmapToBase64(outputBitmap, quality)
                resultData["base64"] = base64 ?: ""
            }

            // release bitmap
            outputBitmap.recycle()

            // The entries of resultData are merged into the top-level JSON next to success and
            // message.
            buildSuccess("处理成功", resultData)
        }.getOrElse { error ->
            Log.e(TAG, "处理失败", error)
            buildError("处理失败: ${error.message ?: error.toString()}")
        }
    }

    /**
     * 批量处理图片
     *
     * @param context Android Context
     * @param jsonString JSON 配置: {"imagePaths": [...], "outputDir": "...", "returnBase64": false}
     * @return JSON 结果
     */
    @JvmStatic
    fun processBatch(
        context: Context,
        jsonString: String
    ): String {
        return runCatching {
            ensureInitialized()

            val config = JSONObject(jsonString)
            val imagePathsArray = config.optJSONArray("imagePaths")
                ?: return buildError("缺少 imagePaths 参数")

            // An empty array is rejected before any work is done.
            if (imagePathsArray.length() == 0) {
                return buildError("imagePaths 为空")
            }

            val imagePaths = ArrayList<String>()
            for (i in 0 until imagePathsArray.length()) {
                // optString returns "" for null entries, so blank entries are skipped; ["", " "]
                // therefore leaves an empty list.
                val path = imagePathsArray.optString(i, "")
                if (path.isNotBlank()) {
                    imagePaths.add(path)
                }
            }

            // Second check for arrays that held only blank entries.
            if (imagePaths.isEmpty()) {
                return buildError("imagePaths 为空")
            }

            // With a blank outputDir no files are written, and results carry only dimensions,
            // timing and optional base64.
            var outputDir = config.optString("outputDir", "")
            val returnBase64 = config.optBoolean("returnBase64", false)
            val quality = config.optInt("quality", 95).coerceIn(0, 100)

            // 创建输出目录
            if (outputDir.isNotBlank()) {
                // The result of mkdirs is ignored; a directory that can't be created fails each
                // item at FileOutputStream.
                File(outputDir).mkdirs()
            }

            Log.d(TAG, "批量处理 ${imagePaths.size} 张图片")

            val results = JSONArray()
            var totalProcessTime = 0L
            var successCount = 0

            // index counts the filtered list, so after blank entries are dropped it can differ
            // from the position in the input array. The per-item try/catch lets one bad image fail
            // alone while the rest continue.
            for ((index, imagePath) in imagePaths.withIndex()) {
                val itemResult = JSONObject()
                itemResult.put("index", index)
                itemResult.put("imagePath", imagePath)

                try {
                    // 加载图片
                    val inputBitmap = loadBitmap(context, imagePath)
                        ?: throw IllegalArgumentException("无法加载图片")

                    // 处理
                    val startTime = System.currentTimeMillis()
                    val outputBitmap = runBlocking {
                        predictor!!.process(inputBitmap)
                    }
                    val processTime = System.currentTimeMillis() - startTime

                    inputBitmap.recycle()

                    // 构建结果
                    itemResult.put("success", true)
                    itemResult.put("processTimeMs", processTime)
                    itemResult.put("originalWidth", inputBitmap.width)
                    itemResult.put("originalHeight", inputBitmap.height)
                    itemResult.put("imageWidth", outputBitmap.width)
                    itemResult.put("imageHeight", outputBitmap.height)

                    // 保存
                    if (outputDir.isNotBlank()) {
                        // Example: /sdcard/docs/page1.png is saved as page1_unwrapped.jpg inside
                        // outputDir.
                        val fileName = File(imagePath).nameWithoutExtension + "_unwrapped.jpg"
                        val outputFile = File(outputDir, fileName)
                        FileOutputStream(outputFile).use { fos ->
                            outputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                        }
                        itemResult.put("outputPath", outputFile.absolutePath)
                    }

                    // 返回 base64
                    if (returnBase64) {
                        val base64 = bitmapToBase64(outputBitmap, quality)
                        // Stored per item, so a large batch with returnBase64 holds every encoded
                        // image in one JSON string.
                        itemResult.put("base64", base64)
                    }

                    outputBitmap.recycle()

                    // Only successful items count toward the totals used for the average.
                    successCount++
                    totalProcessTime += processTime

                } catch (e: Exception) {
                    Log.e(TAG, "处理图片失败: $imagePath", e)
                    itemResult.put("success", false)
                    itemResult.put("error", e.message ?: e.toString())
                }

                results.put(itemResult)
            }

            val resultJson = JSONObject()
            // The batch reports success even when every item failed; callers must read failedCount
            // or the per-item flags.
            resultJson.put("success", true)
            resultJson.put("totalCount", imagePaths.size)
            resultJson.put("successCount", successCount)
            resultJson.put("failedCount", imagePaths.size - successCount)
            resultJson.put("totalProcessTimeMs", totalProcessTime)
            if (successCount > 0) {
                // Integer division: 1000 ms over 3 successes gives 333. The key is left out when
                // nothing succeeded, which avoids dividing by zero.
                resultJson.put("avgProcessTimeMs", totalProcessTime / successCount)
            }
            resultJson.put("results", results)

            Log.i(TAG, "批量处理完成: 成功 $successCount / ${imagePaths.size}")

            resultJson.toString()
        }.getOrElse { error ->
            Log.e(TAG, "批量处理失败", error)
            buildError("批量处理失败: ${error.message ?: error.toString()}")
        }
    }

    /**
     * 释放模型
     */
    @JvmStatic
    fun releaseModel(): String {
        // Safe to call repeatedly; releasing with no model loaded does nothing.
        releasePredictor()
        originalModelPath = null
        Log.i(TAG, "模型已释放")
        return buildSuccess("模型已释放")
    }

    /**
     * 检查模型是否已初始化
     */
    @JvmStatic
    fun isInitialized(): String {
        // Reports state only and never fails; modelPath is "" when nothing has been loaded.
        val initialized = predictor != null
        return JSONObject().apply {
            put("success", true)
            put("initialized", initialized)
            put("modelPath", originalModelPath ?: "")
        }.toString()
    }

    // ================= Helpers =================

    private fun ensureInitialized() {
        // The message names initUnwrap, the caller-facing name of initialize.
        if (predictor == null) {
            throw IllegalStateException("模型未初始化，请先调用 initUnwrap")
        }
    }

    private fun releasePredictor() {
        // close lets the predictor free its resources before the reference is dropped.
        predictor?.close()
        predictor = null
    }

    /**
     * A path that normalizes but doesn't exist on disk is still retried as an asset, so a wrong
     * absolute path fails with an asset error.
     */
    private fun loadNormalModel(context: Context, path: String): UnwrapPredictorV2 {
        val normalizedPath = normalizeFilePath(path)

        if (normalizedPath != null) {
            val file = File(normalizedPath)
            if (file.exists()) {
                return UnwrapPredictorV2.fromFile(file.absolutePath)
            }
        }

        // 尝试从 Assets 加载
        val assetPath = extractAssetPath(path)
        return UnwrapPredictorV2.fromAssets(context, assetPath)
    }

    private fun loadEncryptedModel(
        context: Context,
        path: String,
        key: ByteArray
    ): UnwrapPredictorV2 {
        // Same file-then-assets order as loadNormalModel, with the key passed to the encrypted
        // factories.
        val normalizedPath = normalizeFilePath(path)

        if (normalizedPath != null) {
            val file = File(normalizedPath)
            if (file.exists()) {
                return UnwrapPredictorV2.fromEncryptedFile(file.absolutePath, key)
            }
        }

        // 尝试从 Assets 加载
        val assetPath = extractAssetPath(path)
        return UnwrapPredictorV2.fromEncryptedAssets(context, assetPath, key)
    }

    /**
     * decodeFile returns null for unreadable or undecodable files. Asset failures are logged and
     * also return null, so callers check only for null.
     */
    private fun loadBitmap(context: Context, path: String): Bitmap? {
        val normalizedPath = normalizeFilePath(path)

        if (normalizedPath != null) {
            val file = File(normalizedPath)
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        }

        // 从 Assets 加载
        val assetPath = extractAssetPath(path)
        return try {
            context.assets.open(assetPath).use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载 bitmap 失败: $path", e)
            null
        }
    }

    /**
     * NO_WRAP produces one line without line breaks, so the string can be embedded in JSON or a
     * data URI.
     */
    private fun bitmapToBase64(bitmap: Bitmap, quality: Int): String {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val bytes = outputStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun normalizeFilePath(path: String): String? {
        return when {
            path.startsWith("file://") -> Uri.parse(path).path
            path.startsWith("content://") -> null
            path.isNotBlank() && path[0] == '/' -> path
            else -> null
        }
    }

    private fun extractAssetPath(path: String): String {
        return when {
            path.startsWith("file:///android_asset/") -> path.removePrefix("file:///android_asset/")
            path.startsWith("/android_asset/") -> path.removePrefix("/android_asset/")
            path.startsWith("android_asset/") -> path.removePrefix("android_asset/")
            path.contains("/android_asset/") -> path.substringAfter("/android_asset/")
            else -> path
        }
    }

    /**
     * Spaces and dashes are removed first, so "0a-1B" gives bytes 0x0a and 0x1b. An odd length
     * fails the require check with IllegalArgumentException, and non-hex pairs throw
     * NumberFormatException.
     */
    private fun hexStringToByteArray(hex: String): ByteArray {
        val cleanHex = hex.replace(" ", "").replace("-", "")
        require(cleanHex.length % 2 == 0) { "无效的十六进制密钥" }
        return cleanHex.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }

    /**
     * Null values are stored as JSONObject.NULL so the key still appears. Booleans and numbers
     * keep their JSON types, and other values are stored as text via the imported toString(10)
     * extension.
     */
    private fun buildSuccess(message: String, data: Map<String, Any?> = emptyMap()): String {
        val json = JSONObject()
        json.put("success", true)
        json.put("message", message)
        data.forEach { (key, value) ->
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is Boolean -> json.put(key, value)
                is Number -> json.put(key, value)
                else -> json.put(key, value.toString(10))
            }
        }
        return json.toString()
    }

    /**
     * Every failure path returns this same shape, with success set to false and the message under
     * the "error" key.
     */
    private fun buildError(message: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
        }.toString()
    }
}
