package io.fenbetor.ttslib

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 语音风格向量 — 从二进制文件加载
 *
 * 二进制格式:
 * ```
 * [4 bytes] ttl_ndim: Int32 (LE)
 * [ttl_ndim × 4 bytes] ttl_shape: Int32 数组 (LE)
 * [N bytes] ttl_values: Float32 数组 (LE)
 * [4 bytes] dp_ndim: Int32 (LE)
 * [dp_ndim × 4 bytes] dp_shape: Int32 数组 (LE)
 * [M bytes] dp_values: Float32 数组 (LE)
 * ```
 */
data class VoiceStyle(
    /** TTL 风格向量展平 */
    val ttl: FloatArray,
    /** TTL 维度 */
    val ttlDims: IntArray,
    /** DP 风格向量展平 */
    val dp: FloatArray,
    /** DP 维度 */
    val dpDims: IntArray
) {
    companion object {
        /**
         * 从字节数组加载 VoiceStyle
         *
         * @param data 二进制数据
         * @return VoiceStyle 实例
         */
        fun fromBinary(data: ByteArray): VoiceStyle {
            val buf = ByteBuffer.wrap(data)
            buf.order(ByteOrder.LITTLE_ENDIAN)

            return fromBuffer(buf)
        }

        /**
         * 从 ByteBuffer 加载
         *
         * @param buf 已设置 LITTLE_ENDIAN 字节序的 ByteBuffer
         * @return VoiceStyle 实例
         */
        fun fromBuffer(buf: ByteBuffer): VoiceStyle {
            val ttlNdim = buf.int
            val ttlDims = IntArray(ttlNdim) { buf.int }
            val ttlSize = ttlDims.fold(1) { acc, d -> acc * d }
            val ttl = FloatArray(ttlSize) { buf.float }

            val dpNdim = buf.int
            val dpDims = IntArray(dpNdim) { buf.int }
            val dpSize = dpDims.fold(1) { acc, d -> acc * d }
            val dp = FloatArray(dpSize) { buf.float }

            return VoiceStyle(ttl, ttlDims, dp, dpDims)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoiceStyle) return false
        return ttl.contentEquals(other.ttl) && dp.contentEquals(other.dp)
    }

    override fun hashCode(): Int {
        return 31 * ttl.contentHashCode() + dp.contentHashCode()
    }
}
