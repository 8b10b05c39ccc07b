/*
 * Offline speech recognition that runs on one background thread: it repeatedly pulls PCM bytes
 * from DudioRecord.getAsrData(), converts them to floats, feeds them to a Silero VAD, and decodes
 * each finished speech segment in one pass with a Sherpa offline recognizer. Results, partial
 * "..." hints, state changes and errors are all posted to the listener on the main looper. Callers
 * must call init() and setModelConfig() before startRecognition(). The running flag is shared by
 * the caller thread and the worker, and the worker's finally block releases both models and clears
 * the flag however the loop ends.
 */
package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import dndroid.media.DudioRecord
import io.fenbetor.recordlib.asr.AsrResult
import io.fenbetor.recordlib.asr.IAsrEngine
import io.fenbetor.recordlib.listener.AsrListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通用离线 ASR 引擎
 *
 * DudioRecord 采集音频 + Silero VAD 分段 + SherpaOnnx 离线识别（非流式）。
 *
 * 使用方式：
 *   val engine = SherpaOfflineAsrEngine()
 *   engine.init(context)
 *   engine.setModelConfig(config)
 *   engine.setAsrListener(listener)
 *   engine.startRecognition("zh", "")   // 启动监听
 *   // 用户说话 → VAD 检测静音 → 自动触发识别 → 通过 listener 返回结果
 *   engine.stopRecognition()
 */
class SherpaOfflineAsrEngine : IAsrEngine {

    companion object {
        private const val TAG = "SherpaOfflineAsr"
        private const val SAMPLE_RATE = 16000
        /** 单段最大采样数（30秒），超过此长度的段落被截断 */
        private const val MAX_SEGMENT_SAMPLES = 30 * SAMPLE_RATE
    }

    private var context: Context? = null
    private var asrListener: AsrListener? = null
    private var modelConfig: OfflineRecognizerConfig? = null

    // VAD 配置
    private var vadAssetPath: String = "silero_vad.onnx"
    /**
     * These VAD settings are read only when the worker loads the VAD, so changes take effect on
     * the next startRecognition().
     */
    private var vadFromAsset: Boolean = true
    private var vadMinSilenceMs: Int = 700
    private var vadMinSpeechMs: Int = 100
    private var vadMaxSpeechSec: Float = 20f

    private val running = AtomicBoolean(false)
    private var workerThread: Thread? = null
    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread, never on the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var asr: SherpaAsrEngine? = null
    private var vad: SherpaVadEngine? = null
    /**
     * Set when the "..." hint is sent and cleared after each recognized segment, so the hint is
     * sent at most once per utterance.
     */
    private var sentInProgress = false

    /**
     * 设置离线模型配置。必须在 startRecognition() 之前调用。
     */
    fun setModelConfig(config: OfflineRecognizerConfig) {
        // A cached recognizer is released only when the config differs and no worker is running;
        // the new config is stored either way and used at the next load.
        if (modelConfig != config && !running.get()) {
            asr?.release()
            asr = null
        }
        modelConfig = config
    }

    /**
     * 设置 Silero VAD 模型路径。
     * @param path 模型文件在 assets（或本地文件系统）中的相对路径
     * @param fromAsset true=从 assets 加载，false=从本地文件系统加载
     */
    fun setVadModel(path: String, fromAsset: Boolean = true) {
        this.vadAssetPath = path
        this.vadFromAsset = fromAsset
    }

    /**
     * 设置 VAD 分段参数。
     * @param minSilenceMs 静音多长时间触发断句（默认700ms）
     * @param minSpeechMs  最短语音段（默认100ms）
     * @param maxSpeechSec 最长语音段（默认20s）
     */
    fun setVadParams(minSilenceMs: Int = 700, minSpeechMs: Int = 100, maxSpeechSec: Float = 20f) {
        this.vadMinSilenceMs = minSilenceMs
        this.vadMinSpeechMs = minSpeechMs
        this.vadMaxSpeechSec = maxSpeechSec
    }

    override fun init(context: Context) {
        // The application context is kept so the engine does not hold on to an Activity.
        this.context = context.applicationContext
        Log.i(TAG, "init")
    }

