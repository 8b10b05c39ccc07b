/*
 * Turns JSON requests into document-image processing calls on a single shared UVDocMNN model and
 * reports each outcome as a JSON string. initialize must run before process or processBatch,
 * because both check the shared `uvdoc` field and return an error while it is null. A request runs
 * in this order: load the image from a local path or from the app assets, run `processWithTiming`,
 * write a JPEG file and optionally Base64, recycle the bitmaps, then report sizes and timings.
 * Every public method returns an object whose `success` flag tells the caller which shape to
 * expect, and errors are caught rather than thrown.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import io.dcloud.uts.toString
import io.fenbetor.mnnapilib.UVDocMNN
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

object UVDocMNNBridge {
    private const val TAG = "UVDocMNNBridge"

    /**
     * Shared by every public method. It is non-null only between a successful initialize and the
     * next releaseModel or initialize.
     */
    private var uvdoc: UVDocMNN? = null
    private var originalModelPath: String? = null

    @JvmStatic
    fun initialize(context: Context, jsonString: String): String {
        return try {
            val json = JSONObject(jsonString)
            // A missing key falls back to the default name, so the blank check below only fires
            // when `modelPath` is sent as an empty or whitespace string.
            val modelPath = json.optString("modelPath", "uvdoc.mnn")
            if (modelPath.isBlank()) {
                return buildError("缺少 modelPath 参数")
            }

            Log.i(TAG, "开始加载 UVDoc MNN 模型: $modelPath")
            // The previous model is closed before the new one loads. If loading then fails, no
            // model stays active.
            releaseInstance()

            // Only an absolute path to an existing file is loaded from disk. Any other value,
            // including a missing absolute path, goes to `create` with the application context.
            uvdoc = if (modelPath.startsWith("/") && File(modelPath).exists()) {
                UVDocMNN.createFromFile(modelPath)
            } else {
                UVDocMNN.create(context.applicationContext, modelPath)
            }
            originalModelPath = modelPath

            Log.i(TAG, "UVDoc MNN 模型加载成功")
            // The reported input size is a fixed 488 by 712, not a value read from the loaded
            // model.
            buildSuccess("模型加载成功", mapOf(
                "modelPath" to modelPath,
                "inputWidth" to 488,
                "inputHeight" to 712
            ))
        } catch (e: Throwable) {
            Log.e(TAG, "初始化失败", e)
            buildError("模型加载失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun process(context: Context, jsonString: String): String {
        return try {
            ensureInitialized()

            val json = JSONObject(jsonString)
            val imagePath = json.optString("imagePath", "")
            if (imagePath.isBlank()) {
                return buildError("缺少 imagePath 参数")
            }

            val outputPath = json.optString("outputPath", "")
            val returnBase64 = json.optBoolean("returnBase64", false)
            // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0.
            val quality = json.optInt("quality", 95).coerceIn(0, 100)

            Log.d(TAG, "处理图片: $imagePath")

            val inputBitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")

            val originalWidth = inputBitmap.width
            val originalHeight = inputBitmap.height

            val timedResult = uvdoc!!.processWithTiming(inputBitmap)
            val resultBitmap = timedResult.bitmap
            // The input bitmap is freed as soon as processing returns, so only `resultBitmap` may
            // be used after this point.
            inputBitmap.recycle()

            Log.d(TAG, "处理完成，总耗时: ${timedResult.totalTimeMs}ms")

            val finalOutputPath = if (outputPath.isNotBlank()) {
                outputPath
            } else {
                // Uses the external cache when it exists, otherwise internal cache. The
                // millisecond timestamp gives each call its own file name.
                val cacheDir = context.externalCacheDir ?: context.cacheDir
                val timestamp = System.currentTimeMillis()
                File(cacheDir, "uvdoc_mnn_$timestamp.jpg").absolutePath
            }

            val outputFile = File(finalOutputPath)
            // Creates missing parent folders so a caller-supplied `outputPath` in a new directory
            // can still be written.
            outputFile.parentFile?.mkdirs()
            FileOutputStream(outputFile).use { output ->
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            }

            val savedPath = outputFile.absolutePath
            Log.d(TAG, "已保存到: $savedPath")

            // Base64 and the dimensions must be read before `recycle` below frees the bitmap.
            val base64 = if (returnBase64) bitmapToBase64(resultBitmap, quality) else null
            val imageWidth = resultBitmap.width
            val imageHeight = resultBitmap.height
            resultBitmap.recycle()

            // `base64` is always present and is an empty string when it was not requested.
            buildSuccess("处理成功", mapOf(
                "imagePath" to imagePath,
                "originalWidth" to originalWidth,
                "originalHeight" to originalHeight,
                "imageWidth" to imageWidth,
                "imageHeight" to imageHeight,
                "preprocessTimeMs" to timedResult.preprocessTimeMs,
                "inferenceTimeMs" to timedResult.inferenceTimeMs,
                "postprocessTimeMs" to timedResult.postprocessTimeMs,
                "totalTimeMs" to timedResult.totalTimeMs,
                "outputPath" to (savedPath ?: ""),
                "base64" to (base64 ?: "")
            ))
        } catch (e: Throwable) {
            Log.e(TAG, "处理失败", e)
            buildError("处理失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun processBatch(context: Context, jsonString: String): String {
        return try {
            ensureInitialized()

            val json = JSONObject(jsonString)
            // A missing array and an empty array get separate checks, but both return an error.
            val imagePaths = json.optJSONArray("imagePaths") ?: return buildError("缺少 imagePaths 参数")
            if (imagePaths.length() == 0) {
                return buildError("imagePaths 为空")
            }

            val pathList = mutableListOf<String>()
            for (i in 0 until imagePaths.length()) {
                // Blank entries are dropped, so `index` counts positions in the filtered list. For
                // ["a", "", "b"], "b" is reported with index 1.
                val path = imagePaths.optString(i, "")
                if (path.isNotBlank()) {
                    pathList.add(path)
                }
            }
            if (pathList.isEmpty()) {
                return buildError("imagePaths 为空")
            }

            val outputDir = json.optString("outputDir", "")
            val returnBase64 = json.optBoolean("returnBase64", false)
            val quality = json.optInt("quality", 95).coerceIn(0, 100)

            // Without `outputDir`, no files are written and items carry no `outputPath`.
            if (outputDir.isNotBlank()) {
                File(outputDir).mkdirs()
            }

            Log.d(TAG, "批量处理 ${pathList.size} 张图片")

            val results = JSONArray()
            var successCount = 0
            var totalProcessTime = 0L

            pathList.forEachIndexed { index, imagePath ->
                val item = JSONObject()
                item.put("index", index)
                item.put("imagePath", imagePath)

                // Only Exceptions are caught per image, so the other items still run. A thrown
                // Error reaches the outer catch and the whole batch returns one error.
                try {
                    val inputBitmap = loadBitmap(context, imagePath)
                        ?: throw IllegalArgumentException("无法加载图片")

                    val originalWidth = inputBitmap.width
                    val originalHeight = inputBitmap.height

                    val timedResult = uvdoc!!.processWithTiming(inputBitmap)
                    val resultBitmap = timedResult.bitmap
                    inputBitmap.recycle()

                    item.put("success", true)
                    item.put("originalWidth", originalWidth)
                    item.put("originalHeight", originalHeight)
                    item.put("imageWidth", resultBitmap.width)
                    item.put("imageHeight", resultBitmap.height)
                    item.put("preprocessTimeMs", timedResult.preprocessTimeMs)
                    item.put("inferenceTimeMs", timedResult.inferenceTimeMs)
                    item.put("postprocessTimeMs", timedResult.postprocessTimeMs)
                    item.put("totalTimeMs", timedResult.totalTimeMs)

                    if (outputDir.isNotBlank()) {
                        val baseName = File(imagePath).nameWithoutExtension
                        // The output name comes from the input file's base name, so "/x/page1.png"
                        // becomes "page1_uvdoc.jpg" in `outputDir`.
                        val outFile = File(outputDir, "${baseName}_uvdoc.jpg")
                        FileOutputStream(outFile).use { output ->
                            resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                        }
                        item.put("outputPath", outFile.absolutePath)
                    }

                    if (returnBase64) {
                        item.put("base64", bitmapToBase64(resultBitmap, quality))
                    }

                    resultBitmap.recycle()
                    successCount++
                    totalProcessTime += timedResult.totalTimeMs
                } catch (e: Exception) {
                    Log.e(TAG, "处理图片失败: $imagePath", e)
                    item.put("success", false)
                    item.put("error", e.message ?: e.toString())
                }

                results.put(item)
            }

            val result = JSONObject()
            // The batch reports success even when every item failed. Callers must check
            // `successCount` or each item's own flag.
            result.put("success", true)
            result.put("totalCount", pathList.size)
            result.put("successCount", successCount)
            result.put("failedCount", pathList.size - successCount)
            result.put("totalProcessTimeMs", totalProcessTime)
            if (successCount > 0) {
                // Uses integer division and is skipped when nothing succeeded, which avoids
                // dividing by zero. For example, 250 ms over 3 images gives 83.
                result.put("avgProcessTimeMs", totalProcessTime / successCount)
            }
            result.put("results", results)

            Log.i(TAG, "批量处理完成: 成功 $successCount / ${pathList.size}")
            result.toString()
        } catch (e: Throwable) {
            Log.e(TAG, "批量处理失败", e)
            buildError("批量处理失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    fun releaseModel(): String {
        releaseInstance()
        originalModelPath = null
        Log.i(TAG, "UVDoc MNN 模型已释放")
        // Safe to call when no model is loaded, because releaseInstance then only sets the field
        // to null.
        return buildSuccess("模型已释放")
    }

    @JvmStatic
    fun isInitialized(): String {
        // `success` is always true here, and `initialized` carries the real state.
        return JSONObject().apply {
            put("success", true)
            put("initialized", uvdoc != null)
            put("modelPath", originalModelPath ?: "")
        }.toString()
    }

    private fun ensureInitialized() {
        if (uvdoc == null) {
            // Thrown inside the callers' try blocks, so it reaches the caller as an error JSON,
            // not as an exception.
            throw IllegalStateException("模型未初始化，请先调用 initUVDocMNN")
        }
    }

    private fun releaseInstance() {
        uvdoc?.close()
        uvdoc = null
    }

    private fun loadBitmap(context: Context, path: String): Bitmap? {
        // An existing local file is decoded directly. If decoding fails, the null result is
        // returned without trying assets.
        normalizeFilePath(path)?.let { filePath ->
            val file = File(filePath)
            if (file.exists()) {
                // `decodeFile` returns null for unreadable image data, and callers turn that into
                // a load error.
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        }

        // Not an existing local file: fall back to the app's assets
        val assetPath = extractAssetPath(path)
        // Any exception from opening or decoding the asset becomes null, so callers report one
        // "cannot load" error.
        return try {
            context.assets.open(assetPath).use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载 bitmap 失败: $path", e)
            null
        }
    }

    /**
     * Encodes on one line (`NO_WRAP`) with the same JPEG quality as the saved file.
     */
    private fun bitmapToBase64(bitmap: Bitmap, quality: Int): String {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        val bytes = output.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Returns an absolute file path, or null when the input should not be read from the file
     * system.
     */
    private fun normalizeFilePath(path: String): String? {
        return when {
            path.startsWith("file://") -> Uri.parse(path).path
            // Content URIs are not resolved here, so they fall through to the asset lookup
            // unchanged.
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
     * Data entries are written after `success` and `message`, so a data key with either name
     * replaces that field.
     */
    private fun buildSuccess(message: String, data: Map<String, Any?> = emptyMap()): String {
        val json = JSONObject()
        json.put("success", true)
        json.put("message", message)

        for ((key, value) in data) {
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
     * Every failure has the same shape: `success` false plus an `error` message, with no other
     * data.
     */
    private fun buildError(message: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
        }.toString()
    }
}
