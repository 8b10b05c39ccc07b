/*
 * Turns the native auth results into exceptions. verify stores its first success in a volatile
 * flag, so later calls skip the native layer. enforce asks the native layer every time. Both throw
 * SecurityException when the native result is false, which also happens when the library could not
 * be loaded.
 */
package io.fenbetor.mfrlib

import android.content.Context
import android.util.Log

/**
 * ✅ Kotlin 层包装类
 * 负责鉴权校验，验证失败时抛出异常
 */
object SecureLoader {
    @Volatile private var verified = false

    /** 验证流程（逻辑在 native 层），只在首次成功前执行 */
    fun verify(context: Context) {
        // Only success is remembered. A failed check throws, and the next call runs the native
        // check again.
        if (verified) return
        val ok = MfrAuthNative.verify()
        if (!ok) {
            Log.e("SecureLoader", "❌ 未授权应用: ${context.packageName}")
            throw SecurityException("Unauthorized app: ${context.packageName}")
        } else {
            verified = true
            Log.i("SecureLoader", "✅ 鉴权通过: ${context.packageName}")
        }
    }

    /** 强制鉴权，失败时抛出异常 */
    fun enforce() {
        val enforced = MfrAuthNative.enforce()
        if (!enforced) {
            Log.e("SecureLoader", "❌ 鉴权失败 (enforce)")
            throw SecurityException("Unauthorized app")
        }
    }

    /** 打印 auth 摘要 */
    fun printAuthDigest(context: Context) {
        // If the native library cannot be loaded, the digest is an empty string, and that empty
        // value is what gets logged.
        val digest = MfrAuthNative.authDigest()
        Log.i("SecureLoader", "📦 ${context.packageName} -> auth digest: $digest")
    }
}
