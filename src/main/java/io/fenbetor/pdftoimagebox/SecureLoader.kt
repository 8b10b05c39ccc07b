/*
 * Gates library use on PdfBoxAuthNative. verify runs the check until one succeeds and then caches
 * that success, while enforce checks on every call; both throw SecurityException when the check
 * fails.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.util.Log

object SecureLoader {

    private const val TAG = "PdfBoxSecureLoader"

    /**
     * Volatile so a success set on one thread is seen by others; it stays false after a failure,
     * so later verify calls check again.
     */
    @Volatile
    private var isVerified = false

    /**
     * 初始化校验
     */
    fun verify(context: Context) {

        if (isVerified) return

        val ok = PdfBoxAuthNative.verify()

        if (!ok) {
            Log.e(TAG, "❌ 未授权应用: ${context.packageName}")
            throw SecurityException("Unauthorized package: ${context.packageName}")
        }

        isVerified = true
        Log.d(TAG, "✅ 鉴权通过: ${context.packageName}")
    }

    /**
     * 运行期强制校验
     */
    fun enforce() {

        // Unlike verify, nothing is cached here, so the native check runs on each call.
        val ok = PdfBoxAuthNative.enforce()

        if (!ok) {
            Log.e(TAG, "❌ 鉴权失败 (enforce)")
            throw SecurityException("Unauthorized app")
        }
    }

    fun printAuthDigest(context: Context) {
        val digest = PdfBoxAuthNative.authDigest()

        Log.i(TAG, "📦 ${context.packageName} -> auth digest: $digest")
    }
}
