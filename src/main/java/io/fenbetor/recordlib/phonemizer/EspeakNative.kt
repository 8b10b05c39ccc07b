package io.fenbetor.recordlib.phonemizer

/** 加载 libph.so 的 JNI 入口 */
internal object EspeakNative {

    @Volatile private var loaded = false

    /** 确保 so 已加载（幂等） */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        System.loadLibrary("ph")
        loaded = true
    }

    /** 用给定路径初始化 espeak。返回是否成功 */
    external fun nativeInit(path: String): Boolean

    /** 切换 voice；失败返回 false */
    external fun nativeSetVoice(name: String): Boolean

    /** 文本 → 原始音素串（word 间以空格分隔，word 内音素以 '|' 分隔） */
    external fun nativePhonemize(text: String, stripStress: Boolean): String
}
