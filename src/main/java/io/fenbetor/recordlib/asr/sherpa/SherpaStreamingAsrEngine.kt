/*
 * Runs streaming speech recognition on a background thread. Callers set the model config, optional
 * hotwords and punctuation model, call init and setAsrListener, then startRecognition. The worker
 * builds or reuses the recognizer and opens a stream with the current hotwords. It then keeps
 * pulling PCM bytes from DudioRecord, converts them to floats and decodes them, reporting partial
 * text and, at each endpoint, punctuated final text. Listener callbacks are posted to the main
 * thread, and the running flag links callers to the worker.
 */
package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflinePunctuation
import com.k2fsa.sherpa.onnx.OfflinePunctuationConfig
import com.k2fsa.sherpa.onnx.OfflinePunctuationModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import dndroid.media.DudioRecord
import io.fenbetor.recordlib.asr.AsrResult
import io.fenbetor.recordlib.asr.IAsrEngine
import io.fenbetor.recordlib.listener.AsrListener
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * sherpa-onnx [OnlineRecognizer] 封装的流式 ASR 引擎。
 */
class SherpaStreamingAsrEngine : IAsrEngine {

    companion object {
        private const val TAG = "SherpaStreamingAsr"
        /**
         * Declared to the recognizer as the rate of every chunk passed to acceptWaveform.
         */
        private const val SAMPLE_RATE = 16000
    }

    private var context: Context? = null
    private var asrListener: AsrListener? = null

    private var recognizer: OnlineRecognizer? = null
    /**
     * The config the cached recognizer was built from. workLoop compares it with modelConfig to
     * decide whether that recognizer can be reused.
     */
    private var recognizerConfig: OnlineRecognizerConfig? = null
    /**
     * Created once per session by workLoop and released in the worker's finally block.
     */
    private var stream: OnlineStream? = null

    private var modelConfig: OnlineRecognizerConfig? = null
    private var loadFromAsset = false

    /**
     * Set by startRecognition and cleared by stopRecognition or when the worker exits. The decode
     * loop polls it to know when to stop.
     */
    private val running = AtomicBoolean(false)
    private var workerThread: Thread? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The last partial text that was posted, so an unchanged partial is not sent again. It is
     * cleared at session start and at every endpoint.
     */
    private var lastPartial: String = ""

    // ★ 用户热词（OnlineStream 构造时注入）。改了不会重建识别器，下次启动识别时才生效。
    private var hotwords: String = ""

    // ★ 可选标点恢复模型路径（不配则跳过）。puncFromAsset 决定按 assets 相对路径还是绝对路径加载。
    private var puncModelPath: String = ""
    private var puncFromAsset = false

    private var punctuation: OfflinePunctuation? = null

    /** 传入模型配置（启动识别前先 setModelConfig）。 */
    fun setModelConfig(config: OnlineRecognizerConfig) {
        // The recognizer is released here only while no session runs. During a session, the
        // recognizerConfig check in workLoop swaps it at the next start instead.
        if (modelConfig != config && !running.get()) {
            // 模型变了：丢弃旧识别器，下次 session 时按新配置重建（会话进行中则由下次 session 开始时丢弃）
            recognizer?.release()
            recognizer = null
        }
        modelConfig = config
    }

    fun setLoadFromAsset(fromAsset: Boolean) {
        this.loadFromAsset = fromAsset
    }

    /** ★ 设置热词（送进 OnlineStream）。改动只影响下次启动识别，不重建识别器。 */
    fun setHotwords(words: String) {
        this.hotwords = words
    }

    /**
     * ★ 设置标点恢复模型（sherpa-onnx OfflinePunctuation）。
     * modelPath = 标点模型路径。assets 模式给相对 assets 路径，否则绝对路径。
     * 不调则不做标点。改模型路径会丢弃旧实例（worker 下次会话重建）。
     */
    fun setPunctuationModel(modelPath: String, fromAsset: Boolean = false) {
        // The loaded punctuation model is kept when both path and mode are unchanged, and is
        // rebuilt lazily by the next session otherwise.
        if (this.puncModelPath != modelPath || this.puncFromAsset != fromAsset) {
            punctuation?.release()
            punctuation = null
        }
        this.puncModelPath = modelPath
        this.puncFromAsset = fromAsset
    }

    override fun init(context: Context) {
        this.context = context.applicationContext
        Log.i(TAG, "init")
    }

    override fun startRecognition(language: String, scene: String) {
        if (running.get()) {
            Log.w(TAG, "already running, ignore")
            return
        }
        // Checks run in order and each reports error -1. running is still false, so a later call
        // can retry.
        if (context == null) {
            notifyError(-1, "Engine not initialized (call init() first)")
            return
        }
        if (modelConfig == null) {
            notifyError(-1, "Model config not set (call setModelConfig() first)")
            return
        }

        // Set before the thread starts, so a second startRecognition returns at the running check
        // instead of launching another worker.
        running.set(true)
        lastPartial = ""
        workerThread = Thread {
            try {
                workLoop()
            } catch (e: InterruptedException) {
                // 被外部停止：静默退出
            } catch (e: Throwable) {
                Log.e(TAG, "worker error", e)
                notifyError(-2, "Worker error: ${e.message}")
            } finally {
                // Runs on every exit, including the early returns in workLoop, so the stream is
                // freed and running is cleared even if recognizer creation failed.
                releaseStreamAndRecognizer()
                running.set(false)
            }
        }.apply {
            name = TAG
            start()
        }
        Log.i(TAG, "startRecognition")
    }

