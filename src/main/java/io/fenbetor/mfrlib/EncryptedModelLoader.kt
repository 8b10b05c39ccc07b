/*
 * Reads an encrypted bundle, passes it through ModelDecryptor.xorDecrypt with the caller's key,
 * and splits the result into encoder bytes, decoder bytes and UTF-8 tokenizer text. The bundle
 * starts with three little-endian 64-bit lengths, followed by the three sections in that order.
 * loadFromEncryptedBundle accepts a filesystem path or an asset name and checks the header against
 * the total length before slicing. loadFromEncryptedFile reads only from the filesystem and slices
 * directly.
 */
package io.fenbetor.mfrlib

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.Charsets

/**
 * 加密模型加载器
 *
 * 用于从加密的模型文件包中加载模型数据
 */
object EncryptedModelLoader {

    private const val TAG = "EncryptedModelLoader"

    /**
     * 从加密的模型文件包加载模型
     *
     * @param context Android Context
     * @param path 加密文件路径
     * @param encryptionKey 解密密钥
     * @return Triple<encoderBytes, decoderBytes, tokenizerContent>
     */
    fun loadFromEncryptedBundle(
        context: Context,
        path: String,
        encryptionKey: ByteArray
    ): Triple<ByteArray, ByteArray, String> {
        Log.i(TAG, "🔐 开始加载加密模型: $path")

        // 1. 读取加密文件
        val encryptedData = try {
            // 首先尝试作为文件系统路径读取
            val file = File(path)
            // A regular file at the path takes precedence; only when none exists is the path
            // treated as an asset name.
            if (file.exists() && file.isFile) {
                Log.i(TAG, "   从文件系统路径读取: $path")
                file.readBytes()
            } else {
                // 否则从 assets 读取
                Log.i(TAG, "   从 assets 读取: $path")
                context.assets.open(path).use { it.readBytes() }
            }
        } catch (e: Exception) {
            // 尝试标准化文件系统路径（处理双斜杠）
            val normalizedPath = path.replace("//", "/")
            // Reached when the file read or asset open throws: doubled slashes are collapsed, e.g.
            // "a//b.bin" becomes "a/b.bin", and only the filesystem is retried, otherwise the
            // first failure is rethrown as the cause.
            val file = File(normalizedPath)
            if (file.exists() && file.isFile) {
                Log.i(TAG, "   从文件系统路径读取（标准化后）: $normalizedPath")
                file.readBytes()
            } else {
                throw IllegalArgumentException("无法找到加密文件: $path", e)
            }
        }

        Log.i(TAG, "   加密文件大小: ${encryptedData.size} bytes")

        // 2. 解密
        val decryptedData = ModelDecryptor.xorDecrypt(encryptedData, encryptionKey)
        Log.i(TAG, "   ✅ 解密完成")

        // 3. 解析文件头
        val buffer = ByteBuffer.wrap(decryptedData).order(ByteOrder.LITTLE_ENDIAN)

        // Each read advances the position by 8 bytes, so after these three it is 24, the start of
        // the encoder section.
        val encoderSize = buffer.long
        val decoderSize = buffer.long
        val tokenizerSize = buffer.long

        Log.i(TAG, "   文件头解析:")
        Log.i(TAG, "     Encoder 大小: $encoderSize bytes")
        Log.i(TAG, "     Decoder 大小: $decoderSize bytes")
        Log.i(TAG, "     Tokenizer 大小: $tokenizerSize bytes")

        // 4. 验证文件总大小
        val expectedTotalSize = 24L + encoderSize + decoderSize + tokenizerSize
        // E.g. sizes 100, 200 and 50 need exactly 24 + 100 + 200 + 50 = 374 decrypted bytes; any
        // other length rejects the bundle before slicing.
        if (expectedTotalSize != decryptedData.size.toLong()) {
            throw IllegalArgumentException(
                "文件大小不匹配: 期望 $expectedTotalSize, 实际 ${decryptedData.size}"
            )
        }

        // 5. 分离数据
        val encoderBytes = ByteArray(encoderSize.toInt())
        // Sections are read sequentially from the current position, so the encoder, decoder,
        // tokenizer order must match the bundle layout.
        buffer.get(encoderBytes)

        val decoderBytes = ByteArray(decoderSize.toInt())
        buffer.get(decoderBytes)

        val tokenizerBytes = ByteArray(tokenizerSize.toInt())
        buffer.get(tokenizerBytes)
        // The char count logged below can be smaller than tokenizerSize when the text holds
        // multi-byte UTF-8 characters.
        val tokenizerContent = String(tokenizerBytes, Charsets.UTF_8)

        Log.i(TAG, "   ✅ 模型分离完成")
        Log.i(TAG, "     Encoder: ${encoderBytes.size} bytes")
        Log.i(TAG, "     Decoder: ${decoderBytes.size} bytes")
        Log.i(TAG, "     Tokenizer: ${tokenizerContent.length} chars")

        return Triple(encoderBytes, decoderBytes, tokenizerContent)
    }

    /**
     * 从加密文件直接加载
     */
    fun loadFromEncryptedFile(
        encryptedFilePath: String,
        encryptionKey: ByteArray
    ): Triple<ByteArray, ByteArray, String> {
        Log.i(TAG, "🔐 从文件加载加密模型: $encryptedFilePath")

        // Same layout as loadFromEncryptedBundle, but the header lengths are used as read.
        val encryptedData = File(encryptedFilePath).readBytes()
        val decryptedData = ModelDecryptor.xorDecrypt(encryptedData, encryptionKey)

        // 解析文件头
        val buffer = ByteBuffer.wrap(decryptedData).order(ByteOrder.LITTLE_ENDIAN)

        val encoderSize = buffer.long
        val decoderSize = buffer.long
        val tokenizerSize = buffer.long

        val encoderBytes = ByteArray(encoderSize.toInt())
        buffer.get(encoderBytes)

        val decoderBytes = ByteArray(decoderSize.toInt())
        buffer.get(decoderBytes)

        val tokenizerBytes = ByteArray(tokenizerSize.toInt())
        buffer.get(tokenizerBytes)
        val tokenizerContent = String(tokenizerBytes, Charsets.UTF_8)

        Log.i(TAG, "   ✅ 加载完成")

        return Triple(encoderBytes, decoderBytes, tokenizerContent)
    }
}
