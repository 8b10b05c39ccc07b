package io.fenbetor.ttslib

import android.content.Context

/**
 * 模型资源读取：明文资源直接读出字节；加密资源（.enc）的解密不在本库中，直接报错。
 */
class SecureModelLoader(private val config: Config) {

    class Config {
        companion object {
            @JvmField
            val DEFAULT = Config()
        }
    }

    fun loadFromAssets(context: Context, assetPath: String): ByteArray {
        if (assetPath.endsWith(".enc")) {
            throw UnsupportedOperationException("加密模型不可用: $assetPath")
        }
        return context.assets.open(assetPath).use { it.readBytes() }
    }
}
