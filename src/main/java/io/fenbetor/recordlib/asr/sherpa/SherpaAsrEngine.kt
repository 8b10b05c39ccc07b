/*
 * Wraps one sherpa-onnx offline recognizer held in a nullable field, which an init call must fill
 * before any recognition returns a result. Each recognition builds a fresh stream from the
 * samples, decodes it and reads back the result. The text and timed variants reuse that path, and
 * the timed one adds the audio length for word timestamps. Errors are logged and turned into false
 * or null, except WAV read errors.
 */
package io.fenbetor.recordlib.asr.sherpa

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import io.fenbetor.recordlib.audio.AudioFile
import java.io.IOException

/**
 * sherpa-onnx 离线 ASR 引擎封装。
 */
class SherpaAsrEngine(private val context: Context) {
    companion object {
        private const val TAG = "SherpaAsrEngine"
    }

    private var recognizer: OfflineRecognizer? = null

    fun init(config: OfflineRecognizerConfig, useAsset: Boolean = true): Boolean {
        return try {
            // Frees any earlier recognizer first; if construction then throws, the field stays
            // null and isReady reports false.
            release()
            recognizer =
                if (useAsset) {
                    OfflineRecognizer(context.assets, config)
                } else {
                    // A null asset manager makes the library load the config's model paths from
                    // the file system.
                    OfflineRecognizer(null, config)
                }
            Log.i(TAG, "OfflineRecognizer initialized (useAsset=$useAsset)")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "init failed", t)
            false
        }
    }

    fun initFromAssets(config: OfflineRecognizerConfig): Boolean = init(config, true)

    fun initFromFiles(config: OfflineRecognizerConfig): Boolean = init(config, false)

    fun recognize(samples: FloatArray, sampleRate: Int = 16000): OfflineRecognizerResult? {
        val r = recognizer ?: run {
            Log.e(TAG, "Recognizer not initialized")
            return null
        }
        return try {
            val stream = r.createStream()
            stream.acceptWaveform(samples, sampleRate)
            r.decode(stream)
            val result = r.getResult(stream)
            stream.release()
            result
        } catch (t: Throwable) {
            Log.e(TAG, "recognize failed", t)
            null
        }
    }

    /**
     * Yields "" when uninitialized or failing, indistinguishable from silent audio.
     */
    fun recognizeText(samples: FloatArray, sampleRate: Int = 16000): String =
        recognize(samples, sampleRate)?.text.orEmpty()

    /** 含词级时间戳的识别结果 */
    fun recognizeTimed(samples: FloatArray, sampleRate: Int = 16000): AsrTimedResult? {
        val r = recognize(samples, sampleRate) ?: return null
        // For example, 32000 samples at 16000 Hz gives 2000 ms; sampleRate must be non-zero.
        val durationMs = samples.size * 1000L / sampleRate
        return SherpaWordTimestamps.build(r, durationMs)
    }

    /**
     * IOException from reading propagates, unlike recognition failures, which give null.
     */
    @Throws(IOException::class)
    fun recognizeTimed(wavPath: String): AsrTimedResult? {
        val pcm =
                AudioFile.readWavMonoFloat(
                        wavPath,
                        16000,
                )
        // Uses the rate returned with the PCM, not the constant, for decoding and timing.
        return recognizeTimed(pcm.samples, pcm.sampleRate)
    }

    fun isReady(): Boolean = recognizer != null

    fun release() {
        // Calling release again does nothing.
        recognizer?.release()
        recognizer = null
    }
}
