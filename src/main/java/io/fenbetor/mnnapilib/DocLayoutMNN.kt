/*
 * Runs document layout detection with an MNN model on Android. A Builder picks one model source
 * and a Config, then wraps the loaded MNNModule in DocLayoutMNN; the sources are an encrypted
 * file, an encrypted asset, a plain file, or an asset copied into the cache directory. Each
 * analyze call stretches the bitmap to a 640x640 square and normalizes it into a planar float
 * tensor. It passes that tensor with a two-value scale factor to module.forward, then turns the
 * flat output rows into Detection objects, filtered by the score threshold and sorted by
 * descending score. Timings of the three stages are logged and returned, and close releases the
 * module.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.taobao.android.mnn.MNNForwardType
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MNN 文档版面分析模型
 * 支持 23 个类别的文档元素检测
 *
 * 使用示例：
 * ```kotlin
 * // 方式1：从 assets 加载
 * val docLayout = DocLayoutMNN.Builder(context)
 *     .setModelPath("inference_fp16.mnn")
 *     .useCPU(numThread = 4)
 *     .build()
 *
 * // 方式2：从文件加载
 * val docLayout = DocLayoutMNN.Builder(context)
 *     .setModelFile(File("/path/to/model.mnn"))
 *     .build()
 *
 * val detections = docLayout.detect(bitmap)
 * detections.forEach { det ->
 *     Log.d("Layout", "${det.label}: ${det.score}")
 * }
 * ```
 */
