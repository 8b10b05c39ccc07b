package io.fenbetor.recordlib.tts.zipvoice

import android.util.Log

/**
 * High-level ZipVoice TTS engine.
 *
 * Owns a native ZipVoice handle and produces samples from
 * `(refAudio, refText, targetText)` in one routine.
 *
 * Lifecycle: [init] → [synthesize] * → [release].
 *
 * Reference audio: [synthesize] takes FloatArray in [-1,1] mono at
 * [refSampleRate]. The text variants take the original text; the
 * *FromTokens variants take pre-tokenized input.
 *
 * Threading: calling [release] while [synthesize] is in-flight is undefined.
 * Caller is responsible for ordering.
 */
class ZipVoiceEngine {

    private var handle: Long = 0L

    val isReady: Boolean get() = handle != 0L

    /** Sample rate of the decoder output, or 0 when not initialized. */
    val sampleRate: Int get() = if (handle != 0L) ZipVoiceNative.nativeSampleRate(handle) else 0

    /**
     * Create the native engine. Returns true on success, or if already
     * initialized.
     *
     * [vocoderPath], [enLexiconPath], [numThreads] and [accelerator] are
     * optional and passed through to the native engine.
     */
    @Synchronized
    fun init(
        modelDir: String,
        vocoderPath: String = "",
        enLexiconPath: String = "",
        numThreads: Int = 2,
        accelerator: String = "",
    ): Boolean {
        if (handle != 0L) {
            Log.w(TAG, "already initialized; release() first")
            return true
        }
        ZipVoiceNative.ensureLoaded()
        handle = ZipVoiceNative.nativeCreate(
            modelDir, vocoderPath, enLexiconPath, numThreads, accelerator,
        )
        if (handle == 0L) {
            Log.e(TAG, "nativeCreate failed (modelDir=$modelDir)")
            return false
        }
        return true
    }

    /**
     * Synthesis result.
     * @param samples float32 PCM at [sampleRate].
     */
    data class Result(val samples: FloatArray, val sampleRate: Int) {
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * Text-based synthesis.
     *
     * @param refAudio  mono float PCM in [-1,1] at [refSampleRate].
     * @param refText   transcript of [refAudio].
     * @param targetText text to synthesize in voice of [refAudio].
     * @param numSteps  number of sampling steps (4 default).
     * @param speed     decoder speed (1.0 default).
     * @param tShift    time-shift (0.5 default).
     * @param guidanceScale guidance scale (1.0 default).
     * @param featScale scale for reference features (0.1 default).
     * @param targetRms target RMS (0.1 default).
     * @param seed      RNG seed (666 default).
     */
    fun synthesize(
        refAudio: FloatArray,
        refSampleRate: Int,
        refText: String,
        targetText: String,
        numSteps: Int = 4,
        speed: Float = 1.0f,
        tShift: Float = 0.5f,
        guidanceScale: Float = 1.0f,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
        seed: Long = 666L,
    ): Result {
        check(isReady) { "ZipVoiceEngine not initialized" }
        require(refAudio.isNotEmpty()) { "refAudio is empty" }
        require(refText.isNotBlank()) { "refText is blank" }
        require(targetText.isNotBlank()) { "targetText is blank" }
        val out = ZipVoiceNative.nativeSynthesizeText(
            handle, refAudio, refSampleRate, refText, targetText,
            numSteps, speed, tShift, guidanceScale, featScale, targetRms, seed,
        ) ?: throw IllegalStateException("nativeSynthesizeText returned null (check logcat)")
        return Result(out, sampleRate)
    }

    /**
     * Token-based synthesis: caller supplies pre-tokenized int64 tokens,
     * skipping the text frontend.
     */
    fun synthesizeFromTokens(
        refAudio: FloatArray,
        refSampleRate: Int,
        refTokens: LongArray,
        targetTokens: LongArray,
        numSteps: Int = 4,
        speed: Float = 1.0f,
        tShift: Float = 0.5f,
        guidanceScale: Float = 1.0f,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
        seed: Long = 666L,
    ): Result {
        check(isReady) { "ZipVoiceEngine not initialized" }
        require(refAudio.isNotEmpty()) { "refAudio is empty" }
        require(refTokens.isNotEmpty()) { "refTokens is empty" }
        require(targetTokens.isNotEmpty()) { "targetTokens is empty" }
        val out = ZipVoiceNative.nativeSynthesizeTokens(
            handle, refAudio, refSampleRate, refTokens, targetTokens,
            numSteps, speed, tShift, guidanceScale, featScale, targetRms, seed,
        ) ?: throw IllegalStateException("nativeSynthesizeTokens returned null (check logcat)")
        return Result(out, sampleRate)
    }

