/*
 * Cuts rectangles out of an image file on disk and saves each as a JPEG, answering with a JSON
 * string instead of throwing on exceptions. crop handles one rectangle, and cropBatch decodes the
 * source once and writes one region_<index>.jpg per requested rectangle into a directory. Both
 * methods read their JSON parameters, decode through loadBitmap, and check every rectangle against
 * the decoded width and height before cutting. Results go out through buildSuccess or buildError,
 * so callers tell the outcome apart by the success field.
 */
package io.fenbetor.doclayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * ✨ Native Image Crop Bridge
 *
 * 本地图片裁剪工具，用于从大图中提取小图
 * 支持单图裁剪和批量裁剪
 */
object ImageCropBridge {
    /**
     * Log tag shared by the console and Logcat messages of both crop methods and loadBitmap.
     */
    private const val TAG = "ImageCropBridge"

    /**
     * 裁剪单张图片
     *
     * @param context Android上下文
     * @param jsonParams 参数JSON字符串
     *   {
     *     "imagePath": "/path/to/image.jpg",    // 原图路径
     *     "x": 100,                              // 裁剪起始x坐标
     *     "y": 200,                              // 裁剪起始y坐标
     *     "width": 300,                          // 裁剪宽度
     *     "height": 400,                         // 裁剪高度
     *     "outputPath": "/path/to/output.jpg",   // 输出路径（可选）
     *     "quality": 95                          // 输出质量 0-100（可选）
     *   }
     * @return 结果JSON字符串
     *   {
     *     "success": true,
     *     "message": "裁剪成功",
     *     "data": {
     *       "outputPath": "/path/to/output.jpg",
     *       "originalSize": {"width": 1920, "height": 1080},
     *       "croppedSize": {"width": 300, "height": 400}
     *     }
     *   }
     */
    @JvmStatic
    fun crop(context: Context, jsonParams: String): String {
        // The whole body sits inside try, so malformed JSON makes the JSONObject constructor
        // throw, and that becomes a "裁剪失败: ..." error string.
        return try {
            console.log(TAG, "🖼️ 开始裁剪图片")

            val params = JSONObject(jsonParams)

            // 提取参数
            val imagePath = params.optString("imagePath", "")
                .takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")

            // A missing key falls back to -1, which the check below rejects, so all four
            // coordinates are effectively required.
            val x = params.optInt("x", -1)
            val y = params.optInt("y", -1)
            val width = params.optInt("width", -1)
            val height = params.optInt("height", -1)

            // 参数验证
            if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                // x or y of 0 passes, but a width or height of 0 is rejected.
                return buildError("缺少或无效的裁剪参数: x=$x, y=$y, width=$width, height=$height")
            }

            var outputPath = params.optString("outputPath", "")
            // Out-of-range quality is clamped rather than rejected: 150 becomes 100 and -5 becomes
            // 0.
            val quality = params.optInt("quality", 95).coerceIn(0, 100)

            // 检查图片文件
            val bitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")

            val originalWidth = bitmap.width
            val originalHeight = bitmap.height

            // 验证裁剪区域
            if (x + width > originalWidth || y + height > originalHeight) {
                // The decoded bitmap is freed here because this early return leaves nothing else
                // holding it.
                bitmap.recycle()
                return buildError(
                    "裁剪区域超出图片范围: " +
                    "图片($originalWidth x $originalHeight), " +
                    "裁剪区域($x, $y, $width, $height)"
                )
            }

            // 执行裁剪
            val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height)
            // createBitmap may hand back the source itself when the rectangle covers the whole
            // image, and recycling it then would destroy the crop before it is compressed, hence
            // the identity check.
            if (croppedBitmap !== bitmap) bitmap.recycle()

            // 确定输出路径
            if (outputPath.isBlank()) {
                // 如果未指定输出路径，在原图同目录下创建
                val imageFile = File(imagePath)
                // parent is null when imagePath is a bare file name, so output then goes to the
                // app's internal files directory.
                val parentDir = imageFile.parent ?: context.filesDir.absolutePath
                val timestamp = System.currentTimeMillis()
                // The default name is made unique only by the millisecond clock.
                outputPath = File(parentDir, "cropped_${timestamp}.jpg").absolutePath
            }