class DocLayoutMNN private constructor(
    private val module: MNNModule,
    private val config: Config
) : AutoCloseable {

    /**
     * Constants here are shared by the factory methods and by every Builder branch, so changing
     * them affects all loading paths.
     */
    companion object {
        private const val TAG = "DocLayoutMNN"
        /**
         * Side of the square model input; it fixes the resize target, the [1, 3, 640, 640] tensor
         * shape and both scale factors.
         */
        private const val INPUT_SIZE = 640

        // MNN 模型输入输出名称
        private val INPUT_NAMES = listOf("image", "scale_factor")
        /**
         * Input names must match the keys of the map built in analyze; forward is read as
         * returning a single tensor together with its shape.
         */
        private val OUTPUT_NAMES = listOf("fetch_name_0")

        // 文档版面类别（23 个类别）
        private val LABELS = arrayOf(
            "paragraph_title",  // 0: 段落标题
            "image",            // 1: 图像
            "text",             // 2: 文本
            "number",           // 3: 数字
            "abstract",         // 4: 摘要
            "content",          // 5: 内容
            "figure_title",     // 6: 图表标题
            "formula",          // 7: 公式
            "table",            // 8: 表格
            "table_title",      // 9: 表格标题
            "reference",        // 10: 参考文献
            "doc_title",        // 11: 文档标题
            "footnote",         // 12: 脚注
            "header",           // 13: 页眉
            "algorithm",        // 14: 算法
            "footer",           // 15: 页脚
            "seal",             // 16: 印章
            "chart_title",      // 17: 图表标题
            "chart",            // 18: 图表
            "formula_number",   // 19: 公式编号
            "header_image",     // 20: 页眉图像
            "footer_image",     // 21: 页脚图像
            "aside_text"        // 22: 侧边文本
        )

        /**
         * 创建实例（异常时抛出）
         * @param context Android Context
         * @param modelName assets 文件名，默认 "inference_fp16.mnn"
         */
        @JvmStatic
        @Throws(IOException::class)
        fun create(context: Context, modelName: String = "inference_fp16.mnn"): DocLayoutMNN {
            // Goes through Builder, so it also runs MNNSecureLoader.verify and the asset-to-cache
            // copy, with the default CPU, 4-thread, 0.3 threshold settings.
            return Builder(context).setModelPath(modelName).build()
        }

        /**
         * 创建实例（带配置，异常时抛出）
         */
        @JvmStatic
        @Throws(IOException::class)
        fun create(context: Context, modelName: String, config: Config): DocLayoutMNN {
            // The given Config replaces the Builder's backend, thread and threshold values as a
            // whole.
            return Builder(context)
                .setModelPath(modelName)
                .setConfig(config)
                .build()
        }

        /**
         * 从文件路径加载模型（工厂方法）
         */
        @JvmStatic
        fun createFromFile(
            modelPath: String,
            config: Config = Config()
        ): DocLayoutMNN {
            // Unlike create, this path never calls MNNSecureLoader.verify, needs no Context, and
            // loads the path as given without copying.
            Log.d(TAG, "Loading MNN model: $modelPath")
            // The lambda only forwards the names and Config fields that buildModule supplies on to
            // MNNModule.fromFile.
            val module = buildModule(config) { ins, outs, forward, thread, precision, memory, dim ->
                MNNModule.fromFile(modelPath, ins, outs, forward, thread, precision, memory, dim)
            }
            Log.d(TAG, "MNN model loaded")
            return DocLayoutMNN(module, config)
        }

        /**
         * 构建模块辅助方法
         */
        private inline fun buildModule(
            config: Config,
            creator: (List<String>, List<String>, Int, Int, Int, Int, Int) -> MNNModule
        ): MNNModule {
            // The trailing 0 is the same constant every Builder branch passes in this position.
            return creator(
                INPUT_NAMES,
                OUTPUT_NAMES,
                config.forwardType.type,
                config.numThread,
                config.precision,
                config.memory,
                0
            )
        }
    }

    /**
     * 检测结果
     */
    data class Detection(
        val classId: Int,
        val label: String,
        val score: Float,
        val box: RectF  // 左上角、右下角坐标
    )

    /**
     * 配置类
     */
    data class Config(
        val forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU,
        val numThread: Int = 4,
        val scoreThreshold: Float = 0.3f,
        val precision: Int = 2,
        val memory: Int = 2
    )

    /**
     * 构建器
     */
    class Builder(private val context: Context) {
        /**
         * Source precedence in build is encryptedModelFile, then encryptedModelPath, then
         * modelFile, then modelPath; the setters clear only some of the other fields.
         */
        private var modelPath: String? = null
        private var encryptedModelPath: String? = null
        private var encryptedModelFile: File? = null
        private var modelFile: File? = null
        private var forwardType: MNNForwardType = MNNForwardType.FORWARD_CPU
        /**
         * Changed only by useCPU; useGPU and useVulkan keep whatever thread count was set before.
         */
        private var numThread: Int = 4
        private var scoreThreshold: Float = 0.3f
        /**
         * When non-null this Config is used unchanged and the forwardType, numThread and
         * scoreThreshold fields above are ignored.
         */
        private var config: Config? = null

        /**
         * 设置 assets 模型文件路径
         */
        fun setModelPath(path: String): Builder {
            // modelFile is not cleared, so a file set earlier still wins over this asset name in
            // build.
            modelPath = path
            encryptedModelPath = null
            encryptedModelFile = null
            return this
        }

        /**
         * 设置加密 assets 模型文件路径
         */
        fun setEncryptedModelPath(path: String): Builder {
            // A modelFile set earlier stays but is ignored, because the encrypted asset branch is
            // checked first.
            encryptedModelPath = path
            encryptedModelFile = null
            modelPath = null
            return this
        }

        /**
         * 设置加密模型文件
         */
        fun setEncryptedModelFile(file: File): Builder {
            // Clears every other source, which matches its top precedence in build.
            encryptedModelFile = file
            encryptedModelPath = null
            modelPath = null
            modelFile = null
            return this
        }

        /**
         * 设置模型文件（直接文件路径，优先级高于 setModelPath）
         *
         * @param file 模型文件
         * @return Builder
         */
        fun setModelFile(file: File): Builder {
            // Only encryptedModelFile is cleared; an encrypted asset path set earlier still takes
            // precedence, while modelPath is just outranked.
            modelFile = file
            encryptedModelFile = null
            return this
        }

        /**
         * 使用 CPU 后端
         */
        fun useCPU(numThread: Int = 4): Builder {
            this.forwardType = MNNForwardType.FORWARD_CPU
            this.numThread = numThread
            return this
        }

        /**
         * 使用 OpenCL GPU 后端
         */
        fun useGPU(): Builder {
            // No thread count is set here, so the previous numThread value is carried into the
            // Config.
            this.forwardType = MNNForwardType.FORWARD_OPENCL
            return this
        }

        /**
         * 使用 Vulkan GPU 后端
         */
        fun useVulkan(): Builder {
            this.forwardType = MNNForwardType.FORWARD_VULKAN
            return this
        }

        /**
         * 设置得分阈值
         */
        fun setScoreThreshold(threshold: Float): Builder {
            // The range is inclusive; out-of-range values throw IllegalArgumentException here, but
            // a Config passed through setConfig is not checked.
            require(threshold in 0f..1f) { "阈值必须在 0-1 之间" }
            this.scoreThreshold = threshold
            return this
        }

        /**
         * 设置自定义配置
         */
        fun setConfig(config: Config): Builder {
            // Storing a Config makes build skip the individual backend, thread and threshold
            // settings.
            this.config = config
            return this
        }

        /**
         * 构建模型（异常时抛出）
         */
        @Throws(IOException::class)
        fun build(): DocLayoutMNN {
            // 安全验证
            MNNSecureLoader.verify(context)

            // Without a custom Config, precision and memory take the Config defaults of 2.
            val finalConfig = config ?: Config(
                forwardType = forwardType,
                numThread = numThread,
                scoreThreshold = scoreThreshold
            )

            // Branch order is the source precedence; the first non-null source wins and the rest
            // are ignored.
            val module = when {
                // 加密模型优先（从文件加载）
                encryptedModelFile != null -> {
                    // The mutable property is read again after the null check, hence the non-null
                    // assertion.
                    val modelFile = encryptedModelFile!!
                    Log.d(TAG, "Loading encrypted model from file: ${modelFile.absolutePath}")
                    // The decrypted bytes go straight to fromBuffer, so no plain model file is
                    // written.
                    val buffer = MNNEncryptedLoader.loadBytesFromFile(
                        context,
                        modelFile.absolutePath
                    )
                    // Inside run, forwardType, numThread, precision and memory resolve to
                    // finalConfig's properties, not the Builder fields of the same names.
                    finalConfig.run {
                        MNNModule.fromBuffer(
                            buffer,
                            INPUT_NAMES,
                            OUTPUT_NAMES,
                            forwardType.type,
                            numThread,
                            precision,
                            memory,
                            0
                        )
                    }
                }
                encryptedModelPath != null -> {
                    val modelName = encryptedModelPath!!
                    Log.d(TAG, "Loading encrypted model from assets: $modelName")
                    // Same as the file branch except the encrypted bytes are read from assets.
                    val buffer = MNNEncryptedLoader.loadBytesFromAssets(context, modelName)
                    finalConfig.run {
                        MNNModule.fromBuffer(
                            buffer,
                            INPUT_NAMES,
                            OUTPUT_NAMES,
                            forwardType.type,
                            numThread,
                            precision,
                            memory,
                            0
                        )
                    }
                }
                // A plain file is loaded by its absolute path with no copying.
                modelFile != null -> {
                    val file = modelFile!!
                    finalConfig.run {
                        MNNModule.fromFile(
                            file.absolutePath,
                            INPUT_NAMES,
                            OUTPUT_NAMES,
                            forwardType.type,
                            numThread,
                            precision,
                            memory,
                            0
                        )
                    }
                }
                else -> {
                    // 从 assets 加载
                    val modelName = modelPath ?: throw IllegalStateException("必须设置模型路径")

                    // 复制 assets 文件到缓存目录
                    val cacheDir = context.cacheDir
                    // The cache file is named after the asset, and an existing one is reused
                    // without comparing contents, so a changed asset with the same name keeps the
                    // old copy.
                    val cacheFile = File(cacheDir, modelName)
                    if (!cacheFile.exists()) {
                        // Copying into a .tmp file first means an interrupted copy never leaves a
                        // partial file under the name that the exists check accepts.
                        val tmpFile = File(cacheFile.path + ".tmp")
                        context.assets.open(modelName).use { input ->
                            tmpFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Renamed only after both streams are closed by use.
                        tmpFile.renameTo(cacheFile)
                        Log.d(TAG, "Model copied to: ${cacheFile.absolutePath}")
                    }

                    finalConfig.run {
                        MNNModule.fromFile(
                            cacheFile.absolutePath,
                            INPUT_NAMES,
                            OUTPUT_NAMES,
                            forwardType.type,
                            numThread,
                            precision,
                            memory,
                            0
                        )
                    }
                }
            }

            // The instance keeps finalConfig so parseOutput reads the chosen scoreThreshold.
            return DocLayoutMNN(module, finalConfig)
        }
    }

    /**
     * 检测结果集合（包含性能统计）
     */
    data class DetectionResults(
        val detections: List<Detection>,
        val preprocessTimeMs: Long,
        val inferenceTimeMs: Long,
        val totalTimeMs: Long
    )

    /**
     * 执行检测（同步）
     */
    fun detect(bitmap: Bitmap): List<Detection> {
        /**
         * Same work as analyze; only the timing values are dropped.
         */
        return analyze(bitmap).detections
    }

    /**
     * 分析图像并返回详细结果（包含性能统计）
     */
    fun analyze(bitmap: Bitmap): DetectionResults {
        // Wall-clock milliseconds, used to split the time into preprocess, inference and total.
        val startTime = System.currentTimeMillis()

        // 预处理
        val (inputTensor, scaleX, scaleY) = preprocess(bitmap)
        val preprocessTime = System.currentTimeMillis()

        // 推理
        val inputTensors = mapOf(
            "image" to (inputTensor to intArrayOf(1, 3, INPUT_SIZE, INPUT_SIZE)),
            "scale_factor" to (floatArrayOf(scaleY, scaleX) to intArrayOf(1, 2))  // 注意顺序：height scale, width scale
        )

        // forward gets each input name mapped to its data and shape; scale_factor is ordered
        // height scale, then width scale.
        val (outputTensor, outputShape) = module.forward(inputTensors)
        val inferenceTime = System.currentTimeMillis()

        // 后处理
        val detections = parseOutput(outputTensor, outputShape)
        // Sorting happens after this mark, so it is not counted in totalTimeMs.
        val totalTime = System.currentTimeMillis()

        // 记录性能日志
        val preprocessMs = preprocessTime - startTime
        val inferenceMs = inferenceTime - preprocessTime
        val totalMs = totalTime - startTime
        // Logged on every call, including calls with zero detections.
        Log.d(TAG, "Detect: preprocess=${preprocessMs}ms, infer=${inferenceMs}ms, " +
                "total=${totalMs}ms, detections=${detections.size}")

        // Sorted by score, highest first; sortedByDescending is stable, so equal scores keep their
        // output order.
        return DetectionResults(
            detections = detections.sortedByDescending { it.score },
            preprocessTimeMs = preprocessMs,
            inferenceTimeMs = inferenceMs,
            totalTimeMs = totalMs
        )
    }

    /**
     * 执行检测（异步）
     */
    suspend fun analyzeAsync(bitmap: Bitmap): DetectionResults = withContext(Dispatchers.Default) {
        // Runs the same synchronous analyze on Dispatchers.Default, so the caller suspends instead
        // of blocking its thread.
        analyze(bitmap)
    }

    /**
     * 预处理：图像转 tensor
     */
    private fun preprocess(bitmap: Bitmap): Triple<FloatArray, Float, Float> {
        // Original size is read before resizing, because only it gives the scale factors.
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // 缩放到 INPUT_SIZE x INPUT_SIZE
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            INPUT_SIZE,
            INPUT_SIZE,
            true
        )

        // 获取像素数据
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        // Pixels are ARGB ints in row-major order with a stride of 640; alpha is ignored later.
        scaledBitmap.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        // Only a new bitmap is recycled, so the caller's bitmap is never recycled here, even when
        // createScaledBitmap returns the same object.
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }

        // ImageNet 归一化参数
        val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
        // Each channel becomes (value/255 - mean)/std, using the ImageNet mean and std values
        // above.
        val std = floatArrayOf(0.229f, 0.224f, 0.225f)

        // 转换为 CHW 格式 [1, 3, 640, 640]，RGB 归一化
        val inputSize = INPUT_SIZE * INPUT_SIZE
        // Planar layout: all R values first, then all G, then all B, each plane inputSize floats
        // long.
        val data = FloatArray(3 * inputSize)
        for (i in 0 until inputSize) {
            val pixel = pixels[i]
            // Example: pixel 0xFF804020 gives r = 128/255 ≈ 0.502 and a normalized R of (0.502 -
            // 0.485)/0.229 ≈ 0.074.
            val r = ((pixel shr 16) and 0xFF) / 255.0f
            val g = ((pixel shr 8) and 0xFF) / 255.0f
            val b = (pixel and 0xFF) / 255.0f
            // CHW 格式: [R, R, ..., R, G, G, ..., G, B, B, ..., B]
            data[i] = (r - mean[0]) / std[0]
            // Offsets inputSize and 2*inputSize place G and B in the second and third planes at
            // the same pixel index.
            data[i + inputSize] = (g - mean[1]) / std[1]
            data[i + 2 * inputSize] = (b - mean[2]) / std[2]
        }

        // 计算缩放因子（用于恢复原图坐标）
        val scaleX = INPUT_SIZE.toFloat() / originalWidth
        // The resize stretches each axis separately; for 1280x960, scaleX = 0.5 and scaleY ≈
        // 0.667.
        val scaleY = INPUT_SIZE.toFloat() / originalHeight

        // Boxes are not rescaled anywhere in this class; their coordinates are whatever the model
        // returns given scale_factor.
        return Triple(data, scaleX, scaleY)
    }

    /**
     * 后处理：解析输出
     * 输出格式：每行 6 个值 [class_id, score, x1, y1, x2, y2]
     */
    private fun parseOutput(output: FloatArray, shape: IntArray): List<Detection> {
        val detections = mutableListOf<Detection>()

        // 根据形状确定检测框数量
        val numBoxes = if (shape.isNotEmpty()) shape[0] else output.size / 6

        // Row count comes from shape[0], or output.size/6 if the shape is empty; for example, an
        // empty shape with 30 floats gives 5 rows.
        for (i in 0 until numBoxes) {
            val idx = i * 6
            // Stops at the first incomplete row; with 30 floats, row 5 starts at index 30 and the
            // loop ends.
            if (idx + 5 >= output.size) break

            // The float class id is truncated toward zero by toInt.
            val classId = output[idx].toInt()
            val score = output[idx + 1]

            // Strict comparison: a score equal to the threshold is kept.
            if (score < config.scoreThreshold) continue

            val x1 = output[idx + 2]
            val y1 = output[idx + 3]
            val x2 = output[idx + 4]
            val y2 = output[idx + 5]

            // Ids outside 0..22 are labeled "unknown" but keep their numeric classId.
            val label = if (classId in LABELS.indices) LABELS[classId] else "unknown"

            // Coordinates are stored as x1, y1, x2, y2 without reordering or clamping.
            detections.add(Detection(
                classId = classId,
                label = label,
                score = score,
                box = RectF(x1, y1, x2, y2)
            ))
        }

        // Unsorted here; analyze sorts by score.
        return detections
    }

    override fun close() {
        // Releases the native module; the Builder's cached asset copy is left on disk.
        module.close()
    }
}
