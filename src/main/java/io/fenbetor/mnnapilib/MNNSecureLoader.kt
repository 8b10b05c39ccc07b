/*
 * Gates MNN use behind a check done by the native library: verify runs it once and caches the
 * first success in a volatile flag, so later calls return at once. A failed check throws
 * SecurityException. enforce repeats the native check on every call, with no caching. The digest
 * methods only log what the library computes.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import android.util.Log

/**
 * MNN 加载前的“签名鉴权”入口：统一调用本地 so 的校验。
 * - 在任何会触发 MNN 逻辑的入口处（如初始化模型前）调用 MNNSecureLoader.verify(...) 即可。
 */
object MNNSecureLoader {

    private const val TAG = "MNNSecureLoader"

    /** 停用鉴权校验（已废弃且无效）：调用只会打印警告。 */
    @Deprecated(
        message = "校验不可关闭",
        level = DeprecationLevel.WARNING
    )
    fun disableCheck() {
        Log.w(TAG, "disableCheck() 已废弃且无效：鉴权不可关闭")
    }

    @Deprecated(
        message = "校验不可关闭",
        level = DeprecationLevel.WARNING
    )
    fun enableCheckAgain() {
        // Clears the cached success, so the next verify call runs the native check again.
        isVerified = false
    }

    @Volatile private var isVerified = false

    /** 入口鉴权：首次成功后缓存，失败则抛 SecurityException */
    fun verify(context: Context) {
        // Concurrent first calls can each reach the native check, because the flag is set only
        // after a success.
        if (isVerified) return
        val ok = MnnAuthNative.verify()
        if (!ok) {
            Log.e(TAG, "❌ 未授权应用: ${context.packageName}")
            throw SecurityException("Unauthorized package: ${context.packageName}")
        }
        // Set only after success, so a failed call leaves it false and the next call retries.
        isVerified = true
        Log.d(TAG, "✅ 鉴权通过: ${context.packageName}")
    }

    /** 方法级鉴权（失败抛 SecurityException） */
    fun enforce() {
        if (!MnnAuthNative.enforce()) {
            Log.e(TAG, "❌ 鉴权失败 (enforce)")
            throw SecurityException("Unauthorized app")
        }
    }

    /** 调试：打印 so 计算的指纹摘要 */
    fun printAuthDigest(context: Context) {
        // Comes back empty when the native library cannot be loaded.
        val d = MnnAuthNative.authDigest()
        Log.i(TAG, "📦 ${context.packageName} -> auth digest: $d")
    }

    /** 兼容旧名：仍可调用，内部走 authDigest */
    @Deprecated("改用 printAuthDigest", ReplaceWith("printAuthDigest(context)"))
    fun printCurrentPackageHash(context: Context) {
        printAuthDigest(context)
    }
}
