/*
 * Runs a document layout detection model through MNN on Android bitmaps and turns its flat output
 * into labeled boxes. A Builder or the companion factories load the model from a plain or
 * encrypted source into one MNNModule, which the instance holds until close. analyze stretches the
 * bitmap to 800x800, normalizes it into planar float channels and feeds three named inputs. It
 * then reads seven-float rows from the first output and drops rows under the score threshold. When
 * polygons are requested and a second output of 200x200 masks per box is present, each box's mask
 * slice becomes a polygon, and results come back sorted by score with per-stage timings.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.taobao.android.mnn.MNNForwardType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PP-DocLayoutV3 MNN 推理 Kotlin 包装类
 * 用于文档版面分析，检测 25 类文档元素
 */
class PPDocLayoutV3MNN private constructor(
    private val module: MNNModule,
    private val config: Config
) : AutoCloseable {

    // 25 类标签
    companion object {
        private const val TAG = "PPDocLayoutV3MNN"
        /**
         * Side length the bitmap is stretched to; im_shape and both scale ratios are built from
         * it.
         */
        private const val INPUT_SIZE = 800
        /**
         * Each detection's mask is a MASK_SIZE by MASK_SIZE square, so box i's mask starts at i *
         * 40000 floats.
         */
        private const val MASK_SIZE = 200
        /**
         * Floats per detection row, read in this order: class id, score, x1, y1, x2, y2, reading
         * order.
         */
        private const val STRIDE = 7

        /**
         * Indexed by the class id read from each row; ids outside 0..24 become "unknown" in
         * analyze.
         */
        private val LABELS = arrayOf(
            "abstract",           // 0: 摘要
            "algorithm",          // 1: 算法
            "aside_text",         // 2: 旁注文本
            "chart",              // 3: 图表
            "content",            // 4: 内容
            "display_formula",    // 5: 行间公式
            "doc_title",          // 6: 文档标题
            "figure_title",       // 7: 图片标题
            "footer",             // 8: 页脚
            "footer_image",       // 9: 页脚图像
            "footnote",           // 10: 脚注
            "formula_number",     // 11: 公式编号
            "header",             // 12: 页眉
            "header_image",       // 13: 页眉图像
            "image",              // 14: 图片
            "inline_formula",     // 15: 行内公式
            "number",             // 16: 页码
            "paragraph_title",    // 17: 段落标题
            "reference",          // 18: 参考文献
            "reference_content",  // 19: 参考文献内容
            "seal",               // 20: 印章
            "table",              // 21: 表格
            "text",               // 22: 正文文本
            "vertical_text",      // 23: 竖排文本
            "vision_footnote"     // 24: 视觉脚注
        )

        /** 输入名列表 */
        private val INPUT_NAMES = listOf("im_shape", "image", "scale_factor")

        /** 默认输出名列表：单输出模式（仅 BBox） */
        private val OUTPUT_NAMES = listOf("fetch_name_0")

        /** 带多边形的输出名列表 */
        private val OUTPUT_NAMES_POLY = listOf("fetch_name_0", "fetch_name_2")

        /**
         * 根据 Config 选择输出名列表
         */
        private fun outputNamesFor(config: Config): List<String> {
            // Polygon mode requests a second output, which analyze treats as per-box masks.
            return if (config.returnPolygon) OUTPUT_NAMES_POLY else OUTPUT_NAMES
        }

        @JvmStatic
        fun create(context: Context, modelName: String = "doclayout_wq8.mnn"): PPDocLayoutV3MNN {
            // Goes through Builder, so modelName is treated as an asset name, copied to the cache
            // directory, and the verify step in build runs.
            return Builder(context).setModelPath(modelName).build()
        }

        @JvmStatic
        fun create(context: Context, modelName: String, config: Config): PPDocLayoutV3MNN {
            return Builder(context).setModelPath(modelName).setConfig(config).build()
        }

        /**
         * Loads straight from a filesystem path without Builder, so MNNSecureLoader.verify is not
         * called on this route.
         */
        @JvmStatic
        fun createFromFile(modelPath: String, config: Config = Config()): PPDocLayoutV3MNN {
            Log.d(TAG, "Loading MNN model: $modelPath")
            val module = MNNModule.fromFile(
                modelPath, INPUT_NAMES, outputNamesFor(config),
                config.forwardType.type, config.numThread,
                config.precision, config.memory, 0
            )
            Log.d(TAG, "MNN model loaded")
            return PPDocLayoutV3MNN(
                module,
                config
            )
        }
    }

    /**
     * A Config passed to Builder.setConfig replaces the builder's own forwardType, numThread and
     * threshold; scoreThreshold here is not range-checked, unlike Builder.setScoreThreshold.
     */
    data class Config(
        val forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU,
        val numThread: Int = 4,
        val scoreThreshold: Float = 0.5f,
        val precision: Int = 2,   // MNN_PRECISION_LOW
        val memory: Int = 2,      // MNN_MEMORY_LOW
        val returnPolygon: Boolean = false
    )

    /**
     * box holds the row's coordinates exactly as the model emitted them; readOrder is kept as
     * reported even though the returned list is sorted by score.
     */
    data class Detection(
        val classId: Int,
        val label: String,
        val score: Float,
        val box: RectF,
        val readOrder: Int,
        val polygon: List<PointF>? = null
    )

    /**
     * inferenceTimeMs covers only the forward call; row parsing and polygon extraction show up
     * only in totalTimeMs.
     */
    data class DetectionResults(
        val detections: List<Detection>,
        val preprocessTimeMs: Long,
        val inferenceTimeMs: Long,
        val totalTimeMs: Long
    )

    fun detect(bitmap: Bitmap): List<Detection> {
        return analyze(bitmap).detections
    }

    fun analyze(bitmap: Bitmap): DetectionResults {
        val t0 = System.currentTimeMillis()
        val origW = bitmap.width
        val origH = bitmap.height

        // The ratios are 800 divided by the original size, e.g. a 1600x1200 page gives ratioW 0.5
        // and ratioH about 0.667.
        val (inputData, ratioW, ratioH) = preprocess(bitmap)
        val t1 = System.currentTimeMillis()

        val imShape = floatArrayOf(INPUT_SIZE.toFloat(), INPUT_SIZE.toFloat())
        // scale_factor is passed height ratio first, then width, and im_shape holds the fixed
        // resized size rather than the original size.
        val inputs = mapOf(
            "im_shape" to Pair(imShape, intArrayOf(1, 2)),
            "image" to Pair(inputData, intArrayOf(1, 3, INPUT_SIZE, INPUT_SIZE)),
            "scale_factor" to Pair(floatArrayOf(ratioH, ratioW), intArrayOf(1, 2))
        )

        // 单次推理获取所有输出
        val detOutput: FloatArray
        val detShape: IntArray
        val maskData: FloatArray?
        if (config.returnPolygon) {
            // Index 0 is read as the box rows and index 1 as the masks; when only one output comes
            // back, masks are simply left off.
            val outputs = module.forwardMulti(inputs)
            detOutput = outputs[0].first
            detShape = outputs[0].second
            if (outputs.size >= 2) {
                val maskShape = outputs[1].second
                // 验证 mask 可用（形状 [N, 200, 200]）
                maskData = if (maskShape.size == 3 && maskShape[1] == MASK_SIZE && maskShape[2] == MASK_SIZE) {
                    outputs[1].first
                } else {
                    // A mask shape other than [N, 200, 200] only disables polygons for this call;
                    // detections are still returned.
                    Log.w(TAG, "Unexpected mask shape: ${maskShape.joinToString()}")
                    null
                }
            } else {
                maskData = null
            }
        } else {
            // Single-output mode never yields masks, so polygon stays null for every detection.
            val result = module.forward(inputs)
            detOutput = result.first
            detShape = result.second
            maskData = null
        }

        val t2 = System.currentTimeMillis()

        val detections = mutableListOf<Detection>()
        // Row count comes from the first shape dimension; with an empty shape it falls back to the
        // float count, e.g. 70 floats give 10 rows.
        val numBoxes = if (detShape.isNotEmpty()) detShape[0] else detOutput.size / STRIDE
        val maskArea = MASK_SIZE * MASK_SIZE

        for (i in 0 until numBoxes) {
            val offset = i * STRIDE
            // Stops once the row's last field (offset + 6) lies past the array, so a shape
            // claiming more rows than the data holds cannot index out of range.
            if (offset + 6 >= detOutput.size) break

            val classId = detOutput[offset].toInt()
            val score = detOutput[offset + 1]
            // Skipped rows still advance i, which keeps the mask offset below aligned with the row
            // index.
            if (score < config.scoreThreshold) continue

            val x1 = detOutput[offset + 2]
            val y1 = detOutput[offset + 3]
            val x2 = detOutput[offset + 4]
            val y2 = detOutput[offset + 5]
            val readOrder = detOutput[offset + 6].toInt()

            val label = LABELS.getOrElse(classId) { "unknown" }

            // 提取多边形轮廓
            val polygon = if (maskData != null) {
                // The mask slice uses the unfiltered row index, e.g. row 3 starts at 120000; a
                // slice that runs past the array gives a null polygon.
                val maskOffset = i * maskArea
                if (maskOffset + maskArea <= maskData.size) {
                    // Passes the whole mask array with a start offset instead of copying the slice
                    // out.
                    PolygonExtractor.maskToPolygon(
                        maskData, maskOffset, MASK_SIZE,
                        origW, origH
                    )
                } else null
            } else null

            detections.add(
                Detection(
                    classId = classId,
                    label = label,
                    score = score,
                    box = RectF(x1, y1, x2, y2),
                    readOrder = readOrder,
                    polygon = polygon
                )
            )
        }

        val t3 = System.currentTimeMillis()

        val preprocessTime = t1 - t0
        val totalTime = t3 - t0
        val inferenceTime = t2 - t1

        Log.d(
            TAG,
            "Detect: preprocess=${preprocessTime}ms, infer=${inferenceTime}ms, total=${totalTime}ms, detections=${detections.size}"
        )

        return DetectionResults(
            detections = detections.sortedByDescending { it.score },
            preprocessTimeMs = preprocessTime,
            inferenceTimeMs = inferenceTime,
            totalTimeMs = totalTime
        )
    }

    /**
     * Runs the same blocking analyze on the Default dispatcher so the calling coroutine's thread
     * is not tied up.
     */
    suspend fun analyzeAsync(bitmap: Bitmap): DetectionResults =
        withContext(Dispatchers.Default) { analyze(bitmap) }

    private fun preprocess(bitmap: Bitmap): Triple<FloatArray, Float, Float> {
        val origW = bitmap.width
        val origH = bitmap.height

        // Both sides are scaled to 800 independently, so the page aspect ratio is not kept; the
        // two ratios record the separate stretches.
        val resized = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        resized.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)

        // createScaledBitmap can hand back the input object when no scaling is needed; the
        // identity check keeps the caller's bitmap from being recycled.
        if (resized != bitmap) {
            resized.recycle()
        }

        val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
        val std = floatArrayOf(0.229f, 0.224f, 0.225f)
        val pixelCount = INPUT_SIZE * INPUT_SIZE
        val data = FloatArray(3 * pixelCount)

        // Writes planar RGB (all red values, then green, then blue) from ARGB ints, ignoring
        // alpha; e.g. a red of 255 becomes (1 - 0.485) / 0.229 ≈ 2.249 and 0 becomes about -2.118.
        for (i in 0 until pixelCount) {
            val pixel = pixels[i]
            val r = ((pixel shr 16) and 0xFF) / 255.0f
            val g = ((pixel shr 8) and 0xFF) / 255.0f
            val b = (pixel and 0xFF) / 255.0f
            data[i] = (r - mean[0]) / std[0]
            data[pixelCount + i] = (g - mean[1]) / std[1]
            data[2 * pixelCount + i] = (b - mean[2]) / std[2]
        }

        val ratioW = INPUT_SIZE.toFloat() / origW
        val ratioH = INPUT_SIZE.toFloat() / origH
        return Triple(data, ratioW, ratioH)
    }

    /**
     * Releases the module that the instance has held since construction.
     */
    override fun close() {
        module.close()
    }

    /**
     * 构建器类
     */
    class Builder(private val context: Context) {
        /**
         * Each source setter clears some of the other sources, and build uses the first non-null
         * one in the order encryptedModelFile, encryptedModelPath, modelFile, modelPath.
         */
        private var modelPath: String? = null
        private var encryptedModelPath: String? = null
        private var encryptedModelFile: java.io.File? = null
        private var modelFile: java.io.File? = null
        private var forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU
        private var numThread: Int = 4
        private var scoreThreshold: Float = 0.5f
        private var config: Config? = null

        /**
         * modelFile is not cleared, so a file set earlier still takes precedence over this path in
         * build.
         */
        fun setModelPath(path: String): Builder {
            modelPath = path
            encryptedModelPath = null
            encryptedModelFile = null
            return this
        }

        /**
         * 从加密 assets 路径加载模型
         */
        fun setEncryptedModelPath(path: String): Builder {
            encryptedModelPath = path
            encryptedModelFile = null
            modelPath = null
            return this
        }

        /**
         * 从加密文件路径加载模型
         */
        fun setEncryptedModelFile(file: java.io.File): Builder {
            encryptedModelFile = file
            encryptedModelPath = null
            modelPath = null
            modelFile = null
            return this
        }

        /**
         * 从任意文件路径加载模型
         */
        fun setModelFile(file: java.io.File): Builder {
            // encryptedModelPath and modelPath are left as they are; modelFile outranks modelPath
            // in build, but encryptedModelPath outranks modelFile.
            modelFile = file
            encryptedModelFile = null
            return this
        }

        /**
         * forwardType, numThread and scoreThreshold set through these methods are ignored whenever
         * setConfig has supplied a Config.
         */
        fun useCPU(numThread: Int = 4): Builder {
            forwardType = MNNForwardType.FORWARD_CPU
            this.numThread = numThread
            return this
        }

        fun useGPU(): Builder {
            forwardType = MNNForwardType.FORWARD_OPENCL
            return this
        }

        fun useVulkan(): Builder {
            forwardType = MNNForwardType.FORWARD_VULKAN
            return this
        }

        fun setScoreThreshold(threshold: Float): Builder {
            // Rejects values outside 0..1 with an IllegalArgumentException before storing
            // anything.
            require(threshold in 0f..1f) { "阈值必须在 0-1 之间" }
            this.scoreThreshold = threshold
            return this
        }

        fun setConfig(config: Config): Builder {
            this.config = config
            return this
        }

        fun build(): PPDocLayoutV3MNN {
            // 加载前验证安全环境
            MNNSecureLoader.verify(context)

            // An explicit Config wins outright; otherwise one is built from the builder fields,
            // with precision, memory and returnPolygon left at their defaults.
            val effectiveConfig =
                config ?: Config(
                    forwardType = forwardType,
                    numThread = numThread,
                    scoreThreshold = scoreThreshold
                )

            val ft = effectiveConfig.forwardType.type
            val nt = effectiveConfig.numThread
            val prec = effectiveConfig.precision
            val mem = effectiveConfig.memory
            val outputNames = outputNamesFor(effectiveConfig)

            val module = when {
                // 模式 1：从加密文件加载
                encryptedModelFile != null -> {
                    val file = encryptedModelFile!!
                    Log.d(TAG, "Loading encrypted model from file: ${file.absolutePath}")
                    // Encrypted sources are read into a byte array and loaded with fromBuffer
                    // rather than from a path.
                    val modelBytes = MNNEncryptedLoader.loadBytesFromFile(
                        context,
                        file.absolutePath
                    )
                    MNNModule.fromBuffer(
                        modelBytes, INPUT_NAMES, outputNames,
                        ft, nt, prec, mem, 0
                    )
                }

                // 模式 2：从加密 assets 加载
                encryptedModelPath != null -> {
                    val path = encryptedModelPath!!
                    Log.d(TAG, "Loading encrypted model from assets: $path")
                    val modelBytes = MNNEncryptedLoader.loadBytesFromAssets(context, path)
                    MNNModule.fromBuffer(
                        modelBytes, INPUT_NAMES, outputNames,
                        ft, nt, prec, mem, 0
                    )
                }

                // 模式 3：从任意文件路径加载
                modelFile != null -> {
                    val file = modelFile!!
                    MNNModule.fromFile(
                        file.absolutePath, INPUT_NAMES, outputNames,
                        ft, nt, prec, mem, 0
                    )
                }

                // 模式 4：从 assets 路径加载（复制到 cache 后加载）
                modelPath != null -> {
                    val path = modelPath!!
                    // The cache file name mirrors the asset path, and an existing file is reused
                    // as is without being compared to the asset.
                    val modelFile = java.io.File(context.cacheDir, path)
                    if (!modelFile.exists()) {
                        // Copying under a .tmp name and then renaming means an interrupted copy
                        // does not leave a partial file under the final name, which the exists
                        // check would otherwise accept on the next build.
                        val tmpFile = java.io.File(modelFile.path + ".tmp")
                        context.assets.open(path).use { input ->
                            java.io.FileOutputStream(tmpFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        tmpFile.renameTo(modelFile)
                        Log.d(TAG, "Model copied to: ${modelFile.absolutePath}")
                    }
                    MNNModule.fromFile(
                        modelFile.absolutePath, INPUT_NAMES, outputNames,
                        ft, nt, prec, mem, 0
                    )
                }

                else -> throw IllegalStateException(
                    "必须设置模型路径"
                )
            }
            return PPDocLayoutV3MNN(
                module,
                effectiveConfig
            )
        }
    }
}
