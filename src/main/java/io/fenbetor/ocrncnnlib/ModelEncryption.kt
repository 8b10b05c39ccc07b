/*
 * Pairs an enabled flag with raw key bytes, overriding equality and hashing so both use the key's
 * contents.
 */
package io.fenbetor.ocrncnnlib

/**
 * 模型加密数据类
 */
data class ModelEncryption(
    val enabled: Boolean = false,
    val key: ByteArray = byteArrayOf()
) {
    // 按数组内容比较密钥
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ModelEncryption

        if (enabled != other.enabled) return false
        if (!key.contentEquals(other.key)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        // The usual 31 multiplier with the key's content hash gives instances that are equal under
        // equals the same hash.
        result = 31 * result + key.contentHashCode()
        return result
    }
}
