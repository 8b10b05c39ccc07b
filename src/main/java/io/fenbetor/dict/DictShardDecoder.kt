package io.fenbetor.dict

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * 词典分片解码器
 *
 * 格式结构：
 * ┌──────────────┬────────────────────┐
 * │ data version │  encrypted_data    │
 * │  (4 字节)    │    (动态长度)       │
 * │  LITTLE_END  │                    │
 * └──────────────┴────────────────────┘
 *
 * 解码步骤：
 * 1. 读取前 4 字节，小端序整数 → 数据版本号
 * 2. 对其余数据进行 XOR 解密（循环密钥）
 * 3. 解密后的数据用 Inflater（zlib）解压
 * 4. 返回结构化数据（版本号、word→index 文本）
 */
object DictShardDecoder {

    // XOR 密钥
    private val XOR_KEY = "REPLACE_WITH_XOR_KEY".toByteArray(Charsets.UTF_8)

    /**
     * 解码结果数据类
     * @param success 是否成功
     * @param version 数据版本号
     * @param text 分片内容（word→index 的文本映射）
     * @param error 错误信息（失败时）
     */
    data class DecodeResult(
        val success: Boolean,
        val version: Int = 0,
        val text: String = "",
        val error: String? = null
    )

    /**
     * 从文件解码分片数据
     * @param filePath 分片文件的绝对路径
     * @return 解码结果
     */
    fun decodeFile(filePath: String): DecodeResult {
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                return DecodeResult(false, error = "文件不存在: $filePath")
            }
            decodeBytes(file.readBytes())
        } catch (e: Exception) {
            DecodeResult(false, error = "解码失败: ${e.message}")
        }
    }

    /**
     * 从字节数组解码分片数据
     * @param data 完整的分片文件内容
     * @return 解码结果
     */
    fun decodeBytes(data: ByteArray): DecodeResult {
        return try {
            // 1. 读取数据版本号（前4字节，小端序）
            if (data.size < 4) {
                return DecodeResult(false, error = "数据太短，至少需要 4 字节")
            }
            val version = ByteBuffer.wrap(data, 0, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int

            // 2. 解密数据（整段 XOR）
            val encrypted = data.copyOfRange(4, data.size)
            val decrypted = xorDecrypt(encrypted)

            // 3. zlib 解压 → 直接得到 word→index 文本
            val decompressed = inflate(decrypted)

            // 4. 将字节转为 UTF-8 字符串（word→index 的文本映射）
            val text = String(decompressed, Charsets.UTF_8)

            DecodeResult(true, version, text)
        } catch (e: Exception) {
            DecodeResult(false, error = "解码失败: ${e.message}")
        }
    }

    /**
     * 对字节数组进行 XOR 解密（循环使用密钥）
     */
    private fun xorDecrypt(data: ByteArray): ByteArray {
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor XOR_KEY[i % XOR_KEY.size].toInt()).toByte()
        }
        return result
    }

    /**
     * 使用 Java 原生 Inflater 解压 zlib 数据
     */
    private fun inflate(compressed: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(compressed)
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0) break
                outputStream.write(buffer, 0, count)
            }
        } finally {
            inflater.end()
        }
        return outputStream.toByteArray()
    }
}
