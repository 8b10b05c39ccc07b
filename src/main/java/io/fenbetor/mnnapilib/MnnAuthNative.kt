/*
 * Wraps the mnnauth native library and loads it on first use. When loading fails, each call
 * returns false or an empty string, so callers see a failed check rather than a load exception.
 */
package io.fenbetor.mnnapilib

object MnnAuthNative {

    @Volatile private var libLoaded = false

    private fun ensureLib(): Boolean {
        if (libLoaded) return true
        return try {
            System.loadLibrary("mnnauth")
            // Marked only after a successful load, so a failed load is retried on the next call.
            libLoaded = true
            true
        } catch (t: Throwable) {
            // 这里不抛出，交由调用方决定怎么处理
            false
        }
    }

    fun verify(): Boolean {
        return if (ensureLib()) nativeVerify() else false
    }

    fun enforce(): Boolean {
        return if (ensureLib()) nativeEnforce() else false
    }

    fun authDigest(): String {
        return if (ensureLib()) nativeAuthDigest() else ""
    }

    private external fun nativeVerify(): Boolean
    private external fun nativeEnforce(): Boolean
    private external fun nativeAuthDigest(): String
}
