/*
 * Loads the pdfboxauth native library on first use and forwards verify, enforce and digest calls
 * to it. Each call returns false or an empty string when the library cannot be loaded.
 */
package io.fenbetor.pdftoimagebox

object PdfBoxAuthNative {
    @Volatile
    private var libLoaded = false

    private fun ensureLib(): Boolean {
        // A failed load leaves libLoaded false, so every later call retries loadLibrary.
        if (libLoaded) return true
        return try {
            System.loadLibrary("pdfboxauth")
            libLoaded = true
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun verify(): Boolean = if (ensureLib()) nativeVerify() else false

    fun enforce(): Boolean = if (ensureLib()) nativeEnforce() else false

    fun authDigest(): String = if (ensureLib()) nativeAuthDigest() else ""

    private external fun nativeVerify(): Boolean
    private external fun nativeEnforce(): Boolean
    private external fun nativeAuthDigest(): String
}
