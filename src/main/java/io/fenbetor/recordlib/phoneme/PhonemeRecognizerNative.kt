/*
 * Holds the JNI entry points for the recognizer. ensureLoaded loads onnxruntime and then
 * phoneme-jni, and does this once per process. Every other function takes the handle returned by
 * nativeCreate.
 */
package io.fenbetor.recordlib.phoneme

/**
 * JNI 桥。
 */
internal object PhonemeRecognizerNative {

    @Volatile private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("onnxruntime")
        System.loadLibrary("phoneme-jni")
        // The flag is set only after both loads succeed, so a load that throws is tried again on
        // the next call.
        loaded = true
    }

    external fun nativeCreate(packPath: String, key: String): Long

    external fun nativeDestroy(handle: Long)

    /** 每行 "iso\tglotto\tname"。 */
    external fun nativeListLanguages(handle: Long): Array<String>?

    external fun nativeRecognize(
        handle: Long,
        audio: FloatArray,
        sampleRate: Int,
        lang: String,
        withTimestamp: Boolean,
    ): String?

    /**
     * 每行结构（tab 分隔）：
     *   frameIndex (int) | timeSec (float) | phone1 | prob1 | phone2 | prob2 | ...
     */
    external fun nativeRecognizeTopk(
        handle: Long,
        audio: FloatArray,
        sampleRate: Int,
        lang: String,
        topk: Int,
    ): Array<String>?
}
