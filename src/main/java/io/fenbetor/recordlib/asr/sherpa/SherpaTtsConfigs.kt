/*
 * Builds sherpa-onnx OfflineTtsConfig objects for two model families, Supertonic and PocketTTS,
 * from a single model directory. Each factory turns every model file into "$modelDir/<name>". A
 * non-empty explicit name wins; otherwise a default base name is used, preferring a .int8.onnx
 * variant when autoDetectInt8 is set and that file exists. The resolved paths go positionally into
 * the library's model config, which is wrapped with thread count, provider, debug off, and the
 * sentence and silence settings. Existence is checked only while auto-detecting, so a fallback
 * path is returned even when the file is absent.
 */
package io.fenbetor.recordlib.asr.sherpa

import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig
import java.io.File

/**
 * sherpa-onnx TTS 模型配置工厂。
 */
object SherpaTtsConfigs {

    /**
     * Supertonic 模型配置。
     *
     * @param modelDir      模型目录绝对路径（内含 onnx + tts.json + voice.bin + unicode_indexer.bin）
     * @param autoDetectInt8 未指定 onnx 文件名时，若存在 `.int8.onnx` 则优先使用
     * @param maxNumSentences  一次合成多少句
     * @param silenceScale     句间静音系数
     */
    fun supertonic(
        modelDir: String,
        durationPredictorName: String? = null,
        textEncoderName: String? = null,
        vectorEstimatorName: String? = null,
        vocoderName: String? = null,
        ttsJsonName: String = "tts.json",
        unicodeIndexerName: String? = null,
        voiceStyleName: String? = null,
        autoDetectInt8: Boolean = true,
        numThreads: Int = 2,
        provider: String = "cpu",
        maxNumSentences: Int = 2,
        silenceScale: Float = 0.2f,
    ): OfflineTtsConfig {
        // Example with base "vocoder", name null and autoDetectInt8 true: it returns
        // "$modelDir/vocoder.int8.onnx" if that file exists, else "$modelDir/vocoder.onnx". An
        // empty name is treated like null.
        fun pickOnnx(name: String?, base: String): String {
            if (!name.isNullOrEmpty()) return "$modelDir/$name"
            if (autoDetectInt8) {
                val int8 = "$modelDir/$base.int8.onnx"
                if (File(int8).exists()) return int8
            }
            return "$modelDir/$base.onnx"
        }
        val dur = pickOnnx(durationPredictorName, "duration_predictor")
        val text = pickOnnx(textEncoderName, "text_encoder")
        val vec = pickOnnx(vectorEstimatorName, "vector_estimator")
        val voc = pickOnnx(vocoderName, "vocoder")
        // The tts.json name is joined as given, with no existence check and no int8 variant.
        val cfgJson = "$modelDir/$ttsJsonName"
        // 未指定时按候选文件名依次探测，均不存在则用 unicode_indexer.bin
        val uniName = unicodeIndexerName?.takeIf { it.isNotEmpty() }
            ?: listOf("unicode_indexer.bin", "unicode-indexer.onnx", "unicode-indexer.bin", "unicode_indexer.onnx")
                .firstOrNull { File("$modelDir/$it").exists() }
                ?: "unicode_indexer.bin"
        val uni = "$modelDir/$uniName"
        // Voice style uses the same precedence as the unicode indexer: a non-empty explicit name
        // first, then the first existing of voice.bin or voice-style.bin, then the voice.bin path
        // even if missing.
        val vs = voiceStyleName?.takeIf { it.isNotEmpty() }?.let { "$modelDir/$it" }
            ?: listOf("voice.bin", "voice-style.bin")
                .firstOrNull { File("$modelDir/$it").exists() }?.let { "$modelDir/$it" }
            ?: "$modelDir/voice.bin"

        // The seven paths are all strings passed by position, so reordering them would compile but
        // hand the wrong file to a slot.
        val ttsConfig = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                supertonic = OfflineTtsSupertonicModelConfig(
                    dur,
                    text,
                    vec,
                    voc,
                    cfgJson,
                    uni,
                    vs,
                ),
                numThreads = numThreads,
                debug = false,
                provider = provider,
            ),
            maxNumSentences = maxNumSentences,
            silenceScale = silenceScale,
        )
        return ttsConfig
    }

    /**
     * PocketTTS 模型配置。
     */
    fun pocket(
        modelDir: String,
        lmFlowName: String? = null,
        lmMainName: String? = null,
        encoderName: String? = null,
        decoderName: String? = null,
        textConditionerName: String? = null,
        vocabJsonName: String = "vocab.json",
        tokenScoresJsonName: String = "token_scores.json",
        autoDetectInt8: Boolean = true,
        voiceEmbeddingCacheCapacity: Int = 50,
        numThreads: Int = 2,
        provider: String = "cpu",
        maxNumSentences: Int = 1,
        silenceScale: Float = 0.2f,
    ): OfflineTtsConfig {
        // int8Capable=false 的模型始终用 fp32 onnx
        fun pick(name: String?, base: String, int8Capable: Boolean): String {
            // This uses the same precedence as pickOnnx, except that int8Capable=false skips the
            // .int8.onnx probe.
            if (!name.isNullOrEmpty()) return "$modelDir/$name"
            if (int8Capable && autoDetectInt8) {
                val int8 = "$modelDir/$base.int8.onnx"
                if (File(int8).exists()) return int8
            }
            return "$modelDir/$base.onnx"
        }
        val lf = pick(lmFlowName, "lm_flow", true)
        val lm_ = pick(lmMainName, "lm_main", true)
        // Encoder and text_conditioner pass false, so without an explicit name they always resolve
        // to the plain .onnx file. lm_flow, lm_main and decoder may switch to int8.
        val enc = pick(encoderName, "encoder", false)
        val dec = pick(decoderName, "decoder", true)
        val tc = pick(textConditionerName, "text_conditioner", false)
        // The vocab and token-score JSON names are joined without any existence check.
        val voc = "$modelDir/$vocabJsonName"
        val ts = "$modelDir/$tokenScoresJsonName"

        // The arguments are positional like the Supertonic call, with voiceEmbeddingCacheCapacity
        // last. The default maxNumSentences here is 1, against 2 for Supertonic.
        val ttsConfig = OfflineTtsConfig(
            model = OfflineTtsModelConfig(
                pocket = OfflineTtsPocketModelConfig(
                    lf,
                    lm_,
                    enc,
                    dec,
                    tc,
                    voc,
                    ts,
                    voiceEmbeddingCacheCapacity,
                ),
                numThreads = numThreads,
                debug = false,
                provider = provider,
            ),
            maxNumSentences = maxNumSentences,
            silenceScale = silenceScale,
        )
        return ttsConfig
    }
}