    override fun startRecognition(language: String, scene: String) {
        if (running.get()) {
            Log.w(TAG, "already running, ignore")
            return
        }
        if (context == null) {
            // Code -1 marks a missing precondition; -2, -3 and -4 come from the worker for a
            // thrown error, a failed ASR load and a failed VAD load.
            notifyError(-1, "Engine not initialized (call init() first)")
            return
        }
        if (modelConfig == null) {
            notifyError(-1, "Model config not set (call setModelConfig() first)")
            return
        }

        running.set(true)
        sentInProgress = false

        workerThread = Thread({
            try {
                workLoop()
            } catch (_: InterruptedException) {
                // 正常停止
            } catch (t: Throwable) {
                Log.e(TAG, "worker error", t)
                notifyError(-2, "Worker error: ${t.message}")
            } finally {
                // This runs on every exit path, including a failed model load, so the next start
                // loads fresh models.
                releaseModels()
                running.set(false)
            }
        }, "SherpaOfflineAsr").also { it.start() }

        Log.i(TAG, "startRecognition")
    }

    override fun stopRecognition() {
        // Only the caller that flips the flag from true to false interrupts and joins; later calls
        // return at once.
        if (!running.compareAndSet(true, false)) return
        workerThread?.interrupt()
        try {
            // The wait is capped at 2 seconds, and during it the worker still flushes the VAD and
            // may deliver final results.
            workerThread?.join(2000)
        } catch (_: InterruptedException) {}
        workerThread = null
        Log.i(TAG, "stopRecognition")
    }

    override fun cancelRecognition() {
        // Cancel takes the same path as stop, so any speech left in the VAD buffer is still
        // recognized and reported.
        stopRecognition()
    }

    override fun setAsrListener(listener: AsrListener) {
        this.asrListener = listener
    }

    /**
     * Only checks that a config is set; whether the model files can actually be loaded is known
     * only once the worker runs.
     */
    override fun isAvailable(): Boolean = modelConfig != null
    override fun getEngineName(): String = TAG

    override fun release() {
        stopRecognition()
        asrListener = null
        context = null
        Log.i(TAG, "released")
    }

    // ========== 核心处理 ==========

