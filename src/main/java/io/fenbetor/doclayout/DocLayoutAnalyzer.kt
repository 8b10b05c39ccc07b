/*
 * Wraps a Detector and its ONNX Runtime session behind one analyzer that turns Android bitmaps,
 * image files or streams into DetectionResults. The nested Builder collects one model source plus
 * input size, score threshold, NMS and GPU settings. Its build method picks the source by a fixed
 * priority, loads it through ModelLoader into a Detector, and passes that detector with an
 * AnalyzerConfig to the private constructor. Every analysis call first checks the released flag,
 * then runs detection; the suspend variants switch to Dispatchers.Default for detection and
 * Dispatchers.IO for decoding. release or close closes the session once, and every later call then
 * fails.
 */
package io.fenbetor.doclayout

import core.AesDecryptor
import core.AnalyzerConfig
import core.Detector
import core.KeyHolder
import core.ModelAssetResolver
import core.ModelInfo
import core.ModelLoader
import core.SecureKeySource
import core.SecureModelReader
import core.SessionOptions
import core.TensorSpec

import ai.onnxruntime.TensorInfo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文档版面分析器 - Android 端统一入口
 *
 * 使用方式：
 * ```kotlin
 * val analyzer = DocLayoutAnalyzer.create(context, "models/model.onnx")
 * val results = analyzer.analyze(bitmap)
 * analyzer.release()
 * ```
 *
 * 异步处理：
 * ```kotlin
 * lifecycleScope.launch {
 *     val results = analyzer.analyzeAsync(bitmap)
 * }
 * ```
 *
 * 批量处理：
 * ```kotlin
 * val results = analyzer.analyzeBatch(listOf(bitmap1, bitmap2, bitmap3))
 * ```
 *
 * 使用配置预设：
 * ```kotlin
 * val analyzer = DocLayoutAnalyzer.Builder(context)
 *     .setModelPath("models/model.onnx")
 *     .useConfig(ConfigPreset.FAST)
 *     .build()
 * ```
 */
