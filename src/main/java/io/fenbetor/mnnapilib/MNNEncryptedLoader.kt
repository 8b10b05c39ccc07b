package io.fenbetor.mnnapilib

import android.content.Context
import io.fenbetor.mfrlib.ModelDecryptor
import java.io.File

/**
 * 加密 MNN 模型 / 音色文件的解密（XOR，与 mfrlib.ModelDecryptor 同一方案）
 */
object MNNEncryptedLoader {
    private val XOR_KEY = "REPLACE_WITH_MNN_KEY".toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun decryptBytes(bin: ByteArray): ByteArray = ModelDecryptor.xorDecrypt(bin, XOR_KEY)

    @JvmStatic
    fun loadBytesFromFile(context: Context, path: String): ByteArray = decryptBytes(File(path).readBytes())

    @JvmStatic
    fun loadBytesFromAssets(context: Context, assetPath: String): ByteArray =
        decryptBytes(context.assets.open(assetPath).use { it.readBytes() })
}
