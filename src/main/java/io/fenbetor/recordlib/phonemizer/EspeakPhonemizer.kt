package io.fenbetor.recordlib.phonemizer

import android.util.Log

/**
 * espeak-ng 音素化封装：经 [EspeakNative] 走 JNI，将文本转为 IPA 音素。
 */
internal class EspeakPhonemizer {

    @Volatile private var ready = false
    private var currentVoice: String? = null

    /** @param langPackPath 传给 nativeInit 的语言数据路径；voiceName = espeak voice 名 */
    @Synchronized
    fun init(langPackPath: String, voiceName: String): Boolean {
        EspeakNative.ensureLoaded()
        if (!EspeakNative.nativeInit(langPackPath)) {
            Log.e(TAG, "nativeInit failed: $langPackPath")
            ready = false
            return false
        }
        if (!EspeakNative.nativeSetVoice(voiceName)) {
            Log.e(TAG, "nativeSetVoice('$voiceName') failed")
            ready = false
            return false
        }
        currentVoice = voiceName
        ready = true
        Log.i(TAG, "initialized: $langPackPath (voice=$voiceName)")
        return true
    }

    fun isReady(): Boolean = ready

    /** 切到另一 voice；未初始化返回 false，已处于该 voice 则 no-op */
    @Synchronized
    fun setVoice(voiceName: String): Boolean {
        if (!ready) return false
        if (currentVoice == voiceName) return true
        if (EspeakNative.nativeSetVoice(voiceName)) {
            currentVoice = voiceName
            return true
        }
        Log.e(TAG, "setVoice('$voiceName') failed")
        return false
    }

    /**
     * 文本 → 音素 token 列表（扁平）。默认 stripStress=true：去掉重音标记。
     */
    @Synchronized
    fun phonemize(text: String, stripStress: Boolean = true): List<String> =
        phonemizeWords(text, stripStress).flatten()

    /**
     * 文本 → 按 word 分组的音素：outer=每 espeak word，inner=该 word 的音素 list。
     * 空格分隔 word，'|' 分隔 word 内音素；空白 word 与空音素组被丢弃。
     */
    @Synchronized
    fun phonemizeWords(text: String, stripStress: Boolean = true): List<List<String>> {
        if (text.isEmpty()) return emptyList()
        val ipa = rawPhonemeString(text, stripStress)
        if (ipa.isEmpty()) return emptyList()
        // 先按空格拆 word，再按 '|' 拆 word 内音素
        return ipa.split(" ").filter { it.isNotBlank() }.map { w ->
            w.split(PHONE_SEP).map { it.trim() }.filter { it.isNotEmpty() }
        }.filter { it.isNotEmpty() }
    }

    /** 原始 IPA 串（不拆分）；未初始化时返回空串 */
    @Synchronized
    fun rawPhonemeString(text: String, stripStress: Boolean = true): String {
        if (!ready) { Log.e(TAG, "not initialized"); return "" }
        return EspeakNative.nativePhonemize(text, stripStress)
    }

    companion object {
        private const val TAG = "EspeakPhonemizer"
        // word 内音素分隔符
        private const val PHONE_SEP = "|"
    }
}
