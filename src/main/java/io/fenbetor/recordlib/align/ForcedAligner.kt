package io.fenbetor.recordlib.align

import android.util.Log
import io.fenbetor.recordlib.audio.AudioFile
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 强制对齐引擎：给定 wav + voc 的 ph66 音素序列 -> 逐音素起止/置信
 *
 * 用法：
 *   val aligner = ForcedAligner()
 *   aligner.init(modelDir)
 *
 *   // 从 voc（ph66 序列）对齐：
 *   val ph66 = phs.map { it.toInt() - 1 }.toIntArray()     // 1-66 → 0-65
 *   val res = aligner.align("/sdcard/rec.wav", ph66)
 *   for (s in res.segments) Log.i("seg", "t=${s.ph66Id} ${s.startSec}-${s.endSec}")
 *
 *   // 从 IPA 音素符号序列对齐：
 *   val ipa = arrayOf("ɛ", "ɪ", "ŋ")
 *   val res2 = aligner.alignIpa(audio, ipa)
 *   for (s in res2.segments) Log.i("seg", "ipa=${s.ipaLabel} ${s.startSec}-${s.endSec}")
 */
class ForcedAligner {

    /**
     * 0 means no native object exists.
     */
    private var handle: Long = 0L
    /**
     * isReady reads this without taking the lock.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * 从模型文件加载。
     *
     * @param modelPath       模型文件路径
     * @param weightsPackPath 权重包路径（可为 null）
     * @param blankId         CTC blank 音素 id (默认 66)
     * @param silenceId       静音音素 id (默认 0)
     */
    @Synchronized
    fun init(
        modelPath: String,
        weightsPackPath: String? = null,
        blankId: Int = CUPE_BLANK_ID,
        silenceId: Int = CUPE_SILENCE_ID,
        numThreads: Int = 2,
        ctcStride: Int = CUPE_CTC_STRIDE,
    ): Boolean {
        // A second init keeps the existing handle, ignores the new arguments, and still reports
        // success.
        if (initialized.get()) {
            Log.w(TAG, "already initialized, release() first to re-init")
            return true
        }
        // The native library must be loaded before any native call.
        AlignerNative.ensureLoaded()
        handle = AlignerNative.nativeCreate(modelPath, weightsPackPath, blankId, silenceId, numThreads, ctcStride)
        // 0 means native creation failed. initialized stays false, so a later init can retry.
        if (handle == 0L) {
            Log.e(TAG, "nativeCreate failed for $modelPath")
            return false
        }
        initialized.set(true)
        Log.i(TAG, "initialized: $modelPath")
        return true
    }

    /**
     * 从 .alignpack 加密模型包加载。
     *
     * @param alignpackPath .alignpack 文件的绝对路径
     * @param key           解密密钥（默认 [DEFAULT_PACK_KEY]）
     * @param blankId       CTC blank 音素 id (默认 66)
     * @param silenceId     静音音素 id (默认 0)
     */
    @Synchronized
    fun initFromPack(
        alignpackPath: String,
        key: String = DEFAULT_PACK_KEY,
        blankId: Int = CUPE_BLANK_ID,
        silenceId: Int = CUPE_SILENCE_ID,
        numThreads: Int = 2,
        ctcStride: Int = CUPE_CTC_STRIDE,
    ): Boolean {
        if (initialized.get()) {
            Log.w(TAG, "already initialized, release() first to re-init")
            return true
        }
        AlignerNative.ensureLoaded()
        handle = AlignerNative.nativeCreateFromPack(alignpackPath, key, blankId, silenceId, numThreads, ctcStride)
        if (handle == 0L) {
            Log.e(TAG, "nativeCreateFromPack failed for $alignpackPath")
            return false
        }
        initialized.set(true)
        Log.i(TAG, "initialized from pack: $alignpackPath")
        return true
    }

    /** 是否已初始化 */
    fun isReady(): Boolean = initialized.get() && handle != 0L

    /**
     * 对可变长 ph66 序列做强制对齐。
     * @param audio  单声道 16kHz float32 [-1,1]
     * @param ph66   音素 id 序列 (0-65)，不含 PAD
     */
    @Synchronized
    fun align(audio: FloatArray, ph66: IntArray): AlignResult {
        check(isReady()) { "ForcedAligner not initialized, call init() first" }
        require(audio.isNotEmpty()) { "audio is empty" }
        require(ph66.isNotEmpty()) { "ph66 sequence is empty" }

        val flat = AlignerNative.nativeAlign(handle, audio, ph66)
            ?: throw IllegalStateException("nativeAlign returned null (check logcat for native error)")
        return parseFlat(flat)
    }

