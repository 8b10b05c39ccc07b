/*
 * Wraps a native phoneme recognizer that is reached through a numeric handle. init loads the
 * native libraries and creates the handle. Every recognition and language call then checks the
 * handle before passing it to native code, and release destroys it. The WAV overloads read the
 * file into mono float samples and pass them to the PCM versions. The detailed path splits each
 * tab-separated native line into a frame with its phone candidates.
 */
package io.fenbetor.recordlib.phoneme

import android.util.Log
import io.fenbetor.recordlib.audio.AudioFile
import java.io.IOException

class PhonemeRecognizer {

    /**
     * Zero means no native instance exists. It is set only by init and cleared by release.
     */
    private var handle: Long = 0L

    val isReady: Boolean get() = handle != 0L

    data class Language(val iso: String, val glotto: String, val name: String) {
        /**
         * Uses the ISO code when present and falls back to the Glottocode otherwise.
         */
        val code: String get() = if (iso.isNotEmpty()) iso else glotto
        /**
         * For example, name "English" with iso "eng" gives "English (eng)", and a blank name with
         * iso "eng" gives just "eng".
         */
        val display: String get() = when {
            name.isNotEmpty() && iso.isNotEmpty() -> "$name ($iso)"
            name.isNotEmpty()                     -> "$name ($glotto)"
            iso.isNotEmpty()                      -> iso
            else                                  -> glotto
        }
    }

    /** @param key pack 解密密钥；明文 pack 用 ""（默认） */
    @Synchronized
    fun init(packPath: String, key: String = DEFAULT_KEY): Boolean {
        // Returns true without creating a new instance, so a second init with another pack keeps
        // the first pack loaded until release.
        if (handle != 0L) { Log.w(TAG, "already initialized; release() first"); return true }
        // The libraries must be loaded before any external function is called.
        PhonemeRecognizerNative.ensureLoaded()
        handle = PhonemeRecognizerNative.nativeCreate(packPath, key)
        if (handle == 0L) {
            Log.e(TAG, "nativeCreate failed for $packPath")
            return false
        }
        return true
    }

    fun listLanguages(): List<Language> {
        check(isReady) { "PhonemeRecognizer not initialized" }
        // A null array becomes an empty list, and missing tab fields become empty strings.
        val raw = PhonemeRecognizerNative.nativeListLanguages(handle) ?: return emptyList()
        return raw.map {
            val p = it.split('\t')
            Language(
                iso    = p.getOrElse(0) { "" },
                glotto = p.getOrElse(1) { "" },
                name   = p.getOrElse(2) { "" }
            )
        }
    }

    /**
     * 音素识别（PCM）。
     * @param lang        ISO/Glottocode 语言代码
     * @param timestamp   true 返回带音素边界的结果；false 返回裸音素
     */
    fun recognize(
        audio: FloatArray,
        sampleRate: Int,
        lang: String = "",
        timestamp: Boolean = false
    ): String {
        check(isReady) { "PhonemeRecognizer not initialized" }
        require(audio.isNotEmpty()) { "audio is empty" }
        // A null native result is turned into an IllegalStateException instead of being returned.
        return PhonemeRecognizerNative.nativeRecognize(
            handle, audio, sampleRate, lang, timestamp
        ) ?: error("nativeRecognize returned null (check logcat)")
    }

    /** WAV 包装。 */
    @Throws(IOException::class)
    fun recognize(
        wavPath: String,
        lang: String = "",
        timestamp: Boolean = false
    ): String {
        val pcm = AudioFile.readWavMonoFloat(wavPath)
        return recognize(pcm.samples, pcm.sampleRate, lang, timestamp)
    }

    /**
     * top-k 详细识别（PCM 版）。
     *
     * @param topk 每帧返回候选数
     */
    fun recognizeDetailed(
        audio: FloatArray,
        sampleRate: Int,
        lang: String = "",
        topk: Int = 3
    ): List<PhoneFrame> {
        check(isReady) { "PhonemeRecognizer not initialized" }
        require(audio.isNotEmpty()) { "audio is empty" }
        val raw = PhonemeRecognizerNative.nativeRecognizeTopk(
            handle, audio, sampleRate, lang, topk
        ) ?: error("nativeRecognizeTopk returned null (check logcat)")
        return raw.map { line ->
            val parts = line.split('\t')
            // An index or time that is missing or cannot be parsed becomes 0, so the line is still
            // kept.
            val frameIdx = parts.getOrElse(0) { "0" }.toIntOrNull() ?: 0
            val timeSec  = parts.getOrElse(1) { "0" }.toFloatOrNull() ?: 0f
            val candidates = mutableListOf<PhoneCandidate>()
            var k = 2
            // Reads phone/probability pairs starting at field 2, and drops a trailing unpaired
            // field. For example, "5\t0.1\ta\t0.7\tb" gives one candidate, a with 0.7.
            while (k + 1 < parts.size) {
                val phone = parts[k]
                val prob  = parts[k + 1].toFloatOrNull() ?: 0f
                candidates.add(PhoneCandidate(phone, prob))
                k += 2
            }
            PhoneFrame(frameIdx, timeSec, candidates)
        }
    }

    @Throws(IOException::class)
    fun recognizeDetailed(
        wavPath: String,
        lang: String = "",
        topk: Int = 3
    ): List<PhoneFrame> {
        val pcm = AudioFile.readWavMonoFloat(wavPath)
        return recognizeDetailed(pcm.samples, pcm.sampleRate, lang, topk)
    }

    @Synchronized
    fun release() {
        // The guard makes repeated release calls do nothing, and a later init can create a fresh
        // handle.
        if (handle != 0L) {
            PhonemeRecognizerNative.nativeDestroy(handle)
            handle = 0L
        }
    }

    data class PhoneCandidate(val phone: String, val prob: Float)

    /**
     * 单帧识别结果：top-k 候选按概率降序排列。
     */
    data class PhoneFrame(
        val frameIndex: Int,
        val timeSec: Float,
        val candidates: List<PhoneCandidate>
    ) {
        val best: PhoneCandidate? get() = candidates.firstOrNull()
        /**
         * Ratio of the top probability to the second, so 0.6 and 0.2 give 3. It is infinite when
         * there are fewer than two candidates or the second probability is not positive.
         */
        val confidenceMargin: Float
            get() = if (candidates.size < 2) Float.POSITIVE_INFINITY
                    else if (candidates[1].prob > 0f) candidates[0].prob / candidates[1].prob
                    else Float.POSITIVE_INFINITY
    }

    companion object {
        private const val TAG = "PhonemeRecognizer"
        /** 明文 pack 用空密钥。 */
        const val DEFAULT_KEY = ""
    }
}
