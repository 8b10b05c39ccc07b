/*
 * Singleton bridge to the native "mobilib" library, which it loads the first time the object is
 * touched. It offers a one-time package check and external calls that act on Long handles.
 * nativeInit returns a handle that the load, query, write and convert calls take, and nativeFree
 * receives it. The flow-part calls take a second Long and are paired with nativeParseRawml, which
 * receives a LongArray, and with nativeFreeRawml.
 */
package io.fenbetor.mobilib

import android.content.Context

object MobiJni {
    /**
     * Set only after a successful native check, so a failed check leaves it false and the next
     * call runs the native check again.
     */
    private var isVerified = false
    
    init {
        try {
            System.loadLibrary("mobilib")
        } catch (e: UnsatisfiedLinkError) {
            // Throwing here inside object initialization surfaces as an initialization error on
            // first access to MobiJni, with the link error kept as the cause.
            throw RuntimeException("无法加载库: ${e.message}", e)
        }
    }

    // 包名验证
    fun verifyPackage(context: Context) {
        if (isVerified) return
        
        val result = nativeVerifyPackage(context)
        if (!result) {
            // Callers must catch SecurityException.
            throw SecurityException("Unauthorized package: ${context.packageName}")
        }
        isVerified = true
    }

    // Native 方法声明
    private external fun nativeVerifyPackage(context: Context): Boolean
    external fun nativeInit(): Long
    external fun nativeLoadFile(mobiPtr: Long, filePath: String): Int
    external fun nativeFree(mobiPtr: Long)
    external fun nativeGetTitle(mobiPtr: Long): String
    external fun nativeGetAuthor(mobiPtr: Long): String
    external fun nativeGetRawml(mobiPtr: Long): String
    external fun nativeDetectFormat(filePath: String): String
    external fun nativeWriteMobiFile(mobiPtr: Long, outputPath: String): Int
    external fun nativeConvertToEpub(mobiPtr: Long, outputPath: String): Int
    external fun nativeGetTextMaxSize(mobiPtr: Long): Long
    external fun nativeParseRawml(mobiPtr: Long, rawmlPtrRef: LongArray): Int
    external fun nativeGetFlowPartsCount(mobiPtr: Long, rawmlPtr: Long): Int
    external fun nativeGetFlowPartContent(mobiPtr: Long, rawmlPtr: Long, index: Int): String
    external fun nativeUpdateFlowPartContent(rawmlPtr: Long, index: Int, htmlContent: String): Int
    external fun nativeFreeRawml(rawmlPtr: Long)
}