            // 确保输出目录存在
            val outputFile = File(outputPath)
            // mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
            // below throws and the outer catch reports it.
            outputFile.parentFile?.mkdirs()

            // 保存裁剪后的图片
            val outputStream = FileOutputStream(outputFile)
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            croppedBitmap.recycle()

            console.log(TAG, "✅ 裁剪完成: $outputPath")

            // croppedSize echoes the requested width and height, which equal the new bitmap's size
            // because the bounds were already checked.
            buildSuccess("裁剪成功", mapOf(
                "outputPath" to outputPath,
                "originalSize" to mapOf("width" to originalWidth, "height" to originalHeight),
                "croppedSize" to mapOf("width" to width, "height" to height)
            ))

        } catch (e: Exception) {
            // Failures go to Logcat with the stack trace, while progress messages go to the
            // console.
            Log.e(TAG, "❌ 裁剪失败", e)
            buildError("裁剪失败: ${e.message}")
        }
    }

    /**
     * 批量裁剪图片
     *
     * @param context Android上下文
     * @param jsonParams 参数JSON字符串
     *   {
     *     "imagePath": "/path/to/original.jpg",
     *     "regions": [
     *       {"x": 100, "y": 200, "width": 300, "height": 400},
     *       {"x": 500, "y": 200, "width": 300, "height": 400}
     *     ],
     *     "outputDir": "/path/to/output/dir",     // 输出目录（可选）
     *     "quality": 95                            // 输出质量（可选）
     *   }
     * @return 结果JSON字符串
     *   {
     *     "success": true,
     *     "message": "批量裁剪完成",
     *     "data": {
     *       "results": [
     *         {"success": true, "outputPath": "...", "index": 0},
     *         {"success": true, "outputPath": "...", "index": 1}
     *       ],
     *       "totalCount": 2,
     *       "successCount": 2,
     *       "outputDir": "/path/to/output/dir",
     *       "totalTime": 123
     *     }
     *   }
     */
    @JvmStatic
    fun cropBatch(context: Context, jsonParams: String): String {
        // As in crop, any exception thrown outside the per-region try turns the whole batch into
        // one error string.
        return try {
            console.log(TAG, "🖼️ 开始批量裁剪图片")

            val params = JSONObject(jsonParams)

            // 提取参数
            val imagePath = params.optString("imagePath", "")
                .takeIf { it.isNotBlank() }
                ?: return buildError("缺少 imagePath 参数")

            // optJSONArray yields null both when the key is absent and when it holds something
            // other than an array.
            val regions = params.optJSONArray("regions")
                ?: return buildError("缺少 regions 参数")

            // An empty list is refused before the image is decoded, so no decoding work is spent
            // on it.
            if (regions.length() == 0) {
                return buildError("regions 数组为空")
            }

            var outputDir = params.optString("outputDir", "")
            val quality = params.optInt("quality", 95).coerceIn(0, 100)

            // 加载原始图片
            val originalBitmap = loadBitmap(context, imagePath)
                ?: return buildError("无法加载图片: $imagePath")

            val originalWidth = originalBitmap.width
            val originalHeight = originalBitmap.height

            // 确定输出目录
            if (outputDir.isBlank()) {
                val imageFile = File(imagePath)
                val parentDir = imageFile.parent ?: context.filesDir.absolutePath
                val timestamp = System.currentTimeMillis()
                outputDir = File(parentDir, "cropped_${timestamp}").absolutePath
                File(outputDir).mkdirs()
            } else {
                File(outputDir).mkdirs()
            }

            // 批量裁剪
            val results = mutableListOf<Map<String, Any?>>()
            // The timer starts after decoding, so totalTime measures only the crop-and-save loop.
            val startTime = System.currentTimeMillis()

            for (i in 0 until regions.length()) {
                // A non-object element throws here, outside the per-region try, so it aborts the
                // whole batch instead of producing one failed entry.
                val region = regions.getJSONObject(i)

                val x = region.optInt("x", -1)
                val y = region.optInt("y", -1)
                val width = region.optInt("width", -1)
                val height = region.optInt("height", -1)

                // 验证参数
                if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                    // Bad rectangles become failed entries and the loop goes on; index keeps the
                    // position in the request so callers can match results to regions.
                    results.add(mapOf(
                        "success" to false,
                        "error" to "无效的裁剪参数",
                        "index" to i
                    ))
                    continue
                }

                if (x + width > originalWidth || y + height > originalHeight) {
                    results.add(mapOf(
                        "success" to false,
                        "error" to "裁剪区域超出图片范围",
                        "index" to i
                    ))
                    continue
                }

                // Per-region try keeps one failed write from stopping the rest of the batch.
                try {
                    // 执行裁剪
                    val croppedBitmap = Bitmap.createBitmap(originalBitmap, x, y, width, height)

                    // 保存裁剪后的图片
                    val outputPath = File(outputDir, "region_${i}.jpg").absolutePath
                    val outputStream = FileOutputStream(outputPath)
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    // A region covering the whole image may return originalBitmap itself, and
                    // recycling it would break every later region, so only distinct crops are
                    // freed.
                    if (croppedBitmap !== originalBitmap) croppedBitmap.recycle()

                    results.add(mapOf(
                        "success" to true,
                        "outputPath" to outputPath,
                        "index" to i,
                        "size" to mutableMapOf("width" to width, "height" to height)
                    ))

                } catch (e: Exception) {
                    Log.e(TAG, "❌ 裁剪区域 $i 失败", e)
                    results.add(mapOf(
                        "success" to false,
                        "error" to (e.message ?: "未知错误"),
                        "index" to i
                    ))
                }
            }

            // The source bitmap is shared by every region, so it is freed only after the loop.
            originalBitmap.recycle()

            val totalTime = System.currentTimeMillis() - startTime
            // Counts only entries whose success is exactly true; totalCount below includes the
            // failed ones.
            val successCount = results.count { it["success"] == true }

            console.log(TAG, "✅ 批量裁剪完成: $successCount/${regions.length()}, 耗时: ${totalTime}ms")

            buildSuccess("批量裁剪完成", mapOf(
                "results" to results,
                "totalCount" to regions.length(),
                "successCount" to successCount,
                "outputDir" to outputDir,
                "totalTime" to totalTime
            ))

        } catch (e: Exception) {
            Log.e(TAG, "❌ 批量裁剪失败", e)
            buildError("批量裁剪失败: ${e.message}")
        }
    }

    /**
     * 加载Bitmap
     */
    private fun loadBitmap(context: Context, imagePath: String): Bitmap? {
        // Returns null for a missing file, and BitmapFactory.decodeFile also returns null for an
        // undecodable one, so callers report both as "无法加载图片".
        return try {
            val file = File(imagePath)
            if (!file.exists()) {
                Log.e(TAG, "图片文件不存在: $imagePath")
                return null
            }

            BitmapFactory.decodeFile(imagePath)
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $imagePath", e)
            null
        }
    }

    /**
     * 构建成功响应
     */
    private fun buildSuccess(message: String, data: Map<String, Any?>): String {
        // Map values become JSONObjects and List values become JSONArrays with Map items
        // converted; on Android the JSONObject(Map) constructor wraps nested maps too, so each
        // result's size map comes out as an object.
        val result = JSONObject().apply {
            put("success", true)
            put("message", message)
            put("data", JSONObject().apply {
                data.forEach { (key, value) ->
                    when (value) {
                        is Map<*, *> -> put(key, JSONObject(value))
                        is List<*> -> {
                            val array = JSONArray()
                            value.forEach { item ->
                                if (item is Map<*, *>) {
                                    array.put(JSONObject(item))
                                } else {
                                    // Non-map list items such as strings or numbers are stored as
                                    // they are.
                                    array.put(item)
                                }
                            }
                            put(key, array)
                        }
                        else -> put(key, value)
                    }
                }
            })
        }
        return result.toString()
    }

    /**
     * 构建错误响应
     */
    private fun buildError(message: String): String {
        // Errors carry the text under "error" rather than "message" and have no data object, so
        // callers must check success before reading either field.
        val result = JSONObject().apply {
            put("success", false)
            put("error", message)
        }
        return result.toString()
    }
}