    override fun stopRecognition() {
        // Only the caller that flips running from true to false continues. A repeated stop, or a
        // stop after the worker has already exited, does nothing.
        if (!running.compareAndSet(true, false)) return
        workerThread?.interrupt()
        try {
            // Waits at most 2000 ms. If the worker is still flushing, it finishes on its own after
            // workerThread is cleared.
            workerThread?.join(2000)
        } catch (_: InterruptedException) {}
        workerThread = null
        Log.i(TAG, "stopRecognition")
    }

    /**
     * Takes the same path as stop, so the worker still flushes any remaining text as a final
     * result.
     */
    override fun cancelRecognition() = stopRecognition()

    override fun setAsrListener(listener: AsrListener) {
        this.asrListener = listener
    }

    override fun isAvailable(): Boolean = modelConfig != null

    override fun getEngineName(): String = TAG

    override fun release() {
        // The session is stopped before the recognizer and punctuation model are freed and the
        // listener and context are dropped.
        stopRecognition()
        recognizer?.release()
        recognizer = null
        punctuation?.release()
        punctuation = null
        asrListener = null
        context = null
        Log.i(TAG, "released")
    }

    // ================== worker loop ==================

    private fun workLoop() {
        notifyState(100) // loading

        // Returning here still runs the worker's finally block, but skips the closing state
        // notification 102.
        val ctx = context ?: return
        val cfg = modelConfig ?: return

        logModelDir(cfg)

        // For example, a new config set during a session leaves the old recognizer alive. The next
        // session sees recognizerConfig != cfg, releases it and builds a new one.
        if (recognizerConfig != cfg) {
            recognizer?.release()
            recognizer = null
        }
        // The cached recognizer is reused when present. Otherwise a new one is built from assets
        // or absolute paths; on failure, error -3 is posted and the session ends.
        val rec = recognizer ?: try {
            if (loadFromAsset) OnlineRecognizer(ctx.assets, cfg)
            else OnlineRecognizer(null, cfg)
        } catch (e: Throwable) {
            Log.e(TAG, "OnlineRecognizer init failed", e)
            notifyError(-3, "OnlineRecognizer init failed: ${e.message}")
            return
        }
        recognizer = rec
        recognizerConfig = cfg

        // ★ 可选标点恢复模型：配了且此前没加载才建（建失败不影响识别，退化为不标点）
        if (puncModelPath.isNotEmpty() && punctuation == null) {
            try {
                val pc = OfflinePunctuationConfig(
                    OfflinePunctuationModelConfig(puncModelPath, 1, false, "cpu"))
                punctuation = if (puncFromAsset) OfflinePunctuation(ctx.assets, pc) else OfflinePunctuation(null, pc)
                Log.i(TAG, "punctuation model loaded")
            } catch (e: Throwable) {
                Log.w(TAG, "punctuation model load failed (continue without)", e)
                punctuation = null
            }
        }

        // hotwords is read only here, so setHotwords takes effect at the next session.
        val s = rec.createStream(hotwords)  // ★ 带热词创建本次会话的流 stream
        stream = s
        notifyState(101) // loaded
        Log.i(TAG, "model loaded")

        // 持续从 DudioRecord 取 ASR 数据 → stream
        while (running.get()) {
            val asrData: ByteArray = try {
                // A null chunk skips straight to the next poll without decoding anything.
                DudioRecord.getAsrData() ?: continue
            } catch (e: Throwable) {
                // An exception while running is logged and polling goes on. Once running is false,
                // the exception ends the loop.
                if (running.get()) {
                    Log.e(TAG, "getAsrData error", e)
                    continue
                }
                break
            }

            val audio: FloatArray = pcmBytesToFloat(asrData)
            if (audio.isEmpty()) continue

            try {
                s.acceptWaveform(audio, SAMPLE_RATE)
                // All ready frames are drained before the result is read, so the text covers every
                // sample accepted so far.
                while (rec.isReady(s)) rec.decode(s)

                val result = rec.getResult(s)
                val text = result.text.trim()
                // At an endpoint, the utterance is emitted as punctuated final text and the stream
                // is reset, so the next utterance starts empty. Partial results are sent without
                // punctuation.
                if (rec.isEndpoint(s)) {
                    if (text.isNotEmpty()) notifyFinalResult(applyPunctuation(text), AsrResult.Type.FINAL)
                    rec.reset(s)
                    lastPartial = ""
                } else if (text.isNotEmpty() && text != lastPartial) {
                    notifyPartialResult(text)
                    lastPartial = text
                }
            } catch (e: Throwable) {
                // A decode failure drops only this chunk; the loop keeps running.
                Log.e(TAG, "decode error", e)
            }
        }

        // 结束：把流里残留的最终文本落地
        try {
            // Text that has not yet reached an endpoint when stopping is emitted as a final
            // result.
            val final = rec.getResult(s).text.trim()
            if (final.isNotEmpty()) notifyFinalResult(applyPunctuation(final), AsrResult.Type.FINAL)
        } catch (_: Throwable) {}

        notifyState(102) // end
    }

