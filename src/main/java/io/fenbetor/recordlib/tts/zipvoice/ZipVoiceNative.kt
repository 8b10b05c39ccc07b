/*
 * Declares the Kotlin side of a JNI bridge to a native speech synthesizer. ensureLoaded must run
 * before any external function is called, because an external call fails with UnsatisfiedLinkError
 * until its library is loaded. nativeCreate returns a Long handle, and every other native function
 * takes that handle as its first argument. The cached synthesis functions take only target input,
 * and rely on an earlier prepare call made on the same handle.
 */
package io.fenbetor.recordlib.tts.zipvoice

import android.util.Log

/**
 * Raw JNI bindings to libzipvoice-jni.so.
 *
 * [ensureLoaded] loads onnxruntime before the JNI lib.
 *
 * Apps should use [ZipVoiceEngine] instead.
 */
object ZipVoiceNative {
    private const val TAG = "ZipVoiceNative"

    /**
     * Set only after both loads succeed. If loading zipvoice-jni throws, the flag stays false and
     * a later call retries the whole sequence.
     */
    @Volatile private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        // Any caller after the first successful load returns here, so the loads run once per
        // process.
        if (loaded) return
        // Try loading onnxruntime explicitly first; on failure, fall back to
        // the linker resolving it as a dependency of the JNI lib.
        try {
            System.loadLibrary("onnxruntime")
        } catch (e: Throwable) {
            Log.w(TAG, "loadLibrary onnxruntime: ${e.message}; relying on jvm linker")
        }
        // No catch here, so a failure reaches the caller and loaded is left false.
        System.loadLibrary("zipvoice-jni")
        loaded = true
    }

    /**
     * The returned handle is what nativeDestroy takes.
     */
    @JvmStatic external fun nativeCreate(
        modelDir: String,
        vocoderPath: String,
        enLexiconPath: String,
        numThreads: Int,
        accelerator: String,
    ): Long

    @JvmStatic external fun nativeDestroy(handle: Long)

    @JvmStatic external fun nativeSampleRate(handle: Long): Int

    @JvmStatic external fun nativeLastProfile(handle: Long): DoubleArray

    @JvmStatic external fun nativeSynthesizeText(
        handle: Long,
        refAudio: FloatArray, refSampleRate: Int,
        refText: String, targetText: String,
        numSteps: Int, speed: Float, tShift: Float,
        guidanceScale: Float, featScale: Float,
        targetRms: Float, seed: Long,
    ): FloatArray?

    @JvmStatic external fun nativeSynthesizeTokens(
        handle: Long,
        refAudio: FloatArray, refSampleRate: Int,
        refTokens: LongArray, targetTokens: LongArray,
        numSteps: Int, speed: Float, tShift: Float,
        guidanceScale: Float, featScale: Float,
        targetRms: Float, seed: Long,
    ): FloatArray?

    // Reference voice cache ---------------------------------------------
    @JvmStatic external fun nativePrepareReferenceText(
        handle: Long,
        refAudio: FloatArray, refSampleRate: Int,
        refText: String,
        featScale: Float, targetRms: Float,
    ): Boolean

    @JvmStatic external fun nativePrepareReferenceTokens(
        handle: Long,
        refAudio: FloatArray, refSampleRate: Int,
        refTokens: LongArray,
        featScale: Float, targetRms: Float,
    ): Boolean

    @JvmStatic external fun nativeHasCache(handle: Long): Boolean

    @JvmStatic external fun nativeClearCache(handle: Long)

    /**
     * Unlike nativeSynthesizeText, this takes no reference audio or text.
     */
    @JvmStatic external fun nativeSynthesizeCachedText(
        handle: Long,
        targetText: String,
        numSteps: Int, speed: Float, tShift: Float,
        guidanceScale: Float, featScale: Float,
        targetRms: Float, seed: Long,
    ): FloatArray?

    @JvmStatic external fun nativeSynthesizeCachedTokens(
        handle: Long,
        targetTokens: LongArray,
        numSteps: Int, speed: Float, tShift: Float,
        guidanceScale: Float, featScale: Float,
        targetRms: Float, seed: Long,
    ): FloatArray?
}
