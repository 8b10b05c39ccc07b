package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeechSegment
import com.k2fsa.sherpa.onnx.TenVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

/**
 * Vad 句柄统一封装
 * 在 Engine 侧完成 native 指针管理，UI 层不直接操作 release/close
 *
 * 使用方式：
 * 1. 初始化 → initSileroVad / initTenVad / initWithConfig
 * 2. 语音切分 → segment(samples) 一次切完整音频
 * 3. 流式检测 → acceptStreaming(chunk) 持续喂数据，有句子时返回
 * 4. 释放 → release()
 */
class SherpaVadEngine(private val context: Context) {

    private var vad: Vad? = null
    private var windowSize: Int = 512  /** VAD 窗口大小，每次 acceptWaveform 需要的采样数 */
    private var carryOver: FloatArray = floatArrayOf()  /** 流式模式下不足一个窗口的残余采样数据 */

    /**
     * 用 Silero VAD 初始化
     * @param modelPath VAD 模型路径
     * @param useAsset 是否从 assets 加载
     * @param threshold 语音检测阈值
     * @param minSilenceMs 最小静音时长 (ms)
     * @param minSpeechMs 最小语音时长 (ms)
     * @param maxSpeechSec 最大语音时长 (s)
     * @param sampleRate 采样率
     * @param numThreads 线程数
     */
    fun initSileroVad(
        modelPath: String,
        useAsset: Boolean = true,
        threshold: Float = 0.5f,
        minSilenceMs: Int = 500,
        minSpeechMs: Int = 250,
        maxSpeechSec: Float = 20f,
        sampleRate: Int = 16000,
        numThreads: Int = 1
    ): Boolean {
        windowSize = 512
        val silero = SileroVadModelConfig(
            model = modelPath,
            threshold = threshold,
            minSilenceDuration = minSilenceMs / 1000f,
            minSpeechDuration = minSpeechMs / 1000f,
            windowSize = windowSize,
            maxSpeechDuration = maxSpeechSec
        )
        return initWithConfig(
            VadModelConfig(
                sileroVadModelConfig = silero,
                sampleRate = sampleRate,
                numThreads = numThreads,
                provider = "cpu"
            ),
            useAsset = useAsset
        )
    }

    /**
     * 用 TEN VAD 初始化
     * @param modelPath VAD 模型路径
     * @param useAsset 是否从 assets 加载
     */
    fun initTenVad(
        modelPath: String,
        useAsset: Boolean = true,
        threshold: Float = 0.5f,
        minSilenceMs: Int = 500,
        minSpeechMs: Int = 250,
        maxSpeechSec: Float = 20f,
        sampleRate: Int = 16000,
        numThreads: Int = 1
    ): Boolean {
        windowSize = 256  // TEN VAD 窗口大小为 256 采样
        val tenVadConfig = TenVadModelConfig(
            model = modelPath,
            threshold = threshold,
            minSilenceDuration = minSilenceMs / 1000f,
            minSpeechDuration = minSpeechMs / 1000f,
            windowSize = windowSize,
            maxSpeechDuration = maxSpeechSec
        )
        return initWithConfig(
            VadModelConfig(
                tenVadModelConfig = tenVadConfig,
                sampleRate = sampleRate,
                numThreads = numThreads,
                provider = "cpu"
            ),
            useAsset = useAsset
        )
    }

    /**
     * 用 VadModelConfig 初始化（高级用法）
     * windowSize 从 config 中自动提取
     * @param config VadModelConfig
     * @param useAsset 是否从 assets 加载
     */
    fun initWithConfig(config: VadModelConfig, useAsset: Boolean = true): Boolean {
        return try {
            release()
            vad = if (useAsset) {
                Vad(assets = context.assets, config = config)
            } else {
                Vad(null, config)
            }
            // 从 config 提取正确的 windowSize
            windowSize = if (config.tenVadModelConfig.model.isNotEmpty()) {
                config.tenVadModelConfig.windowSize
            } else {
                config.sileroVadModelConfig.windowSize
            }
            Log.i(TAG, "Vad initialized (useAsset=$useAsset, windowSize=$windowSize)")
            true
        } catch (err: Throwable) {
            Log.e(TAG, "init failed", err)
            false
        }
    }