    /** ★ 有标点模型就恢复标点，否则原样返回。失败兜底原文。 */
    private fun applyPunctuation(text: String): String {
        val p = punctuation ?: return text
        // Any punctuation failure falls back to the unpunctuated text.
        return try { p.addPunctuation(text) } catch (e: Throwable) { Log.w(TAG, "punctuation failed", e); text }
    }

    private fun releaseStreamAndRecognizer() {
        // Only the per-session stream is freed; the recognizer stays cached for the next session.
        stream?.release()
        stream = null
        // 注意：recognizer 不随每次会话销毁，
        //       仅当换了模型时由 setter 或下次会话开始时释放重建。
    }

    // ================== 诊断 ==================

    /** 打印本次模型路径并逐一校验存在性（assets 模式下经 AssetManager 校验）。 */
    private fun logModelDir(cfg: OnlineRecognizerConfig) {
        val mc = cfg.modelConfig
        // Only paths that are set in the config are checked; empty entries belong to model types
        // not in use.
        val paths = listOf(
            "tokens" to mc.tokens,
            "transducer.encoder" to mc.transducer.encoder,
            "transducer.decoder" to mc.transducer.decoder,
            "transducer.joiner" to mc.transducer.joiner,
            "paraformer.encoder" to mc.paraformer.encoder,
            "paraformer.decoder" to mc.paraformer.decoder,
            "zipformer2Ctc.model" to mc.zipformer2Ctc.model,
            "neMoCtc.model" to mc.neMoCtc.model,
        ).filter { it.second.isNotEmpty() }

        if (loadFromAsset) {
            Log.i(TAG, "loadFromAsset=true, assets-relative paths:")
            val am = context?.assets
            for ((name, rel) in paths) {
                // Opening the asset is the existence test, and use closes the stream at once. With
                // no context, every file counts as missing.
                val exists = am != null && try { am.open(rel).use { true } } catch (_: Throwable) { false }
                Log.i(TAG, "  $name: $rel [assetExists=$exists]")
                // A missing file is reported as error -99, but loading continues and the
                // recognizer constructor decides the outcome.
                if (!exists) notifyError(-99, "asset 缺文件: $name = $rel")
            }
        } else {
            Log.i(TAG, "loadFromAsset=false, absolute paths:")
            for ((name, p) in paths) {
                val f = File(p)
                val ok = f.exists()
                Log.i(TAG, "  $name: $p [exists=$ok, size=${if (ok) f.length() else 0L}]")
                if (!ok) notifyError(-99, "缺文件: $name = $p")
            }
        }
    }

    // ================== 监听回调（主线程） ==================

    private fun notifyState(state: Int) {
        val listener = asrListener ?: return
        // The listener is captured on the calling thread, so a later release() does not stop posts
        // already queued.
        mainHandler.post { listener.onAsrStateChange(state) }
    }

    private fun notifyPartialResult(text: String) {
        val listener = asrListener ?: return
        mainHandler.post { listener.onAsrPartialResult(text) }
    }

    private fun notifyFinalResult(text: String, type: AsrResult.Type) {
        val listener = asrListener ?: return
        Log.d(TAG, "final: $text")
        val result = AsrResult(type, text)
        mainHandler.post { listener.onAsrFinalResult(result) }
    }

    private fun notifyError(code: Int, msg: String) {
        val listener = asrListener ?: return
        mainHandler.post { listener.onAsrError(code, msg) }
    }

    // ================== 工具 ==================

    private fun pcmBytesToFloat(bytes: ByteArray): FloatArray {
        // Reads 16-bit little-endian signed PCM, and an odd trailing byte is ignored. Bytes
        // 0x00,0x80 give lo=0 and hi=-128, so s=-32768 and the output is -1.0. Bytes 0xFF,0x7F
        // give s=32767, about 0.99997.
        if (bytes.size < 2) return FloatArray(0)
        val out = FloatArray(bytes.size / 2)
        var i = 0
        var o = 0
        while (i + 1 < bytes.size) {
            val lo = bytes[i].toInt() and 0xFF
            // The high byte is left sign-extended, so shifting it left by 8 keeps the sample
            // negative when its top bit is set.
            val hi = bytes[i + 1].toInt()
            val s = (hi shl 8) or lo
            out[o++] = s.toFloat() / 32768.0f
            i += 2
        }
        return out
    }
}
