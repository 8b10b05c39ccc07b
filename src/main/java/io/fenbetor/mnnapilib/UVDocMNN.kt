/*
 * Corrects the geometry of a document photo by running a UVDoc model through MNN and resampling
 * the original bitmap with the model's output. The original pixels are turned into float RGB and
 * stretched to 488×712. They are then reordered to planar layout and passed to the `module`, which
 * returns a two-plane coordinate grid. That grid is upsampled to the original size and used to
 * bilinearly sample the full-resolution image, and the result becomes a new opaque bitmap.
 * Instances come from `create`, `createFromFile` or `Builder`, share one loaded module across
 * calls and must be closed when no longer needed.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.taobao.android.mnn.MNNForwardType
import java.io.File
import java.io.IOException
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * UVDoc 文档矫正 - MNN 版本
 */
class UVDocMNN private constructor(
    private val module: MNNModule,
    private val config: Config
) : AutoCloseable {

    companion object {
        private const val TAG = "UVDocMNN"

        /**
         * Every image is stretched to exactly 488 wide by 712 high, whatever its aspect ratio.
         */
        private const val INPUT_WIDTH = 488
        private const val INPUT_HEIGHT = 712

        /**
         * `processWithTiming` passes the literal key "input" to `forward`, so renaming the entry
         * here alone would break the input mapping.
         */
        private val INPUT_NAMES = listOf("input")
        private val OUTPUT_NAMES = listOf("output")

        /**
         * Goes through `Builder`, so `modelName` is an asset name that is copied into the cache
         * directory on first use.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun create(context: Context, modelName: String = "uvdoc.mnn"): UVDocMNN {
            return Builder(context).setModelPath(modelName).build()
        }

        /**
         * Loads straight from a filesystem path with the given `Config`, skipping the asset copy
         * and the `Builder` steps.
         */
        @JvmStatic
        fun createFromFile(modelPath: String, config: Config = Config()): UVDocMNN {
            Log.d(TAG, "Loading UVDoc model: $modelPath")
            val module = MNNModule.fromFile(
                modelPath = modelPath,
                inputNames = INPUT_NAMES,
                outputNames = OUTPUT_NAMES,
                forwardType = config.forwardType.type,
                numThread = config.numThread,
                precision = config.precision,
                memory = config.memory
            )
            Log.d(TAG, "UVDoc model loaded")
            return UVDocMNN(module, config)
        }
    }

    /**
     * `precision` and `memory` are passed unchanged to `MNNModule.fromFile`; `Builder` only ever
     * sets `forwardType` and `numThread`.
     */
    data class Config(
        val forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU,
        val numThread: Int = 4,
        val precision: Int = 2,
        val memory: Int = 2
    )

    /**
     * All times are wall-clock milliseconds from `System.currentTimeMillis`.
     */
    data class ProcessResult(
        val bitmap: Bitmap,
        val preprocessTimeMs: Long,
        val inferenceTimeMs: Long,
        val postprocessTimeMs: Long,
        val totalTimeMs: Long
    )

    fun process(bitmap: Bitmap): Bitmap {
        return processWithTiming(bitmap).bitmap
    }

    fun processWithTiming(bitmap: Bitmap): ProcessResult {
        val startTime = System.currentTimeMillis()

        val origW = bitmap.width
        val origH = bitmap.height

        // 提取原图 RGB [0,1]
        val originalImageRGB = extractRGBFloat(bitmap)

        // 预处理
        val resizedRGB = resizeRGB(originalImageRGB, origW, origH, INPUT_WIDTH, INPUT_HEIGHT)
        // Produces the planes in channel, height, width order, matching the shape [1, 3, 712, 488]
        // given to `forward`, where height comes before width.
        val chwFloats = hwcToNchw(resizedRGB, INPUT_WIDTH, INPUT_HEIGHT, 3)

        val preprocessEndTime = System.currentTimeMillis()

        // 推理
        val (gridRaw, gridShape) = module.forward(mapOf("input" to (chwFloats to intArrayOf(1, 3, INPUT_HEIGHT, INPUT_WIDTH))))
        val inferenceEndTime = System.currentTimeMillis()

        // 后处理
        val gridH = gridShape[2]
        val gridW = gridShape[3]

        // The warp is applied to the untouched original pixels at full resolution, not to the
        // 488×712 copy, so only the coarse grid has to be resized.
        val interpolatedGrid = interpolateGrid(gridRaw, gridH, gridW, origH, origW)

        val sampledRGB = gridSample(originalImageRGB, origW, origH, interpolatedGrid)

        val postprocessEndTime = System.currentTimeMillis()

        // Bitmap creation runs after `postprocessEndTime`, so its cost shows up only in the total
        // time.
        val resultBitmap = createBitmapFromRGB(sampledRGB, origW, origH)

        val endTime = System.currentTimeMillis()

        val preprocessTime = preprocessEndTime - startTime
        val inferenceTime = inferenceEndTime - preprocessEndTime
        val postprocessTime = postprocessEndTime - inferenceEndTime
        val totalTime = endTime - startTime

        Log.d(TAG, "UVDoc: preprocess=${preprocessTime}ms, infer=${inferenceTime}ms, postprocess=${postprocessTime}ms, total=${totalTime}ms")

        return ProcessResult(
            bitmap = resultBitmap,
            preprocessTimeMs = preprocessTime,
            inferenceTimeMs = inferenceTime,
            postprocessTimeMs = postprocessTime,
            totalTimeMs = totalTime
        )
    }

    /**
     * Runs the same blocking pipeline on the Default dispatcher and uses the same `module` as
     * direct calls.
     */
    suspend fun processAsync(bitmap: Bitmap): ProcessResult = withContext(Dispatchers.Default) {
        processWithTiming(bitmap)
    }

    override fun close() {
        // Releases the native module; no `process` call may follow.
        module.close()
    }

    // ========== 工具函数 ==========

    private fun extractRGBFloat(bitmap: Bitmap): FloatArray {
        // `getPixels` fills packed ARGB ints with a row stride of `w`; alpha is dropped and the
        // output is interleaved RGB. For example, 0xFF336699 becomes 0.2, 0.4, 0.6.
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val rgb = FloatArray(w * h * 3)
        for (i in pixels.indices) {
            val px = pixels[i]
            rgb[i * 3] = ((px shr 16) and 0xFF) / 255.0f
            rgb[i * 3 + 1] = ((px shr 8) and 0xFF) / 255.0f
            rgb[i * 3 + 2] = (px and 0xFF) / 255.0f
        }
        return rgb
    }

    private fun resizeRGB(src: FloatArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int): FloatArray {
        val dst = FloatArray(dstW * dstH * 3)
        // Corner-aligned bilinear resize: the first and last destination pixels land exactly on
        // the first and last source pixels. Going from 1000 to 488 wide gives a ratio of 999/487 ≈
        // 2.0513, so x=100 maps to 205.13, giving x0=205 and dx≈0.13. `dstW` and `dstH` must
        // exceed 1, or the ratio divides by zero.
        val xRatio = (srcW - 1).toFloat() / (dstW - 1)
        val yRatio = (srcH - 1).toFloat() / (dstH - 1)

        for (y in 0 until dstH) {
            for (x in 0 until dstW) {
                val srcXf = x * xRatio
                val srcYf = y * yRatio

                val x0 = srcXf.toInt()
                val y0 = srcYf.toInt()
                // Only reached at the last row or column, where the weight on the clamped
                // neighbour is about zero.
                val x1 = minOf(x0 + 1, srcW - 1)
                val y1 = minOf(y0 + 1, srcH - 1)

                val dx = srcXf - x0
                val dy = srcYf - y0

                for (c in 0 until 3) {
                    val v00 = src[(y0 * srcW + x0) * 3 + c]
                    val v10 = src[(y0 * srcW + x1) * 3 + c]
                    val v01 = src[(y1 * srcW + x0) * 3 + c]
                    val v11 = src[(y1 * srcW + x1) * 3 + c]
                    dst[(y * dstW + x) * 3 + c] = (v00 * (1 - dx) + v10 * dx) * (1 - dy) +
                            (v01 * (1 - dx) + v11 * dx) * dy
                }
            }
        }
        return dst
    }

    private fun hwcToNchw(hwc: FloatArray, width: Int, height: Int, channels: Int): FloatArray {
        val nchw = FloatArray(channels * height * width)
        for (h in 0 until height) {
            for (w in 0 until width) {
                for (c in 0 until channels) {
                    // With height 712 and width 488, channel 1 of pixel (0,0) lands at 1×712×488 =
                    // 347456.
                    nchw[c * height * width + h * width + w] = hwc[(h * width + w) * channels + c]
                }
            }
        }
        return nchw
    }

    private fun interpolateGrid(grid: FloatArray, srcH: Int, srcW: Int, dstH: Int, dstW: Int): FloatArray {
        val dst = FloatArray(2 * dstH * dstW)
        // This is the same corner-aligned bilinear scheme as `resizeRGB`, applied separately to
        // the x plane and the y plane. Scaling 45 rows to 712 gives a ratio of 44/711 ≈ 0.0619, so
        // row 711 maps exactly to row 44. Here v01 is the right neighbour and v10 the lower one.
        val yRatio = (srcH - 1).toFloat() / (dstH - 1)
        val xRatio = (srcW - 1).toFloat() / (dstW - 1)

        for (c in 0 until 2) {
            val srcOffset = c * srcH * srcW
            val dstOffset = c * dstH * dstW

            for (y in 0 until dstH) {
                for (x in 0 until dstW) {
                    val srcYf = y * yRatio
                    val srcXf = x * xRatio

                    val y0 = srcYf.toInt()
                    val x0 = srcXf.toInt()
                    val y1 = minOf(y0 + 1, srcH - 1)
                    val x1 = minOf(x0 + 1, srcW - 1)

                    val dy = srcYf - y0
                    val dx = srcXf - x0

                    val v00 = grid[srcOffset + y0 * srcW + x0]
                    val v01 = grid[srcOffset + y0 * srcW + x1]
                    val v10 = grid[srcOffset + y1 * srcW + x0]
                    val v11 = grid[srcOffset + y1 * srcW + x1]

                    val interpolated = (v00 * (1 - dx) + v01 * dx) * (1 - dy) +
                            (v10 * (1 - dx) + v11 * dx) * dy

                    dst[dstOffset + y * dstW + x] = interpolated
                }
            }
        }
        return dst
    }

    private fun gridSample(input: FloatArray, width: Int, height: Int, grid: FloatArray): FloatArray {
        val output = FloatArray(width * height * 3)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val idx = y * width + x
                val gx = grid[idx]
                val gy = grid[width * height + idx]

                // 将 [-1,1] 归一化坐标映射到像素坐标
                val srcXf = (gx + 1) * (width - 1) / 2.0f
                val srcYf = (gy + 1) * (height - 1) / 2.0f

                // `floor` rather than `toInt` keeps negative coordinates correct: -0.3 floors to
                // -1 with dx=0.7, while `toInt` would give 0 and dx=-0.3.
                val x0 = floor(srcXf).toInt()
                val y0 = floor(srcYf).toInt()
                val dx = srcXf - x0
                val dy = srcYf - y0

                // The clamped indices keep reads inside the image, so samples past the edge repeat
                // border pixels. The weights still come from the unclamped coordinates.
                val x0c = maxOf(0, minOf(x0, width - 1))
                val x1c = maxOf(0, minOf(x0 + 1, width - 1))
                val y0c = maxOf(0, minOf(y0, height - 1))
                val y1c = maxOf(0, minOf(y0 + 1, height - 1))

                for (c in 0 until 3) {
                    val v00 = input[(y0c * width + x0c) * 3 + c]
                    val v01 = input[(y0c * width + x1c) * 3 + c]
                    val v10 = input[(y1c * width + x0c) * 3 + c]
                    val v11 = input[(y1c * width + x1c) * 3 + c]
                    output[idx * 3 + c] = (v00 * (1 - dx) + v01 * dx) * (1 - dy) +
                            (v10 * (1 - dx) + v11 * dx) * dy
                }
            }
        }
        return output
    }

    private fun createBitmapFromRGB(rgb: FloatArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            // Values are clamped to [0, 1] and truncated, so 0.999 becomes 254, not 255. Alpha is
            // always set to fully opaque.
            val r = (rgb[i * 3].coerceIn(0f, 1f) * 255).toInt()
            val g = (rgb[i * 3 + 1].coerceIn(0f, 1f) * 255).toInt()
            val b = (rgb[i * 3 + 2].coerceIn(0f, 1f) * 255).toInt()
            pixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Collects the model source and backend settings; nothing is loaded until `build`.
     */
    class Builder(private val context: Context) {
        private var modelPath: String? = null
        private var modelFile: File? = null
        private var forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU
        private var numThread: Int = 4

        fun setModelPath(path: String): Builder {
            this.modelPath = path
            return this
        }

        fun setModelFile(file: File): Builder {
            this.modelFile = file
            return this
        }

        fun useCPU(numThread: Int = 4): Builder {
            this.forwardType = MNNForwardType.FORWARD_CPU
            this.numThread = numThread
            return this
        }

        fun useGPU(): Builder {
            // Leaves `numThread` at whatever was set before, 4 by default.
            this.forwardType = MNNForwardType.FORWARD_OPENCL
            return this
        }

        @Throws(IOException::class)
        fun build(): UVDocMNN {
            // Runs before any model loading, so if it throws, no module is created.
            MNNSecureLoader.verify(context)
            val config = Config(
                forwardType = forwardType,
                numThread = numThread
            )
            // `modelFile` wins whenever both it and `modelPath` are set.
            val module = when {
                modelFile != null -> MNNModule.fromFile(
                    modelPath = modelFile!!.absolutePath,
                    inputNames = INPUT_NAMES,
                    outputNames = OUTPUT_NAMES,
                    forwardType = config.forwardType.type,
                    numThread = config.numThread,
                    precision = config.precision,
                    memory = config.memory
                )
                modelPath != null -> {
                    // 首次使用时将 assets 中的模型复制到缓存目录
                    val cacheFile = File(context.cacheDir, modelPath!!)
                    // An existing cache file is reused without checking its contents. The copy
                    // goes to a .tmp file first and is only renamed at the end, so an interrupted
                    // copy never leaves a partial file under the final name.
                    if (!cacheFile.exists()) {
                        val tmpFile = File(cacheFile.path + ".tmp")
                        context.assets.open(modelPath!!).use { input ->
                            tmpFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        tmpFile.renameTo(cacheFile)
                    }
                    MNNModule.fromFile(
                        modelPath = cacheFile.absolutePath,
                        inputNames = INPUT_NAMES,
                        outputNames = OUTPUT_NAMES,
                        forwardType = config.forwardType.type,
                        numThread = config.numThread,
                        precision = config.precision,
                        memory = config.memory
                    )
                }
                else -> throw IllegalStateException("必须设置模型路径")
            }
            return UVDocMNN(module, config)
        }
    }
}