    /** Stage times (ms) of the most recent synthesize call. */
    data class Profile(
        val prepMs: Double,
        val encoderMs: Double,
        val decoderMs: Double,
        val vocoderMs: Double,
    ) {
        val totalMs: Double get() = prepMs + encoderMs + decoderMs + vocoderMs
        override fun toString(): String = "prep=%.0f enc=%.0f dec=%.0f voc=%.0f total=%.0f ms".format(
            prepMs, encoderMs, decoderMs, vocoderMs, totalMs,
        )
    }

    /** Most recent synthesize profile; missing stages read as zero. */
    fun lastProfile(): Profile {
        check(isReady) { "ZipVoiceEngine not initialized" }
        val raw = ZipVoiceNative.nativeLastProfile(handle)
        return Profile(
            prepMs = raw.getOrElse(0) { 0.0 },
            encoderMs = raw.getOrElse(1) { 0.0 },
            decoderMs = raw.getOrElse(2) { 0.0 },
            vocoderMs = raw.getOrElse(3) { 0.0 },
        )
    }

    @Synchronized
    fun release() {
        if (handle != 0L) {
            ZipVoiceNative.nativeDestroy(handle)
            handle = 0L
        }
    }

    // ---------------------------------------------------------------------
    // Reference-voice reuse. Call prepareReference* once per ref voice, then
    // call synthesizeCached* many times with the result.
    // ---------------------------------------------------------------------

    /** True if a reference has been cached and synthesizeCached* can be used. */
    val hasCachedReference: Boolean
        get() = isReady && ZipVoiceNative.nativeHasCache(handle)

    /**
     * Prepare a reference voice and cache it for synthesizeCached*.
     *
     * @return true on success.
     */
    fun prepareReference(
        refAudio: FloatArray,
        refSampleRate: Int,
        refText: String,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
    ): Boolean {
        check(isReady) { "ZipVoiceEngine not initialized" }
        require(refAudio.isNotEmpty()) { "refAudio is empty" }
        require(refText.isNotBlank()) { "refText is blank" }
        return ZipVoiceNative.nativePrepareReferenceText(
            handle, refAudio, refSampleRate, refText, featScale, targetRms,
        )
    }

    fun prepareReferenceFromTokens(
        refAudio: FloatArray,
        refSampleRate: Int,
        refTokens: LongArray,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
    ): Boolean {
        check(isReady) { "ZipVoiceEngine not initialized" }
        require(refAudio.isNotEmpty()) { "refAudio is empty" }
        require(refTokens.isNotEmpty()) { "refTokens is empty" }
        return ZipVoiceNative.nativePrepareReferenceTokens(
            handle, refAudio, refSampleRate, refTokens, featScale, targetRms,
        )
    }

    fun clearCachedReference() {
        if (isReady) ZipVoiceNative.nativeClearCache(handle)
    }

    /**
     * Synthesize with a previously prepared cached reference.
     */
    fun synthesizeCached(
        targetText: String,
        numSteps: Int = 4,
        speed: Float = 1.0f,
        tShift: Float = 0.5f,
        guidanceScale: Float = 1.0f,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
        seed: Long = 666L,
    ): Result {
        check(isReady) { "ZipVoiceEngine not initialized" }
        check(hasCachedReference) { "no cached reference; call prepareReference first" }
        require(targetText.isNotBlank()) { "targetText is blank" }
        val out = ZipVoiceNative.nativeSynthesizeCachedText(
            handle, targetText, numSteps, speed, tShift, guidanceScale, featScale, targetRms, seed,
        ) ?: throw IllegalStateException("nativeSynthesizeCachedText returned null (check logcat)")
        return Result(out, sampleRate)
    }

    fun synthesizeCachedFromTokens(
        targetTokens: LongArray,
        numSteps: Int = 4,
        speed: Float = 1.0f,
        tShift: Float = 0.5f,
        guidanceScale: Float = 1.0f,
        featScale: Float = 0.1f,
        targetRms: Float = 0.1f,
        seed: Long = 666L,
    ): Result {
        check(isReady) { "ZipVoiceEngine not initialized" }
        check(hasCachedReference) { "no cached reference; call prepareReference* first" }
        require(targetTokens.isNotEmpty()) { "targetTokens is empty" }
        val out = ZipVoiceNative.nativeSynthesizeCachedTokens(
            handle, targetTokens, numSteps, speed, tShift, guidanceScale, featScale, targetRms, seed,
        ) ?: throw IllegalStateException("nativeSynthesizeCachedTokens returned null (check logcat)")
        return Result(out, sampleRate)
    }

    companion object {
        private const val TAG = "ZipVoiceEngine"
    }
}
