/*
 * Wraps a native dictionary instance behind a long handle. The constructor creates it from a
 * dictionary file and a cache file, and each query method passes the handle to its native
 * counterpart. destroy releases the instance and zeroes the handle, and finalize calls destroy as
 * well. Queries made after destroy pass a zero handle to native code.
 */
package io.fenbetor.dictlib;

import android.content.Context;

public class JniDict {

    /**
     * Zero means no native instance exists; destroy checks this before freeing.
     */
    private long nativeHandle; // native 指针

    public JniDict(Context context, String dictFilePath, String cacheFilePath) {
        nativeHandle = createNativeObject(context, dictFilePath, cacheFilePath);
        // Native creation returns zero on failure, so throwing here means every constructed object
        // starts with a nonzero handle.
        if (nativeHandle == 0) {
            throw new SecurityException("Unauthorized package or failed to load dict");
        }
    }

    /** 获取加载日志 */
    public String getLoadLog() {
        return getLoadLogNative(nativeHandle);
    }

    /** 获取单个单词索引 */
    public String getWordIndex(String word) {
        return getWordIndexNative(nativeHandle, word);
    }

    /** 批量获取索引 */
    public String getWordIndexBatch(String texts) {
        return getWordIndexBatchNative(nativeHandle, texts);
    }

    /**
     * 前缀搜索
     * @param prefix 前缀字符串
     * @param limit 最多返回数量
     */
    public String prefixSearch(String prefix, int limit) {
        return prefixSearchNative(nativeHandle, prefix, limit);
    }

    /** 获取词典大小 */
    public int getDictSize() {
        return getDictSizeNative(nativeHandle);
    }

    /** 销毁 native 词典实例，释放资源 */
    public void destroy() {
        if (nativeHandle != 0) {
            destroyNativeObject(nativeHandle);
            // Zeroing after release turns a second destroy, such as finalize after an explicit
            // call, into a no-op.
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Frees the native instance when the caller never called destroy.
            destroy();
        } finally {
            super.finalize();
        }
    }

    // --- native 方法 ---
    private native long createNativeObject(Context context, String dictFilePath, String cacheFilePath);
    private native String getLoadLogNative(long ptr);
    private native String getWordIndexNative(long ptr, String word);
    private native String getWordIndexBatchNative(long ptr, String texts);
    private native String prefixSearchNative(long ptr, String prefix, int limit);
    private native int getDictSizeNative(long ptr);
    private native void destroyNativeObject(long ptr);
}