    /** 直接从 wav 文件对齐：自动读 PCM（需 16kHz 单声道） */
    @Throws(IOException::class)
    fun align(wavPath: String, ph66: IntArray): AlignResult {
        // Requests 16000 Hz to match the rate the FloatArray overload expects. Locking happens in
        // the delegated call.
        val wav = AudioFile.readWavMonoFloat(wavPath, targetSampleRate = 16000)
        return align(wav.samples, ph66)
    }

    /**
     * 对 IPA 音素符号序列做强制对齐。
     *
     * @param audio      单声道 16kHz float32 [-1,1]
     * @param ipaTokens  IPA 音素符号序列
     */
    @Synchronized
    fun alignIpa(audio: FloatArray, ipaTokens: Array<String>): AlignResult {
        check(isReady()) { "ForcedAligner not initialized, call init() first" }
        require(audio.isNotEmpty()) { "audio is empty" }
        require(ipaTokens.isNotEmpty()) { "ipaTokens is empty" }

        val out = AlignerNative.nativeAlignIpa(handle, audio, ipaTokens)
            ?: throw IllegalStateException("nativeAlignIpa returned null (check logcat for native error)")
        // Slot 0 holds the flat floats and slot 1 the labels. Any other types throw
        // ClassCastException.
        val flat: FloatArray = out[0] as FloatArray
        val labels: Array<String> = out[1] as Array<String>
        return parseFlat(flat, labels)
    }

    /** 直接从 wav 文件对 IPA 音素序列做强制对齐 */
    @Throws(IOException::class)
    fun alignIpa(wavPath: String, ipaTokens: Array<String>): AlignResult {
        val wav = AudioFile.readWavMonoFloat(wavPath, targetSampleRate = 16000)
        return alignIpa(wav.samples, ipaTokens)
    }

    /** 释放 native 侧资源 */
    @Synchronized
    fun release() {
        // Zeroing the handle makes repeat calls harmless: nativeDestroy runs once, and isReady
        // turns false.
        if (handle != 0L) {
            AlignerNative.nativeDestroy(handle)
            handle = 0L
        }
        initialized.set(false)
    }

    /**
     * 把 native 返回的平铺 float[] 解析成 AlignResult。
     * 格式: [segCount, phId,phIdx,startSec,endSec,confidence,isVoiced, ...]
     * 每个段 6 个 float，ipaLabels 若非 null 则按索引填入 AlignedPhoneme.ipaLabel。
     */
    private fun parseFlat(flat: FloatArray, ipaLabels: Array<String>? = null): AlignResult {
        // An empty array gives an empty result instead of failing on flat[0].
        if (flat.isEmpty()) return AlignResult(emptyList())
        // The first float is the segment count, then 6 floats per segment from index 1. For
        // example, 2 segments need 13 floats, so flat must hold at least 1 + 6 * segCount values.
        val segCount = flat[0].toInt()
        var pos = 1
        val segs = ArrayList<AlignedPhoneme>(segCount)
        for (i in 0 until segCount) {
            val phId = flat[pos++].toInt()
            val phIdx = flat[pos++].toInt()
            val startSec = flat[pos++]
            val endSec = flat[pos++]
            val confidence = flat[pos++]
            // Any nonzero value counts as voiced.
            val isVoiced = flat[pos++] != 0f // 0/非0
            // Labels are matched to segments by index. A missing label, or the ph66 path's null
            // array, yields "" instead of failing.
            val label = ipaLabels?.getOrNull(i) ?: ""
            // Native times are in seconds and are stored in milliseconds: 0.25 s becomes 250 ms.
            segs.add(AlignedPhoneme(phId, phIdx, startSec * 1000f, endSec * 1000f, confidence, isVoiced, label))
        }
        return AlignResult(segs)
    }

    companion object {
        private const val TAG = "ForcedAligner"

        /** CUPE blank 音素 id */
        const val CUPE_BLANK_ID = 66

        /** CUPE 静音音素 id */
        const val CUPE_SILENCE_ID = 0

        /** CUPE CTC stride */
        const val CUPE_CTC_STRIDE = 4

        /** 默认 .alignpack 解密密钥 */
        const val DEFAULT_PACK_KEY = "YOUR_ALIGNPACK_KEY"
    }
}
