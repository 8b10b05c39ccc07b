/*
 * Wraps a native NLP model behind a Long handle that is created when the object is constructed.
 * Load a model through path, asset, bytes or the embedded copy before processing text. Each load
 * call passes the handle and Context to native code, and a failure shows as a false result whose
 * reason getErrorMessage reads. process turns the native JSON into an NLPDocument, while the
 * vector methods return raw float arrays. release destroys the handle once, and finalize calls it
 * as a fallback.
 */
package io.fenbetor.nlpmodellib

import android.content.Context

class NLPModel(private val context: Context) {
    
    companion object {
        /**
         * Companion init runs during the class's static initialization, so the library is loaded
         * before any instance calls nativeCreate.
         */
        init {
            System.loadLibrary("nlpmodellib")
        }
        
        const val VERSION = "1.0.0"
        
        @JvmStatic
        external fun nativeHashPackageName(packageName: String): Int
        
        // 获取包名哈希（带0x前缀）
        fun getPackageHash(packageName: String): String {
            val hash = nativeHashPackageName(packageName)
            // toUInt keeps negative hashes from printing with a minus sign, e.g. hash -1 gives
            // "0xFFFFFFFF" and 255 gives "0x000000FF".
            return "0x${hash.toUInt().toString(16).uppercase().padStart(8, '0')}"
        }
    }
    
    /**
     * 0 means no native model, and release resets it to 0 so later releases skip nativeDestroy.
     */
    private var nativeHandle: Long = 0
    
    init {
        nativeHandle = nativeCreate()
    }
    
    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeLoadFromPath(handle: Long, path: String, context: Context): Boolean
    private external fun nativeLoadFromAsset(handle: Long, assetManager: android.content.res.AssetManager, 
                                             assetName: String, context: Context): Boolean
    private external fun nativeLoadFromBytes(handle: Long, data: ByteArray, context: Context): Boolean
    private external fun nativeLoadEmbedded(handle: Long, context: Context): Boolean
    private external fun nativeIsLoaded(handle: Long): Boolean
    private external fun nativeGetErrorMessage(handle: Long): String
    private external fun nativeGetHiddenDim(handle: Long): Int
    private external fun nativeProcess(handle: Long, text: String): String
    
    /**
     * 从文件路径加载模型
     */
    fun loadFromPath(path: String): Boolean {
        // A false result has its reason available from getErrorMessage, which reads it from the
        // native side for this handle.
        return nativeLoadFromPath(nativeHandle, path, context)
    }
    
    /**
     * 从Asset加载模型
     */
    fun loadFromAsset(assetName: String): Boolean {
        return nativeLoadFromAsset(nativeHandle, context.assets, assetName, context)
    }
    
    /**
     * 从字节数组加载模型
     */
    fun loadFromBytes(data: ByteArray): Boolean {
        return nativeLoadFromBytes(nativeHandle, data, context)
    }
    
    /**
     * 加载嵌入的模型
     */
    fun loadEmbedded(): Boolean {
        return nativeLoadEmbedded(nativeHandle, context)
    }
    
    /**
     * 检查模型是否已加载
     */
    fun isLoaded(): Boolean {
        return nativeIsLoaded(nativeHandle)
    }
    
    /**
     * 获取错误信息
     */
    fun getErrorMessage(): String {
        return nativeGetErrorMessage(nativeHandle)
    }
    
    /**
     * 获取隐藏层维度
     */
    fun getHiddenDim(): Int {
        return nativeGetHiddenDim(nativeHandle)
    }
    
    /**
     * 处理文本，返回解析结果
     */
    fun process(text: String): NLPDocument? {
        // Null means the JSON could not be parsed or was not marked success; processJSON returns
        // the same raw string for inspection.
        val jsonStr = nativeProcess(nativeHandle, text)
        return try {
            NLPDocument.fromJson(jsonStr)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 处理文本，返回JSON字符串
     */
    fun processJSON(text: String): String {
        return nativeProcess(nativeHandle, text)
    }
    
    /**
     * 获取token向量
     */
    private external fun nativeGetTokenVectors(handle: Long, text: String): FloatArray
    /**
     * The handle is passed as is, with no Kotlin-side check that a model was loaded.
     */
    fun getTokenVectors(text: String): FloatArray {
        return nativeGetTokenVectors(nativeHandle, text)
    }
    
    /**
     * 获取句子向量
     */
    private external fun nativeGetSentenceVector(handle: Long, text: String): FloatArray
    fun getSentenceVector(text: String): FloatArray {
        return nativeGetSentenceVector(nativeHandle, text)
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // The guard makes release safe to repeat; afterwards the other methods pass handle 0 to
        // native code.
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0
        }
    }
    
    /**
     * Fallback for instances never released; it runs on the finalizer thread at an unspecified
     * time, so call release explicitly.
     */
    protected fun finalize() {
        release()
    }
}
