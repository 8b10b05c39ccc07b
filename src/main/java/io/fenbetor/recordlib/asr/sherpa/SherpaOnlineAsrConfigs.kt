/*
 * Builds sherpa-onnx streaming recognizer configurations for several model families, joining a
 * model directory with each file name by a slash. Every factory fixes the features at a 16000 Hz
 * sample rate with 80 dimensions, turns endpointing on and takes its endpoint rules from
 * defaultEndpointConfig, so changing that function changes every preset. setEndpointSilence
 * rebuilds the endpoint rules on an existing config in place and returns that same object for
 * chaining.
 */
package io.fenbetor.recordlib.asr.sherpa

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig

/**
 * 预置的在线流式 ASR 模型配置工厂。模型文件路径由 modelDir 与各文件名拼接而成。
 */
object SherpaOnlineAsrConfigs {

    /**
     * sherpa-onnx-streaming-zipformer-bilingual-zh-en
     *
     * 默认使用量化版 int8 编码/join。调用方可传入自定义文件名（例如 `epoch-99-avg-1.int8.onnx`）。
     */
    fun zipformerBilingualZhEn(
        modelDir: String,
        encoderName: String = "encoder-epoch-99-avg-1.int8.onnx",
        decoderName: String = "decoder-epoch-99-avg-1.onnx",
        joinerName: String = "joiner-epoch-99-avg-1.int8.onnx",
        tokensName: String = "tokens.txt",
        numThreads: Int = 2,
        provider: String = "cpu"
    ): OnlineRecognizerConfig {
        // Paths are joined as modelDir plus a slash plus the name, with no check here that the
        // files exist. For modelDir "/data/m" the encoder path becomes
        // "/data/m/encoder-epoch-99-avg-1.int8.onnx", and a modelDir that already ends in a slash
        // gives a double slash.
        return OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = "$modelDir/$encoderName",
                    decoder = "$modelDir/$decoderName",
                    joiner = "$modelDir/$joinerName"
                ),
                tokens = "$modelDir/$tokensName",
                numThreads = numThreads,
                provider = provider,
                modelType = "zipformer"
            ),
            endpointConfig = defaultEndpointConfig(),
            enableEndpoint = true
        )
    }

    /**
     * sherpa-onnx-streaming-paraformer-bilingual-zh-en
     */
    fun paraformerBilingualZhEn(
        modelDir: String,
        encoderName: String = "encoder.int8.onnx",
        decoderName: String = "decoder.int8.onnx",
        tokensName: String = "tokens.txt",
        numThreads: Int = 2,
        provider: String = "cpu"
    ): OnlineRecognizerConfig {
        // Paraformer takes only an encoder and a decoder, with no joiner. modelType "paraformer"
        // pairs with the paraformer block filled here, and no transducer block is passed.
        return OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                paraformer = OnlineParaformerModelConfig(
                    encoder = "$modelDir/$encoderName",
                    decoder = "$modelDir/$decoderName"
                ),
                tokens = "$modelDir/$tokensName",
                numThreads = numThreads,
                provider = provider,
                modelType = "paraformer"
            ),
            endpointConfig = defaultEndpointConfig(),
            enableEndpoint = true
        )
    }

    /**
     * 任意 streaming transducer 模型。文件名需自行提供。
     *
     * 例：
     *   zipformerTransducer(modelDir, "encoder-epoch-12-avg-5.int8.onnx",
     *                       "decoder-epoch-12-avg-5.int8.onnx",
     *                       "joiner-epoch-12-avg-5.int8.onnx")
     */
    fun zipformerTransducer(
        modelDir: String,
        encoderName: String,
        decoderName: String,
        joinerName: String,
        tokensName: String = "tokens.txt",
        modelType: String = "zipformer",
        numThreads: Int = 2,
        provider: String = "cpu"
    ): OnlineRecognizerConfig {
        // Same layout as zipformerBilingualZhEn, but the encoder, decoder and joiner names are
        // required and modelType comes from the caller, so another transducer variant can reuse
        // this builder.
        return OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(
                    encoder = "$modelDir/$encoderName",
                    decoder = "$modelDir/$decoderName",
                    joiner = "$modelDir/$joinerName"
                ),
                tokens = "$modelDir/$tokensName",
                numThreads = numThreads,
                provider = provider,
                modelType = modelType
            ),
            endpointConfig = defaultEndpointConfig(),
            enableEndpoint = true
        )
    }

    /**
     * sherpa-onnx-streaming-zipformer-ctc-...（CTC 解码）。
     *
     * 例：
     *   zipformer2Ctc(modelDir, "model.int8.onnx")
     */
    fun zipformer2Ctc(
        modelDir: String,
        modelName: String = "model.int8.onnx",
        tokensName: String = "tokens.txt",
        numThreads: Int = 2,
        provider: String = "cpu"
    ): OnlineRecognizerConfig {
        // CTC needs a single model file. Its modelType is "zipformer2", not "zipformer", to match
        // the zipformer2Ctc block.
        return OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OnlineModelConfig(
                zipformer2Ctc = OnlineZipformer2CtcModelConfig(model = "$modelDir/$modelName"),
                tokens = "$modelDir/$tokensName",
                numThreads = numThreads,
                provider = provider,
                modelType = "zipformer2"
            ),
            endpointConfig = defaultEndpointConfig(),
            enableEndpoint = true
        )
    }

    /**
     * Endpoint 检测参数。
     */
    fun defaultEndpointConfig(
        rule1MinTrailingSilenceSec: Float = 2.4f,   // 没有任何说话内容时强制 endpoint
        rule2MinTrailingSilenceSec: Float = 1.4f,   // 说话后出现静音即 endpoint
        rule3MinUtteranceLengthSec: Float = 20.0f   // 单段最长时长，超过强制 endpoint
    ): EndpointConfig {
        // Only rule2 sets the first flag, so only it waits for decoded speech before its 1.4 s of
        // silence counts. Rules 1 and 3 fire without speech. Rule3 puts its 20 s length in the
        // last slot with zero silence, so with the defaults a 25 s utterance spoken without a
        // pause is cut at 20 s.
        return EndpointConfig(
            rule1 = EndpointRule(false, rule1MinTrailingSilenceSec, 0.0f),
            rule2 = EndpointRule(true,  rule2MinTrailingSilenceSec, 0.0f),
            rule3 = EndpointRule(false, 0.0f, rule3MinUtteranceLengthSec)
        )
    }

    /** 通用扩展：在已有 config 上快速调整 endpoint 静音时长 */
    fun OnlineRecognizerConfig.setEndpointSilence(
        rule1Sec: Float = 2.4f,
        rule2Sec: Float = 1.4f,
        rule3Sec: Float = 20.0f
    ): OnlineRecognizerConfig {
        // Replaces the whole endpoint config. Calling with only rule2Sec = 0.8f therefore also
        // resets rules 1 and 3 to 2.4 and 20.0 rather than keeping earlier custom values.
        endpointConfig = defaultEndpointConfig(rule1Sec, rule2Sec, rule3Sec)
        // Returns the receiver itself after mutating it, so every holder of this config sees the
        // new rules.
        return this
    }
}