class DocLayoutAnalyzer private constructor(
    private val detector: Detector,
    val config: AnalyzerConfig
) : AutoCloseable {

    /** 配置预设 */
    enum class ConfigPreset {
        /** 极速模式 - 416x416 输入 */
        ULTRA_FAST,
        /** 快速模式 - 512x512 输入 */
        FAST,
        /** 标准模式 - 640x640 输入 */
        STANDARD,
        /** 高精度模式 - 800x800 输入 */
        HIGH_ACCURACY
    }

    /**
     * Both factories go through Builder, so they share its defaults and validation; without a
     * preset the analyzer uses 640x640 input and a 0.3 score threshold.
     */
    companion object {
        /**
         * 创建版面分析器
         *
         * @param context Android Context
         * @param modelPath 模型路径
         * @return DocLayoutAnalyzer 实例
         */
        @JvmStatic
        fun create(context: Context, modelPath: String): DocLayoutAnalyzer {
            return Builder(context)
                .setModelPath(modelPath)
                .build()
        }

        /**
         * 使用预设配置创建版面分析器
         *
         * @param context Android Context
         * @param modelPath 模型路径
         * @param preset 配置预设
         * @return DocLayoutAnalyzer 实例
         */
        @JvmStatic
        fun create(context: Context, modelPath: String, preset: ConfigPreset): DocLayoutAnalyzer {
            // useConfig runs after setModelPath and changes only input size and score threshold,
            // so NMS stays off and GPU stays disabled.
            return Builder(context)
                .setModelPath(modelPath)
                .useConfig(preset)
                .build()
        }
    }

    /**
     * Only release sets this, and nothing sets it back to false, so a released analyzer cannot be
     * reused and a new one must be built.
     */
    private var isReleased = false

    /**
     * 检查是否已释放
     */
    fun isReleased(): Boolean = isReleased

    /**
     * 检查分析器是否可用，不可用则抛出异常
     */
    private fun ensureNotReleased() {
        // check throws IllegalStateException, which is what every analysis method and getModelInfo
        // raise after release.
        check(!isReleased) { "分析器已释放，无法继续使用" }
    }

    /**
     * 分析图像（同步）
     *
     * @param bitmap 输入图像
     * @return 检测结果列表
     */
    fun analyze(bitmap: Bitmap): DetectionResults {
        ensureNotReleased()
        return detector.detect(bitmap)
    }

    /**
     * 分析图像（异步）
     *
     * 在后台线程执行检测。
     *
     * @param bitmap 输入图像
     * @return 检测结果列表
     */
    suspend fun analyzeAsync(bitmap: Bitmap): DetectionResults {
        ensureNotReleased()
        // Detection runs on the Default dispatcher, so a caller on the main thread can suspend
        // here; the released check happens before the switch.
        return withContext(Dispatchers.Default) {
            detector.detect(bitmap)
        }
    }

    /**
     * 批量分析图像
     *
     * @param bitmaps 输入图像列表
     * @return 检测结果列表
     */
    suspend fun analyzeBatch(bitmaps: List<Bitmap>): List<DetectionResults> {
        ensureNotReleased()
        return withContext(Dispatchers.Default) {
            // Images are detected one after another in list order, and the result list has the
            // same order and size as the input. An empty list returns an empty list, and an
            // exception from any image ends the whole batch.
            bitmaps.map { detector.detect(it) }
        }
    }

    /**
     * 从文件路径分析图像
     *
     * @param imagePath 图像文件路径
     * @return 检测结果列表
     */
    suspend fun analyzeFromFile(imagePath: String): DetectionResults {
        ensureNotReleased()

        // 加载图像
        val bitmap = withContext(Dispatchers.IO) {
            // decodeFile returns null when the file is missing or cannot be decoded; the elvis
            // turns that into an IllegalArgumentException naming the path.
            BitmapFactory.decodeFile(imagePath)
        } ?: throw IllegalArgumentException("无法解码图像文件: $imagePath")

        // This method creates the bitmap, so it owns it and recycles it in finally, whether
        // detection succeeds or throws.
        return try {
            withContext(Dispatchers.Default) {
                detector.detect(bitmap)
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * 从文件路径列表批量分析图像
     *
     * @param imagePaths 图像文件路径列表
     * @return 检测结果列表
     */
    suspend fun analyzeBatchFromFiles(imagePaths: List<String>): List<DetectionResults> {
        ensureNotReleased()
        return withContext(Dispatchers.Default) {
            // Each path goes through analyzeFromFile, which decodes on IO and recycles its own
            // bitmap, so files run one at a time and the batch holds one decoded bitmap at a time.
            // The first failing file aborts the rest.
            imagePaths.map { this@DocLayoutAnalyzer.analyzeFromFile(it) }
        }
    }

    /**
     * 从输入流分析图像
     *
     * @param inputStream 图像输入流
     * @return 检测结果列表
     */
    suspend fun analyzeFromStream(inputStream: java.io.InputStream): DetectionResults {
        ensureNotReleased()

        // 加载图像
        val bitmap = withContext(Dispatchers.IO) {
            // The stream is read but not closed here, so the caller keeps ownership of it. A null
            // decode becomes an IllegalArgumentException.
            BitmapFactory.decodeStream(inputStream)
        } ?: throw IllegalArgumentException("无法解码输入流中的图像")

        return try {
            withContext(Dispatchers.Default) {
                detector.detect(bitmap)
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * 获取模型信息
     */
    fun getModelInfo(): ModelInfo {
        ensureNotReleased()
        // Inputs and outputs are keyed by node name. Each node's info is cast with as, so a node
        // that is not a tensor makes this throw ClassCastException.
        val inputs = detector.session.inputInfo.mapValues { (_, node) ->
            val tensorInfo = node.info as TensorInfo
            TensorSpec(
                shape = tensorInfo.shape.toList(),
                dataType = tensorInfo.type.toString()
            )
        }
        val outputs = detector.session.outputInfo.mapValues { (_, node) ->
            val tensorInfo = node.info as TensorInfo
            TensorSpec(
                shape = tensorInfo.shape.toList(),
                dataType = tensorInfo.type.toString()
            )
        }
        // Returns the session options the detector was built with, so the reported sizes and
        // thresholds are the ones set on the Builder.
        return ModelInfo(inputs, outputs, detector.options)
    }

    /**
     * 释放资源（同步）
     */
    fun release() {
        // The flag makes release idempotent: a second release or close does not close the session
        // again.
        if (!isReleased) {
            detector.session.close()
            isReleased = true
        }
    }

    /**
     * 关闭并释放资源（AutoCloseable 接口）
     */
    override fun close() {
        release()
    }

    /**
     * 构建器模式
     */
    class Builder(private val context: Context) {
        /**
         * build uses only one model source; when several are set, the first non-null one in
         * build's when order wins.
         */
        private var modelPath: String? = null
        private var modelFile: File? = null
        private var modelStream: InputStream? = null
        private var modelBytes: ByteArray? = null
        private var encryptedModelPath: String? = null
        private var encryptionKey: ByteArray? = null
        private var fp16ModelPath: String? = null
        private var secureModelPath: String? = null
        /**
         * These defaults match the STANDARD preset: 640x640 input and a 0.3 score threshold.
         */
        private var inputWidth: Int = 640
        private var inputHeight: Int = 640
        private var scoreThreshold: Float = 0.3f
        /**
         * NMS is off until enableNMS is called, but nmsThreshold is still passed to the session
         * options and config while NMS is disabled.
         */
        private var nmsEnabled: Boolean = false
        private var nmsThreshold: Float = 0.5f
        private var gpuEnabled: Boolean = false

        /**
         * 从 assets 加载模型
         * @param path assets 相对路径，如 "models/model.onnx"
         */
        fun setModelPath(path: String): Builder {
            this.modelPath = path
            return this
        }

        /**
         * 从文件加载模型
         */
        fun setModelFile(file: File): Builder {
            this.modelFile = file
            return this
        }

        /**
         * 从输入流加载模型
         */
        fun setModelStream(stream: InputStream): Builder {
            this.modelStream = stream
            return this
        }

        /**
         * 从 ByteArray 加载模型
         */
        fun setModelBytes(bytes: ByteArray): Builder {
            this.modelBytes = bytes
            return this
        }

        /**
         * 加载加密模型
         * @param encryptedPath 加密模型路径（以 "/" 开头为绝对路径，否则为 assets 相对路径）
         * @param key 密钥
         */
        fun setEncryptedModel(encryptedPath: String, key: ByteArray): Builder {
            this.encryptedModelPath = encryptedPath
            this.encryptionKey = key
            return this
        }

        /**
         * 加载加密模型（hex 密钥）
         * @param encryptedPath 加密模型路径（以 "/" 开头为绝对路径，否则为 assets 相对路径）
         * @param hexKey hex 密钥
         */
        fun setEncryptedModel(encryptedPath: String, hexKey: String): Builder {
            this.encryptedModelPath = encryptedPath
            // Each pair of hex characters becomes one byte: "0aff" gives 0x0a and 0xff, which
            // toByte stores as -1. A character outside 0-9, a-f or A-F makes toInt throw
            // NumberFormatException.
            this.encryptionKey = hexKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            return this
        }

        /**
         * 加载 FP16 模型
         * @param path FP16 模型路径
         */
        fun setFp16ModelPath(path: String): Builder {
            this.fp16ModelPath = path
            return this
        }

        /**
         * 加载安全加密模型
         * @param path 模型路径
         */
        fun setSecureModelPath(path: String): Builder {
            this.secureModelPath = path
            return this
        }

        /**
         * 设置输入尺寸
         */
        fun setInputSize(width: Int, height: Int): Builder {
            // Zero or negative sizes throw IllegalArgumentException before any field changes, so a
            // failed call leaves the previous size in place.
            require(width > 0 && height > 0) { "输入尺寸必须大于0" }
            this.inputWidth = width
            this.inputHeight = height
            return this
        }

        /**
         * 设置置信度阈值
         */
        fun setScoreThreshold(threshold: Float): Builder {
            // Both ends of the range are inclusive, so 0 and 1 are accepted.
            require(threshold in 0f..1f) { "阈值必须在0-1之间" }
            this.scoreThreshold = threshold
            return this
        }

        /**
         * 启用 NMS
         */
        fun enableNMS(threshold: Float = 0.5f): Builder {
            // The threshold is stored as given, and calling enableNMS again replaces it.
            this.nmsEnabled = true
            this.nmsThreshold = threshold
            return this
        }

        /**
         * 启用 GPU 加速
         */
        fun enableGPU(): Builder {
            this.gpuEnabled = true
            return this
        }

        /**
         * 使用预设配置
         *
         * 快速设置常用的配置组合。
         *
         * @param preset 配置预设
         */
        fun useConfig(preset: ConfigPreset): Builder {
            // Each branch ends with setScoreThreshold, which returns this builder, so the when
            // yields the Builder. A preset overwrites any earlier setInputSize or
            // setScoreThreshold call, and a later call overwrites the preset. For example,
            // useConfig(FAST) followed by setInputSize(640, 640) gives 640x640 input with a 0.35
            // threshold.
            return when (preset) {
                ConfigPreset.ULTRA_FAST -> {
                    setInputSize(416, 416)
                    setScoreThreshold(0.4f)
                }
                ConfigPreset.FAST -> {
                    setInputSize(512, 512)
                    setScoreThreshold(0.35f)
                }
                ConfigPreset.STANDARD -> {
                    setInputSize(640, 640)
                    setScoreThreshold(0.3f)
                }
                ConfigPreset.HIGH_ACCURACY -> {
                    setInputSize(800, 800)
                    setScoreThreshold(0.25f)
                }
            }
        }

        /**
         * 构建分析器实例
         */
        fun build(): DocLayoutAnalyzer {
            // 构建会话选项
            val sessionOpts = SessionOptions(
                inputWidth = inputWidth,
                inputHeight = inputHeight,
                scoreThreshold = scoreThreshold,
                nmsThreshold = nmsThreshold,
                nmsEnabled = nmsEnabled,
                gpuEnabled = gpuEnabled
            )

            // 创建检测器
            val detector = when {
                // The priority is raw bytes, then secure path, FP16 path, encrypted path with key,
                // asset path, file and stream. For example, if both setModelPath and setModelBytes
                // are set, the bytes are loaded and the path is ignored.
                modelBytes != null -> {
                    ModelLoader.load(modelBytes!!, sessionOpts)
                }

                // 加载安全加密模型
                secureModelPath != null -> {
                    val keyHolder = SecureModelReader.getKeyBytes()
                    val keySource = SecureKeySource(SecureModelReader.getKeyParts(), SecureModelReader.getKeyBytes())
                    val reader = SecureModelReader(context, keySource)
                    // The reader reads secureModelPath with the key source built above, and the
                    // returned bytes are loaded from memory as with setModelBytes.
                    val modelBytes = reader.read(secureModelPath!!)
                    ModelLoader.load(modelBytes, sessionOpts)
                }

                // 加载 FP16 模型
                fp16ModelPath != null -> {
                    // ModelAssetResolver resolves the FP16 path, and the result goes to the
                    // path-based load instead of the byte-based one.
                    val path = ModelAssetResolver.resolve(context, fp16ModelPath!!)
                    ModelLoader.load(path, sessionOpts)
                }

                // 加载加密模型
                encryptedModelPath != null && encryptionKey != null -> {
                    KeyHolder(encryptionKey!!)
                    // 读取加密模型
                    val encryptedData = if (encryptedModelPath!!.startsWith("/")) {
                        // A leading slash means an absolute file path; anything else, such as
                        // "models/enc.bin", is opened from the app's assets.
                        File(encryptedModelPath!!).readBytes()
                    } else {
                        context.assets.open(encryptedModelPath!!).readBytes()
                    }
                    // 解密
                    val decryptedData = AesDecryptor.decrypt(encryptedData, encryptionKey!!)
                    // The decrypted model goes straight to ModelLoader as bytes, so this block
                    // writes no decrypted copy to disk.
                    ModelLoader.load(decryptedData, sessionOpts)
                }
                modelPath != null -> {
                    // The asset is first copied out to a File because this load takes a filesystem
                    // path.
                    val file = ModelLoader.extractAsset(context, modelPath!!)
                    ModelLoader.load(file.absolutePath, sessionOpts)
                }
                modelFile != null -> {
                    ModelLoader.load(modelFile!!.absolutePath, sessionOpts)
                }
                modelStream != null -> {
                    // The stream is copied into a temp file in the default temp directory so it
                    // can be loaded by path; deleteOnExit removes the file only when the JVM
                    // exits.
                    val tempFile = File.createTempFile("doclayout_model_", ".onnx")
                    tempFile.deleteOnExit()
                    // use closes only the temp file's output stream; modelStream itself stays open
                    // for the caller.
                    tempFile.outputStream().use { output ->
                        modelStream!!.copyTo(output)
                    }
                    ModelLoader.load(tempFile.absolutePath, sessionOpts)
                }
                else -> throw IllegalStateException("必须设置模型路径、文件或输入流")
            }

            // gpuEnabled goes only into the session options, not into this config, so the config
            // reports just size, threshold and NMS settings.
            val config = AnalyzerConfig(
                inputWidth = inputWidth,
                inputHeight = inputHeight,
                scoreThreshold = scoreThreshold,
                nmsEnabled = nmsEnabled,
                nmsThreshold = nmsThreshold
            )

            return DocLayoutAnalyzer(detector, config)
        }
    }
}
