/*
 * Exposes a set of image operations through a string-in, string-out JSON interface: each method
 * takes an options JSON string, calls the matching ImageAlgorithms function and hands a JSON
 * string to a callback. Most operations, init included, are queued on one background thread and
 * deliver their callback on the main thread. release, resetFrameProcessor and setMinAreaRatio
 * instead run at once on the caller's thread, and the first two also call back on that thread.
 * Because the queue runs tasks one at a time in submission order, an operation submitted after
 * init starts only once init has finished.
 */
package io.fenbetor.imagealgorithmshelper

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.fenbetor.ocrncnnlib.ImageAlgorithms
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/**
 * ImageAlgorithms 助手类
 * 以 JSON 格式返回结果
 */
object ImageAlgorithmsHelper {
    private const val TAG = "ImageAlgorithmsHelper"
    /**
     * A single worker thread serialises every queued operation, so two calls never reach
     * ImageAlgorithms in parallel from these queued methods; it is created once and never shut
     * down here.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so every queued method's callback runs on the UI thread no matter
     * which thread called it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 初始化算法引擎
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun init(callback: (String) -> Unit) {
        Log.d(TAG, "init called")
        // Queued rather than run inline, so the caller returns immediately and receives the result
        // later through the callback.
        executor.execute {
            val result = try {
                val startTime = System.currentTimeMillis()
                val success = ImageAlgorithms.init()
                // Covers only the ImageAlgorithms.init call, in milliseconds; for example, a start
                // of 1000 and an end of 1250 give an elapsed of 250.
                val elapsed = System.currentTimeMillis() - startTime
                JSONObject().apply {
                    put("success", success)
                    put("message", if (success) "算法引擎初始化成功" else "初始化失败")
                    put("elapsed", elapsed)
                }
            } catch (e: Exception) {
                // The exception path builds its JSON without an elapsed field, so readers of the
                // result should treat elapsed as optional.
                Log.e(TAG, "Init failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "初始化异常: ${e.message}")
                }
            }
            // Posted even on failure, so the callback runs exactly once per init call.
            mainHandler.post { callback(result.toString()) }
        }
    }

    /**
     * 释放算法引擎资源
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun release(callback: (String) -> Unit) {
        Log.d(TAG, "release called")
        // Not queued: this runs immediately on the caller's thread, ahead of any tasks still
        // waiting in the executor, and the callback fires synchronously before release returns.
        ImageAlgorithms.release()
        // success is always true here, because the result does not depend on anything
        // ImageAlgorithms.release returns.
        val result = JSONObject().apply {
            put("success", true)
            put("message", "算法引擎已释放")
        }
        callback(result.toString())
    }

    /**
     * 重置帧处理器状态
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun resetFrameProcessor(callback: (String) -> Unit) {
        Log.d(TAG, "resetFrameProcessor called")
        // Like release, this bypasses the queue, so a calcFrameDiff task already queued runs after
        // the reset.
        ImageAlgorithms.resetFrameProcessor()
        val result = JSONObject().apply {
            put("success", true)
            put("message", "帧处理器已重置")
        }
        callback(result.toString())
    }

    /**
     * 计算帧差异
     * @param optionsString JSON 字符串: {"imagePath": "..."}
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun calcFrameDiff(optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                // Malformed JSON throws here and is reported through the catch below with the 计算失败
                // message instead of crashing the worker.
                val options = JSONObject(optionsString)
                // optString falls back to an empty string when the key is absent, so a missing key
                // and an empty path are rejected the same way.
                val imagePath = options.optString("imagePath", "")

                if (imagePath.isEmpty()) {
                    JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                } else {
                    // ImageAlgorithms returns a JSON string of its own, and it is passed to the
                    // callback unchanged, so the success shape on this path is set there, not
                    // here.
                    ImageAlgorithms.calcFrameDiff(imagePath)
                }
            } catch (e: Exception) {
                Log.e(TAG, "calcFrameDiff failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "计算失败: ${e.message}")
                }.toString()
            }
            // Both the validation error and the native result reach the callback through this
            // single post.
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 计算图像模糊度
     * @param optionsString JSON 字符串: {"imagePath": "..."}
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun calcBlurScore(optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                // Same validation as calcFrameDiff: an empty or missing imagePath returns an error
                // without calling ImageAlgorithms.
                val imagePath = options.optString("imagePath", "")

                if (imagePath.isEmpty()) {
                    JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                } else {
                    ImageAlgorithms.calcBlurScore(imagePath)
                }
            } catch (e: Exception) {
                Log.e(TAG, "calcBlurScore failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "计算失败: ${e.message}")
                }.toString()
            }
            // The callback always runs on the main thread, whether the score was computed or an
            // error occurred.
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 检测纸张轮廓
     * @param optionsString JSON 字符串: {"imagePath": "..."}
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun detectPage(optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                val imagePath = options.optString("imagePath", "")

                if (imagePath.isEmpty()) {
                    JSONObject().apply {
                        put("success", false)
                        // Every failure path of detectPage also sets detected to false, so a
                        // caller that reads only detected sees a negative result on errors.
                        put("detected", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                } else {
                    ImageAlgorithms.detectPage(imagePath)
                }
            } catch (e: Exception) {
                Log.e(TAG, "detectPage failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("detected", false)
                    put("message", "检测失败: ${e.message}")
                }.toString()
            }
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 计算感知哈希值
     * @param optionsString JSON 字符串: {"imagePath": "..."}
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun computePHash(optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                // An empty path short-circuits here; otherwise the hash string returned by
                // ImageAlgorithms is forwarded as is.
                val imagePath = options.optString("imagePath", "")

                if (imagePath.isEmpty()) {
                    JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                } else {
                    ImageAlgorithms.computePHash(imagePath)
                }
            } catch (e: Exception) {
                Log.e(TAG, "computePHash failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "计算失败: ${e.message}")
                }.toString()
            }
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 比较两个哈希值
     * @param optionsString JSON 字符串: {"hash1": "...", "hash2": "...", "threshold": 10}
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun comparePHash(optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                val hash1 = options.optString("hash1", "")
                val hash2 = options.optString("hash2", "")
                // When the threshold key is absent it defaults to 10.
                val threshold = options.optInt("threshold", 10)

                // If either hash is missing or empty, the comparison is skipped entirely and an
                // error is returned.
                if (hash1.isEmpty() || hash2.isEmpty()) {
                    JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 hash1 或 hash2 参数")
                    }.toString()
                } else {
                    ImageAlgorithms.comparePHash(hash1, hash2, threshold)
                }
            } catch (e: Exception) {
                Log.e(TAG, "comparePHash failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "比较失败: ${e.message}")
                }.toString()
            }
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 透视矫正裁剪
     * @param context Android 上下文
     * @param optionsString JSON 字符串:
     *   {
     *     "imagePath": "/path/to/source.jpg",
     *     "quadPoints": [
     *       {"x": 120, "y": 50},
     *       {"x": 840, "y": 60},
     *       {"x": 850, "y": 1150},
     *       {"x": 110, "y": 1140}
     *     ]
     *   }
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun perspectiveCrop(context: Context, optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                val imagePath = options.optString("imagePath", "")
                // optJSONArray yields null when the key is absent or not an array, and the next
                // check treats that the same as a wrong count.
                val quadPointsArr = options.optJSONArray("quadPoints")

                if (imagePath.isEmpty()) {
                    val error = JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                    // Early exits must post their own callback, because return@execute skips the
                    // final post at the end of the task; without it, the caller would never hear
                    // back.
                    mainHandler.post { callback(error) }
                    return@execute
                }

                // Exactly four points are required; three or five points are both rejected.
                if (quadPointsArr == null || quadPointsArr.length() != 4) {
                    val error = JSONObject().apply {
                        put("success", false)
                        put("message", "quadPoints 必须是4个点的数组")
                    }.toString()
                    mainHandler.post { callback(error) }
                    return@execute
                }

                // 转换 quadPoints 为 FloatArray [x1, y1, x2, y2, x3, y3, x4, y4]
                val quadPoints = FloatArray(8)
                // Points are flattened in the given order: with the documented example, point 0
                // (120, 50) fills indices 0 and 1, and point 2 (850, 1150) fills indices 4 and 5.
                for (i in 0 until 4) {
                    val point = quadPointsArr.getJSONObject(i)
                    // getDouble throws if x or y is missing or not numeric, and the catch turns
                    // that into the 裁剪失败 error.
                    quadPoints[i * 2] = point.getDouble("x").toFloat()
                    quadPoints[i * 2 + 1] = point.getDouble("y").toFloat()
                }

                // 生成输出路径
                val cachedDir = context.cacheDir
                // The output goes into the app's cache directory as cropped_ followed by the
                // current time in milliseconds and .jpg.
                val outputPath = File(cachedDir, "cropped_${System.currentTimeMillis()}.jpg").absolutePath

                // The native call receives both the source and the output path, and its returned
                // string becomes the callback result.
                ImageAlgorithms.perspectiveCrop(imagePath, outputPath, quadPoints)
            } catch (e: Exception) {
                Log.e(TAG, "perspectiveCrop failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "裁剪失败: ${e.message}")
                }.toString()
            }
            mainHandler.post { callback(result) }
        }
    }

    /**
     * 设置最小区域比例
     */
    @JvmStatic
    fun setMinAreaRatio(ratio: Float) {
        // Runs synchronously with no callback; the value applies to whatever ImageAlgorithms call
        // comes next.
        ImageAlgorithms.setMinAreaRatio(ratio)
    }

