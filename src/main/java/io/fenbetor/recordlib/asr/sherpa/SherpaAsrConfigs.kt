package io.fenbetor.recordlib.asr.sherpa

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

/**
 * Sherpa-ONNX ASR 模型配置构造工具。
 *
 * 每个工厂方法对应一个已知模型类型，返回已填好的 [OfflineRecognizerConfig]。
 * 文件名参数均为模型目录下的文件名（不含目录前缀）。
 *
 * 支持的模型类型：
 * - Whisper
 * - Moonshine v1
 * - Moonshine v2（.ort 格式）
 * - Paraformer
 * - SenseVoice
 * - NeMo CTC
 *
 * ## 使用示例
 *
 * ```kotlin
 * // Whisper tiny
 * val config = SherpaAsrConfigs.whisper(
 *     modelDir = "~/models/sherpa-onnx-whisper-tiny",
 *     filePrefix = "tiny",
 *     numThreads = 4
 * )
 *
 * // Moonshine v1
 * val config = SherpaAsrConfigs.moonshineV1(
 *     modelDir = "~/models/sherpa-onnx-moonshine-base-en-int8",
 *     numThreads = 4
 * )
 *
 * // Paraformer 中文
 * val config = SherpaAsrConfigs.paraformer(
 *     modelDir = "~/models/sherpa-onnx-paraformer-zh",
 *     modelName = "model.int8.onnx",
 *     tokensName = "tokens.txt",
 *     numThreads = 4
 * )
 *
 * // SenseVoice 多语言
 * val config = SherpaAsrConfigs.senseVoice(
 *     modelDir = "~/models/sherpa-onnx-sense-voice-zh-int8",
 *     modelName = "model.int8.onnx",
 *     tokensName = "tokens.txt",
 *     language = "auto",
 *     useItn = true,
 *     numThreads = 4
 * )
 * ```
 */
object SherpaAsrConfigs {

    /**
     * Whisper 离线模型配置。
     *
     * @param modelDir 模型目录路径
     * @param filePrefix 文件名前缀（如 "tiny"），对应 "{prefix}-encoder.int8.onnx"、
     *                   "{prefix}-decoder.int8.onnx"、"{prefix}-tokens.txt"
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun whisper(
        modelDir: String,
        filePrefix: String,
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            whisper = OfflineWhisperModelConfig(
                encoder = "$modelDir/$filePrefix-encoder.int8.onnx",
                decoder = "$modelDir/$filePrefix-decoder.int8.onnx",
            ),
            tokens = "$modelDir/$filePrefix-tokens.txt",
            numThreads = numThreads,
            provider = provider,
            modelType = "whisper",
        ),
    )

    /**
     * Moonshine v1 离线模型配置。
     *
     * 固定使用目录下的 "preprocess.onnx"、"encode.int8.onnx"、"uncached_decode.int8.onnx"、
     * "cached_decode.int8.onnx" 和 "tokens.txt"。
     *
     * @param modelDir 模型目录路径
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun moonshineV1(
        modelDir: String,
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            moonshine = OfflineMoonshineModelConfig(
                preprocessor = "$modelDir/preprocess.onnx",
                encoder = "$modelDir/encode.int8.onnx",
                uncachedDecoder = "$modelDir/uncached_decode.int8.onnx",
                cachedDecoder = "$modelDir/cached_decode.int8.onnx",
            ),
            tokens = "$modelDir/tokens.txt",
            numThreads = numThreads,
            provider = provider,
            // moonshine 不指定 modelType
        ),
    )

    /**
     * Moonshine v2 离线模型配置。
     *
     * 只需要 2 个模型文件：encoder + mergedDecoder（无 preprocessor、uncached/cached decoder）。
     *
     * @param modelDir 模型目录路径
     * @param encoderName encoder 文件名，默认 "encoder_model.ort"
     * @param mergedDecoderName decoder 文件名，默认 "decoder_model_merged.ort"
     * @param tokensName tokens 文件名，默认 "tokens.txt"
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun moonshineV2(
        modelDir: String,
        encoderName: String = "encoder_model.ort",
        mergedDecoderName: String = "decoder_model_merged.ort",
        tokensName: String = "tokens.txt",
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            moonshine = OfflineMoonshineModelConfig(
                encoder = "$modelDir/$encoderName",
                mergedDecoder = "$modelDir/$mergedDecoderName",
            ),
            tokens = "$modelDir/$tokensName",
            numThreads = numThreads,
            provider = provider,
            // moonshine 不指定 modelType
        ),
    )

    /**
     * Paraformer 非流式模型配置。
     *
     * @param modelDir 模型目录路径
     * @param modelName model 文件名，默认 "model.int8.onnx"
     * @param tokensName tokens 文件名，默认 "tokens.txt"
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun paraformer(
        modelDir: String,
        modelName: String = "model.int8.onnx",
        tokensName: String = "tokens.txt",
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            paraformer = OfflineParaformerModelConfig(
                model = "$modelDir/$modelName",
            ),
            tokens = "$modelDir/$tokensName",
            numThreads = numThreads,
            provider = provider,
            modelType = "paraformer",
        ),
    )

    /**
     * SenseVoice 离线模型配置。
     *
     * @param modelDir 模型目录路径
     * @param modelName model 文件名，默认 "model.int8.onnx"
     * @param tokensName tokens 文件名，默认 "tokens.txt"
     * @param language 识别语言，如 "auto" / "zh" / "en"
     * @param useItn 是否启用逆文本归一化
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun senseVoice(
        modelDir: String,
        modelName: String = "model.int8.onnx",
        tokensName: String = "tokens.txt",
        language: String = "auto",
        useItn: Boolean = true,
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            senseVoice = OfflineSenseVoiceModelConfig(
                model = "$modelDir/$modelName",
                language = language,
                useInverseTextNormalization = useItn,
            ),
            tokens = "$modelDir/$tokensName",
            numThreads = numThreads,
            provider = provider,
            // 不指定 modelType
        ),
    )

    /**
     * NeMo CTC 模型配置。
     *
     * @param modelDir 模型目录路径
     * @param modelName model 文件名，默认 "model.int8.onnx"
     * @param tokensName tokens 文件名，默认 "tokens.txt"
     * @param numThreads 推理线程数
     * @param provider "cpu" / "nnapi" / "gpu"
     */
    fun nemoCtc(
        modelDir: String,
        modelName: String = "model.int8.onnx",
        tokensName: String = "tokens.txt",
        numThreads: Int = 4,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = OfflineRecognizerConfig(
        featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
        modelConfig = OfflineModelConfig(
            nemo = OfflineNemoEncDecCtcModelConfig(
                model = "$modelDir/$modelName",
            ),
            tokens = "$modelDir/$tokensName",
            numThreads = numThreads,
            provider = provider,
            // 不指定 modelType
        ),
    )
}
