/*
 * Loads the alignment JNI libraries once and declares the native entry points; the create calls
 * return a Long handle that the align calls take and nativeDestroy releases.
 */
package io.fenbetor.recordlib.align

internal object AlignerNative {
    @Volatile private var loaded = false

    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("onnxruntime")
        System.loadLibrary("aligner-jni")
        // The flag is set only after both loads succeed, so a failed load is retried on the next
        // call, and @Synchronized stops concurrent callers from loading twice.
        loaded = true
    }

    external fun nativeCreate(modelPath: String, weightsPackPath: String?, blankId: Int, silenceId: Int, numThreads: Int, ctcStride: Int): Long
    external fun nativeCreateFromPack(alignpackPath: String, key: String, blankId: Int, silenceId: Int, numThreads: Int, ctcStride: Int): Long
    external fun nativeAlign(handle: Long, audio: FloatArray, phonemes: IntArray): FloatArray?
    external fun nativeAlignIpa(handle: Long, audio: FloatArray, ipaTokens: Array<String>): Array<Any>?
    external fun nativeDestroy(handle: Long)
}