    /**
     * 文字消除/修复 (Inpainting)
     * @param context Android 上下文
     * @param optionsString JSON 字符串:
     *   {
     *     "imagePath": "/path/to/image.jpg",
     *     "textBoxes": [
     *       [{"x": 100, "y": 50}, {"x": 200, "y": 50}, {"x": 200, "y": 80}, {"x": 100, "y": 80}],
     *       ...
     *     ]
     *   }
     * @param callback JSON 结果回调
     */
    @JvmStatic
    fun inpaintTextRegions(context: Context, optionsString: String, callback: (String) -> Unit) {
        executor.execute {
            val result = try {
                val options = JSONObject(optionsString)
                val imagePath = options.optString("imagePath", "")
                val textBoxesArr = options.optJSONArray("textBoxes")

                if (imagePath.isEmpty()) {
                    val error = JSONObject().apply {
                        put("success", false)
                        put("message", "缺少 imagePath 参数")
                    }.toString()
                    mainHandler.post { callback(error) }
                    return@execute
                }

                // A missing, non-array or empty textBoxes list is rejected before any parsing.
                if (textBoxesArr == null || textBoxesArr.length() == 0) {
                    val error = JSONObject().apply {
                        put("success", false)
                        put("message", "textBoxes 为空")
                    }.toString()
                    mainHandler.post { callback(error) }
                    return@execute
                }

                // 转换 textBoxes 为 Array<IntArray>
                val textBoxes = mutableListOf<IntArray>()
                // Each box becomes a flat int array of x, y pairs; toInt truncates toward zero, so
                // 100.7 becomes 100.
                for (i in 0 until textBoxesArr.length()) {
                    val boxArr = textBoxesArr.getJSONArray(i)
                    val polyPoints = mutableListOf<Int>()
                    for (j in 0 until boxArr.length()) {
                        val point = boxArr.getJSONObject(j)
                        polyPoints.add(point.getDouble("x").toInt())
                        polyPoints.add(point.getDouble("y").toInt())
                    }
                    // Boxes with fewer than three points are dropped silently: a four-point box
                    // gives 8 ints and is kept, while a two-point box gives 4 ints and is skipped.
                    if (polyPoints.size >= 6) {  // 至少需要 3 个顶点
                        textBoxes.add(polyPoints.toIntArray())
                    }
                }

                // This catches the case where every box was dropped above, so ImageAlgorithms is
                // never called with an empty array.
                if (textBoxes.isEmpty()) {
                    val error = JSONObject().apply {
                        put("success", false)
                        put("message", "没有有效的文字框")
                    }.toString()
                    mainHandler.post { callback(error) }
                    return@execute
                }

                // 生成输出路径
                val cachedDir = context.cacheDir
                // Unlike perspectiveCrop, the inpaint output is written as .png in the cache
                // directory, named with the current time in milliseconds.
                val outputPath = File(cachedDir, "inpaint_${System.currentTimeMillis()}.png").absolutePath

                // The list is copied into an Array<IntArray>, where each element may have a
                // different length depending on its vertex count.
                ImageAlgorithms.inpaintTextRegions(imagePath, outputPath, textBoxes.toTypedArray())
            } catch (e: Exception) {
                Log.e(TAG, "inpaintTextRegions failed: ${e.message}")
                JSONObject().apply {
                    put("success", false)
                    put("message", "Inpaint 失败: ${e.message}")
                }.toString()
            }
            // Reached only when no early exit ran, so each call produces exactly one callback.
            mainHandler.post { callback(result) }
        }
    }
}
