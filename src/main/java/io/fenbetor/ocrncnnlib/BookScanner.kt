/*
 * Wraps a native book-edge scanner and gates each public call on an initialized flag. Before init
 * succeeds, processFrame returns a placeholder result carrying a status message, the image getters
 * return null, and the setters and reset do nothing, so thresholds set before init are dropped.
 * Once initialized, processFrame passes the bitmap to native code and parses its JSON reply into a
 * BookScanResult.
 */
package io.fenbetor.ocrncnnlib

import android.graphics.Bitmap

/**
 * 书籍边界检测器（阻塞式调用）
 */
class BookScanner {

    companion object {
        /**
         * Runs when the class is first initialized, and a load failure is not caught here.
         */
        init {
            System.loadLibrary("ocrncnnlib")
        }
    }

    private var isInitialized = false

    fun init(): Boolean {
        if (isInitialized) return true
        // A false result leaves the flag false, so a later init call tries again.
        isInitialized = nativeInit()
        return isInitialized
    }

    fun release() {
        if (isInitialized) {
            nativeRelease()
            // Clearing the flag lets init start the native side again after release.
            isInitialized = false
        }
    }

    fun reset() {
        if (isInitialized) {
            nativeReset()
        }
    }

    /**
     * 处理一帧画面（阻塞调用）
     */
    fun processFrame(bitmap: Bitmap): BookScanResult {
        if (!isInitialized) {
            // Status carries the uninitialized message, and all other fields are zero, false or
            // empty.
            return BookScanResult(false, false, emptyList(), 0f, "引擎未初始化", 0)
        }
        val json = nativeProcessFrame(bitmap)
        return BookScanResult.fromJson(json)
    }

    fun getCroppedImage(): Bitmap? {
        if (!isInitialized) return null
        return nativeGetCroppedImage()
    }

    fun getOriginalImage(): Bitmap? {
        if (!isInitialized) return null
        return nativeGetOriginalImage()
    }

    fun setMotionThreshold(threshold: Float) {
        if (isInitialized) nativeSetMotionThreshold(threshold)
    }

    fun setBlurThreshold(threshold: Float) {
        if (isInitialized) nativeSetBlurThreshold(threshold)
    }

    fun setStaticFramesRequired(frames: Int) {
        if (isInitialized) nativeSetStaticFramesRequired(frames)
    }

    fun setMinAreaRatio(ratio: Float) {
        if (isInitialized) nativeSetMinAreaRatio(ratio)
    }

    fun setHashThreshold(threshold: Int) {
        if (isInitialized) nativeSetHashThreshold(threshold)
    }

    // ==================== JNI 方法 ====================
    private external fun nativeInit(): Boolean
    private external fun nativeRelease()
    private external fun nativeReset()
    private external fun nativeProcessFrame(bitmap: Bitmap): String
    private external fun nativeGetCroppedImage(): Bitmap?
    private external fun nativeGetOriginalImage(): Bitmap?
    private external fun nativeSetMotionThreshold(threshold: Float)
    private external fun nativeSetBlurThreshold(threshold: Float)
    private external fun nativeSetStaticFramesRequired(frames: Int)
    private external fun nativeSetMinAreaRatio(ratio: Float)
    private external fun nativeSetHashThreshold(threshold: Int)
}
