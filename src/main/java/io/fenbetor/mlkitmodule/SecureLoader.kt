/*
 * Checks the app's package name against a fixed set of hash values and throws SecurityException
 * when there is no match. A successful check is cached in isVerified, so later verify calls return
 * at once. calculatePackageHash folds each character into a 32-bit value, and printHash logs that
 * value in the Long-literal form the allowlist uses.
 */
package io.fenbetor.mlkitmodule

import android.content.Context
import android.util.Log

object SecureLoader {
    private const val K1 = 17682L
    private const val K2 = 12561L
    private const val K3 = 42338L
    private const val TAG = "MlKitSecureLoader"

    // 允许的包名哈希
    private val ALLOWED_HASHES = setOf(
        623716633L,
        831235621L
    )

    /**
     * Set only after a match, so a failed check leaves it false and each later call hashes the
     * name again and throws again.
     */
    private var isVerified = false

    fun verify(context: Context) {
        if (isVerified) return

        val packageHash = calculatePackageHash(context.packageName)
        Log.d(TAG, "Package: ${context.packageName}, Hash: 0x${packageHash.toString(16).uppercase()}")

        if (!ALLOWED_HASHES.contains(packageHash)) {
            Log.e(TAG, "Unauthorized package!")
            throw SecurityException("Unauthorized package: ${context.packageName}")
        }

        isVerified = true
        Log.d(TAG, "Package verified")
    }

    fun calculatePackageHash(packageName: String): Long {
        var hash = K1

        // Per character, the hash is multiplied by 33 through shift-and-add and masked to 32 bits,
        // XORed with the character and K2, rotated right by 3 within 32 bits, then XORed with K3.
        // An empty name returns K1 unchanged.
        for (i in packageName.indices) {
            val char = packageName[i].code
            val original = hash
            hash = hash shl 5
            hash = hash and 0xFFFFFFFFL
            hash = hash + original

            hash = hash and 0xFFFFFFFFL
            hash = hash xor char.toLong()

            hash = hash xor K2

            val rotated = (hash shl 29) or (hash shr 3)
            hash = rotated and 0xFFFFFFFFL

            hash = hash xor K3
        }

        hash = hash and 0xFFFFFFFFL
        return hash
    }

    fun printHash(context: Context) {
        val packageHash = calculatePackageHash(context.packageName)
        Log.i(TAG, "${context.packageName} -> 0x${packageHash.toString(16).uppercase()}L")
    }
}
