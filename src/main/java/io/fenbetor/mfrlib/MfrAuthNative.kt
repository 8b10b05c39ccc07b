/*
 * Wraps three JNI calls from the native library "mfrauth" and loads that library the first time
 * one is needed. If loading throws, verify and enforce return false and authDigest returns an
 * empty string, so no native call is made.
 */
package io.fenbetor.mfrlib

/**
 * =====================================================
 * MFR Auth Native Bridge
 * =====================================================
 */
object MfrAuthNative {

    @Volatile
    private var libLoaded = false

    /** 懒加载 native 库 */
    private fun ensureLib(): Boolean {
        // The flag is set only after a load succeeds. A failed load leaves it false, so the next
        // call tries to load the library again.
        if (libLoaded) return true
        return try {
            System.loadLibrary("mfrauth")
            libLoaded = true
            true
        } catch (_: Throwable) {
            false
        }
    }

    // ---------- Kotlin Public API ----------

    fun verify(): Boolean {
        if (!ensureLib()) return false
        return nativeVerify()
    }

    fun enforce(): Boolean {
        if (!ensureLib()) return false
        return nativeEnforce()
    }

    fun authDigest(): String {
        if (!ensureLib()) return ""
        return nativeAuthDigest()
    }

    // ---------- JNI Native 方法绑定 ----------

    private external fun nativeVerify(): Boolean

    private external fun nativeEnforce(): Boolean

    private external fun nativeAuthDigest(): String
}
