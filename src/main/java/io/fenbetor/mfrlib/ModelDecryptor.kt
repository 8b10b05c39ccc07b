/*
 * Reads a whole file, turns a hex key string into bytes and XORs the data with that key, repeating
 * the key from the start as often as needed. The result goes to a new temp file with an .onnx
 * suffix, whose absolute path is returned. Encrypting and decrypting use the same routine because
 * applying the same XOR twice gives back the input.
 */
package io.fenbetor.mfrlib

import android.util.Log
import java.io.File
import java.io.IOException

/**
 * 模型解密工具
 * 
 * 用于解密加密的模型文件
 */
object ModelDecryptor {
    
    private const val TAG = "ModelDecryptor"
    
    /**
     * XOR 解密数据
     */
    fun xorDecrypt(data: ByteArray, key: ByteArray): ByteArray {
        // With an empty key the modulo below would divide by zero, so the input array itself is
        // returned.
        if (key.isEmpty()) return data
        
        val result = ByteArray(data.size)
        var keyIndex = 0
        
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor key[keyIndex].toInt()).toByte()
            // The key index wraps around: with a 3-byte key, data index 4 uses key byte 1.
            keyIndex = (keyIndex + 1) % key.size
        }
        
        return result
    }
    
    /**
     * XOR 加密数据（解密的逆操作）
     */
    fun xorEncrypt(data: ByteArray, key: ByteArray): ByteArray {
        // XOR 加密和解密是对称的
        return xorDecrypt(data, key)
    }
    
    /**
     * 将十六进制字符串转换为字节数组
     */
    fun hexStringToBytes(hexString: String): ByteArray {
        // Only spaces are removed, so "0a 1B" becomes "0a1B" and gives the two bytes 10 and 27.
        // Any non-hex character makes toInt(16) throw NumberFormatException.
        val cleanHex = hexString.replace(" ", "")
        require(cleanHex.length % 2 == 0) { "十六进制字符串长度必须为偶数" }
        
        val bytes = ByteArray(cleanHex.length / 2)
        for (i in bytes.indices) {
            val index = i * 2
            val hexByte = cleanHex.substring(index, index + 2)
            bytes[i] = hexByte.toInt(16).toByte()
        }
        return bytes
    }
    
    /**
     * 解密模型文件
     * 
     * @param encryptedPath 加密文件路径
     * @param hexKey 十六进制密钥
     * @param tempDir 临时目录（用于存储解密后的文件）
     * @return 解密后的文件路径
     */
    @Throws(IOException::class)
    fun decryptModelFile(
        encryptedPath: String,
        hexKey: String,
        tempDir: File
    ): String {
        Log.i(TAG, "🔐 解密模型: $encryptedPath")
        
        // 1. 读取加密文件
        val encryptedFile = File(encryptedPath)
        require(encryptedFile.exists()) { "加密文件不存在: $encryptedPath" }
        
        // The whole file is held in memory, and xorDecrypt then allocates a second array of the
        // same size.
        val encryptedData = encryptedFile.inputStream().use { it.readBytes() }
        
        // 2. 解密
        val key = hexStringToBytes(hexKey)
        val decryptedData = xorDecrypt(encryptedData, key)
        
        // 3. 写入临时文件
        tempDir.mkdirs()
        // createTempFile adds a generated middle part to the name, so each call makes a new file.
        // Nothing in this method deletes it.
        val decryptedFile = File.createTempFile("decrypted_", ".onnx", tempDir)
        
        decryptedFile.outputStream().use {
            it.write(decryptedData)
        }
        
        Log.i(TAG, "✅ 解密完成: ${decryptedFile.absolutePath}")
        
        return decryptedFile.absolutePath
    }
}
