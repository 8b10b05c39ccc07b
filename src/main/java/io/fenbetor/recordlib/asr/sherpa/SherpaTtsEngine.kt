package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig

/**
 * OfflineTts 句柄统一封装
 * 在 Engine 侧完成 native 指针管理，UI 层不直接操作 release/close
 */
class SherpaTtsEngine(private val context: Context) {

    data class Result(val samples: FloatArray, val sampleRate: Int) {
        // 按引用比较，不比较数组内容
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    private var tts: OfflineTts? = null
    private var modelConfig: OfflineTtsConfig? = null
    private var loadFromAsset = false

    /** 设置模型配置，配置变化时释放已加载的模型 */
    fun setModelConfig(config: OfflineTtsConfig) {
        if (modelConfig != config) {
            tts?.release()
            tts = null
        }
        modelConfig = config
    }

    /** 设置是否从 assets 加载 */
    fun setLoadFromAsset(fromAsset: Boolean) {
        if (loadFromAsset != fromAsset) {
            tts?.release()
            tts = null
        }
        loadFromAsset = fromAsset
    }

    /** 模型采样率，ensureLoaded() 后可用 */
    val sampleRate: Int get() = tts?.sampleRate() ?: 0

    /** 模型说话人数量，ensureLoaded() 后可用 */
    val numSpeakers: Int get() = tts?.numSpeakers() ?: 0

    /** 是否已初始化 */
    val isReady: Boolean get() = tts != null

    /**
     * 生成音频
     * @param text 要合成的文本
     * @param sid 说话人 ID
     * @param speed 播放速度
     */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): Result {
        ensureLoaded()
        val generated = tts?.generate(text, sid, speed)
            ?: error("TTS not loaded")
        return Result(generated.samples, generated.sampleRate)
    }

    /**
     * Zero-Shot 带参考音频生成
     * 通过零样本能力，用参考音频的声线合成目标文本
     *
     * @param text 要合成的文本
     * @param referenceAudio 参考音频波形 (FloatArray)
     * @param referenceSampleRate 参考音频采样率 (Hz)
     * @param referenceText 参考音频对应的文本（可选）
     * @param speed 播放速度
     * @param numSteps Flow Matching 步数（越大音质越高，延迟也越高，默认 5）
     * @return 输出音频
     */
    fun generateWithReference(
        text: String,
        referenceAudio: FloatArray,
        referenceSampleRate: Int,
        referenceText: String? = null,
        speed: Float = 1.0f,
        numSteps: Int = 5,
        sid: Int = 0
    ): Result {
        ensureLoaded()

        val generated = tts?.generateWithConfig(
            text,
            GenerationConfig(
                speed = speed,
                sid = sid,
                referenceAudio = referenceAudio,
                referenceSampleRate = referenceSampleRate,
                referenceText = referenceText,
                numSteps = numSteps
            )
        ) ?: error("TTS not loaded")

        return Result(generated.samples, generated.sampleRate)
    }

    /**
     * Zero-Shot 带参考音频流式生成（chunk 级回调）
     *
     * @param text 要合成的文本
     * @param referenceAudio 参考音频波形
     * @param referenceSampleRate 参考音频采样率
     * @param referenceText 参考音频文本（可选）
     * @param speed 播放速度
     * @param numSteps Flow Matching 步数
     * @param onChunk 每生成一段音频的回调
     */
    fun generateWithReferenceStreaming(
        text: String,
        referenceAudio: FloatArray,
        referenceSampleRate: Int,
        referenceText: String? = null,
        speed: Float = 1.0f,
        numSteps: Int = 5,
        sid: Int = 0,
        onChunk: (FloatArray) -> Int
    ): Result {
        ensureLoaded()

        val generated = tts?.generateWithConfigAndCallback(
            text,
            GenerationConfig(
                speed = speed,
                sid = sid,
                referenceAudio = referenceAudio,
                referenceSampleRate = referenceSampleRate,
                referenceText = referenceText,
                numSteps = numSteps
            ),
            onChunk
        ) ?: error("TTS not loaded")

        return Result(generated.samples, generated.sampleRate)
    }

    /**
     * 流式生成
     * @param text 要合成的文本
     * @param sid 说话人 ID
     * @param speed 播放速度
     * @param onChunk 每生成一段音频的回调
     */
    fun generateStreaming(
        text: String,
        sid: Int = 0,
        speed: Float = 1.0f,
        onChunk: (FloatArray) -> Int
    ): Result {
        ensureLoaded()
        val generated = tts?.generateWithCallback(text, sid, speed, onChunk)
            ?: error("TTS not loaded")
        return Result(generated.samples, generated.sampleRate)
    }

    /**
     * 保存音频到 WAV 文件
     */
    fun writeWav(samples: FloatArray, sampleRate: Int, filename: String): Boolean {
        val generated = GeneratedAudio(samples, sampleRate)
        return generated.save(filename)
    }

    /**
     * 释放引擎
     */
    fun release() {
        tts?.release()
        tts = null
    }

    @Synchronized
    private fun ensureLoaded() {
        if (tts != null) return

        val config = modelConfig
            ?: error("modelConfig not set, call setModelConfig() first")

        try {
            tts = if (loadFromAsset) {
                OfflineTts(context.assets, config = config)
            } else {
                OfflineTts(null, config)
            }
            Log.i(TAG, "TTS loaded (sampleRate=${tts?.sampleRate()}, numSpeakers=${tts?.numSpeakers()})")
        } catch (err: Throwable) {
            Log.e(TAG, "TTS load failed", err)
            throw err
        }
    }

    companion object {
        private const val TAG = "SherpaTtsEngine"
    }
}