    /** 后台循环：VAD 分段 → ASR 离线识别 → 回调结果 */
    private fun workLoop() {
        notifyState(STATE_LOADING)

        // If release() cleared the context before the thread ran, the loop ends quietly with no
        // error callback.
        val ctx = this.context ?: return
        val cfg = this.modelConfig ?: return

        // 加载 ASR 模型
        val newAsr = SherpaAsrEngine(ctx)
        // File loading is attempted only when asset loading fails.
        if (!newAsr.initFromAssets(cfg) && !newAsr.initFromFiles(cfg)) {
            notifyError(-3, "ASR model load failed")
            return
        }

        // 加载 VAD 模型
        val newVad = SherpaVadEngine(ctx)
        val vadOk = newVad.initSileroVad(
            modelPath = vadAssetPath,
            useAsset = vadFromAsset,
            minSilenceMs = vadMinSilenceMs,
            minSpeechMs = vadMinSpeechMs,
            maxSpeechSec = vadMaxSpeechSec
        )
        if (!vadOk) {
            notifyError(-4, "VAD model load failed")
            return
        }

        // Both models are published only after both loaded, so recognizeSegment() never sees a
        // half-ready pair.
        this.asr = newAsr
        this.vad = newVad

        notifyState(STATE_READY)
        Log.i(TAG, "models loaded")

        var lastSpeaking = false
        while (running.get()) {
            val audioBytes = try {
                // A null buffer skips the iteration; a thrown error is logged and retried while
                // running, but ends the loop once stop has cleared the flag.
                DudioRecord.getAsrData() ?: continue
            } catch (t: Throwable) {
                if (running.get()) {
                    Log.e(TAG, "getAsrData error", t)
                    continue
                }
                break
            }
            val samples = pcmBytesToFloat(audioBytes)
            if (samples.isEmpty()) continue

            // VAD 处理：内部自动检测静音断句
            val segments = newVad.acceptStreaming(samples)

            // 实时反馈：检测到人声但尚未断句时显示 "..."
            val isSpeaking = newVad.isSpeaking()
            // Fires only on the transition from silence to speech, so a long utterance yields a
            // single hint.
            if (isSpeaking && !lastSpeaking && !sentInProgress) {
                sentInProgress = true
                notifyPartialResult("...")
            }

            // 对每个断句段落进行离线 ASR
            for (seg in segments) {
                // Sample offsets become milliseconds at 16 kHz: start 32000 with 8000 samples
                // gives 2000 ms to 2500 ms.
                val startMs = seg.start * 1000L / SAMPLE_RATE
                val endMs = (seg.start + seg.samples.size) * 1000L / SAMPLE_RATE
                val text = recognizeSegment(seg.samples)
                if (text.isNotEmpty()) {
                    notifyFinalResult(text.trim(), startMs, endMs, AsrResult.Type.MIDDLE)
                }
                sentInProgress = false
            }

            lastSpeaking = isSpeaking
        }

        // 结束前 flush 剩余 VAD 缓冲，识别最后的语音段
        try {
            // flush() releases the speech still held in the VAD after the loop ends, so the last
            // utterance is recognized after a stop.
            for (seg in newVad.flush()) {
                val text = recognizeSegment(seg.samples)
                if (text.isNotEmpty()) {
                    notifyFinalResult(text.trim(), seg.start * 1000L / SAMPLE_RATE,
                        (seg.start + seg.samples.size) * 1000L / SAMPLE_RATE, AsrResult.Type.MIDDLE)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "flush error", t)
        }

        notifyState(STATE_FINISHED)
    }

    /** 对单个语音段进行离线识别（离线模型，单次全量解码） */
    private fun recognizeSegment(samples: FloatArray): String {
        // 安全截断：超长段落截断到最大采样数
        val data = if (samples.size > MAX_SEGMENT_SAMPLES) {
            Log.w(TAG, "segment too long (${samples.size} samples), truncating to $MAX_SEGMENT_SAMPLES")
            samples.copyOfRange(0, MAX_SEGMENT_SAMPLES)
        } else {
            samples
        }

        // 前置 0.1 秒、后置 0.3 秒静音填充
        val paddedSamples = FloatArray(data.size + SAMPLE_RATE * 4 / 10)
        data.copyInto(paddedSamples, SAMPLE_RATE / 10)

        return try {
            // With no recognizer loaded, or on a decode error, the segment yields an empty string
            // and no result is sent.
            asr?.recognizeText(paddedSamples, SAMPLE_RATE) ?: ""
        } catch (t: Throwable) {
            Log.e(TAG, "recognize error", t)
            ""
        }
    }

    private fun releaseModels() {
        asr?.release()
        asr = null
        vad?.release()
        vad = null
    }

    // ========== 结果回调 ==========

    private fun notifyState(state: Int) {
        val l = asrListener ?: return
        // The listener is captured before posting, so a callback already queued still runs after
        // release() clears asrListener.
        mainHandler.post { l.onAsrStateChange(state) }
    }

    private fun notifyPartialResult(text: String) {
        val l = asrListener ?: return
        mainHandler.post { l.onAsrPartialResult(text) }
    }

    private fun notifyFinalResult(text: String, audioStartMs: Long, audioEndMs: Long, type: AsrResult.Type) {
        val l = asrListener ?: return
        Log.d(TAG, "segment [${audioStartMs}ms-${audioEndMs}ms]: $text")
        val result = AsrResult.withAudioRange(type, text, audioStartMs, audioEndMs)
        mainHandler.post { l.onAsrFinalResult(result) }
    }

    private fun notifyError(code: Int, msg: String) {
        val l = asrListener ?: return
        mainHandler.post { l.onAsrError(code, msg) }
    }

    // ========== 工具方法 ==========

    /** 将 PCM 16bit LE 字节流转换为 FloatArray [-1, 1] */
    private fun pcmBytesToFloat(bytes: ByteArray): FloatArray {
        // Fewer than 2 bytes gives an empty array, which the caller skips.
        if (bytes.size < 2) return FloatArray(0)
        val out = FloatArray(bytes.size / 2)
        var idx = 0
        var i = 0
        while (i + 1 < bytes.size) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so bytes 0x00,
            // 0x80 give -32768 → -1.0 and 0xFF, 0x7F give 32767 → about 0.99997. An odd trailing
            // byte is dropped.
            val s = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
            out[idx++] = s / 32768f
            i += 2
        }
        return out
    }
}