    /**
     * 整段音频语音切分
     * 输入完整音频 → 返回所有语音片段的列表
     *
     * @param samples 音频 PCM 数据 (FloatArray, 范围 -1~1)
     * @param sampleRate 采样率
     * @return 语音片段列表
     */
    fun segment(samples: FloatArray, sampleRate: Int = 16000): List<SpeechSegment> {
        val v = vad ?: run { Log.e(TAG, "Vad not initialized"); return emptyList() }
        v.reset()

        val segments = mutableListOf<SpeechSegment>()
        var offset = 0
        while (offset + windowSize <= samples.size) {
            v.acceptWaveform(samples.copyOfRange(offset, offset + windowSize))
            // 收集这个窗口处理完后新出来的语音片段
            while (!v.empty()) {
                segments.add(v.front())
                v.pop()
            }
            offset += windowSize
        }
        // 处理剩余数据并收集所有语音片段
        v.flush()
        while (!v.empty()) {
            segments.add(v.front())
            v.pop()
        }
        return segments
    }

    /**
     * 流式语音检测
     * 持续喂入音频 chunk，每次返回已检测到的完整语音段落
     * 内部维护 carryOver 缓冲区，不足一个窗口的残余采样会等下次调用
     * 结束后调用 flush() 处理残留
     *
     * @param samples 音频 PCM 数据
     * @return 新检测到的语音片段列表（已完成的一句话）
     */
    fun acceptStreaming(samples: FloatArray): List<SpeechSegment> {
        val v = vad ?: return emptyList()
        val segments = mutableListOf<SpeechSegment>()

        val buffer = if (carryOver.isNotEmpty()) {
            val merged = FloatArray(carryOver.size + samples.size)
            carryOver.copyInto(merged)
            samples.copyInto(merged, carryOver.size)
            merged
        } else {
            samples
        }

        var offset = 0
        while (offset + windowSize <= buffer.size) {
            v.acceptWaveform(buffer.copyOfRange(offset, offset + windowSize))
            // 收集这个窗口处理完后新出来的语音片段
            while (!v.empty()) {
                segments.add(v.front())
                v.pop()
            }
            offset += windowSize
        }
        carryOver = if (offset < buffer.size) {
            buffer.copyOfRange(offset, buffer.size)
        } else {
            floatArrayOf()
        }
        return segments
    }

    /**
     * 是否正在检测到语音
     */
    fun isSpeaking(): Boolean = vad?.isSpeechDetected() ?: false

    /**
     * 重置 VAD 内部状态
     * 清空历史数据，恢复初始状态
     */
    fun reset() {
        vad?.reset()
        carryOver = floatArrayOf()
    }

    /**
     * 刷新流式缓冲区
     * 如果残留采样不足一个窗口，填充零并送入 VAD，然后调用 vad.flush() 处理结尾的语音
     * 使用 carryOver 残留数据时必须调用，在最后一次 acceptStreaming() 之后调用
     * @return 结尾处新出来的语音片段列表
     */
    fun flush(): List<SpeechSegment> {
        val v = vad ?: return emptyList()
        if (carryOver.isNotEmpty() && carryOver.size < windowSize) {
            val padded = FloatArray(windowSize)
            carryOver.copyInto(padded)
            v.acceptWaveform(padded)
            carryOver = floatArrayOf()
        }
        v.flush()
        val segments = mutableListOf<SpeechSegment>()
        while (!v.empty()) {
            segments.add(v.front())
            v.pop()
        }
        return segments
    }

    /**
     * 是否已初始化
     */
    val isReady: Boolean get() = vad != null

    /**
     * 释放引擎
     */
    fun release() {
        vad?.release()
        vad = null
    }

    companion object {
        private const val TAG = "SherpaVadEngine"
    }
}
