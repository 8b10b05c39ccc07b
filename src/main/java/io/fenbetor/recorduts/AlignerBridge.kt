/*
 * Wraps a native forced aligner and an optional espeak phonemizer behind JSON-string entry points
 * for a bridge layer, and returns per-phoneme time boundaries plus optional per-word spans. Every
 * public method posts its work to one single-thread executor, so load, align and release run one
 * at a time in submission order, and the callback is invoked from that worker thread. The aligner
 * and phonemizer fields are shared session state: load fills them, align reads them, and release
 * clears them. align fails until a load has succeeded. Its text input additionally needs a load
 * that was given an espeak language pack.
 */
package io.fenbetor.recorduts

import io.dcloud.uts.console
import io.fenbetor.recordlib.align.ForcedAligner
import io.fenbetor.recordlib.phonemizer.EspeakPhonemizer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 强制对齐器
 *
 * 生成逐音素边界。单独一组：预加载 / 对齐 / 释放，全部在单线程执行器上运行。
 *
 * 说明：
 * - 至少需要 `alignModelPath`；`espeakLangPackPath` 可选（不传则只能用 ph66/ipaTokens）。
 */
class AlignerBridge {

    /**
     * The current aligner session. It is null before a load, after a failed model load and after
     * release, and align rejects requests while it is null or not ready.
     */
    private var aligner: ForcedAligner? = null
    /**
     * Set only when an espeak pack was given and initialised successfully; align's text input
     * needs it, while ph66 and ipaTokens inputs do not.
     */
    private var phonemizer: EspeakPhonemizer? = null
    private var alignerLang: String = ""
    /**
     * Having one worker thread means the fields above are read and written only on that thread, so
     * they need no locking.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 预加载对齐模型 + espeak phonemizer（可选）
     *
     * options:
     * - alignModelPath: 对齐模型文件路径
     * - alignKey:       模型包密钥，可选（为空时用默认值）
     * - lang:           语言码
     * - espeakLangPackPath: espeak 语言包目录，可选
     * - voice:          espeak 声音名，可选
     * - numThreads:     推理线程数，可选，默认 2
     */
    fun load(optionsJson: String, callback: (String) -> Unit) {
        executor.execute {
            try {
                val options = JsonHelper.parseJson(optionsJson)
                val alignModelPath = JsonHelper.getString(options, "alignModelPath")
                if (alignModelPath.isEmpty()) {
                    callback(JsonHelper.error(-1, "缺少 alignModelPath"))
                    return@execute
                }
                if (!File(alignModelPath).exists()) {
                    callback(JsonHelper.error(-1, "对齐模型文件不存在: $alignModelPath"))
                    return@execute
                }
                val alignKey = JsonHelper.getString(options, "alignKey")
                val lang = JsonHelper.getString(options, "lang")
                val langPackPath = JsonHelper.getString(options, "espeakLangPackPath")
                val voice = JsonHelper.getString(options, "voice")
                val numThreads = JsonHelper.getInt(options, "numThreads", 2)

                // 幂等：先释放旧会话
                releaseInternal()

                val a = ForcedAligner()
                // The && short-circuits, so isReady is checked only when initFromPack returned
                // true; either one failing reports a load error.
                val ok = (a.initFromPack(alignModelPath, if (alignKey.isEmpty()) "ALIGN_KEY_PLACEHOLDER" else alignKey, 66, numThreads = numThreads, ctcStride = 4) && a.isReady())
                if (!ok) {
                    callback(JsonHelper.error(-1, "对齐模型加载失败: $alignModelPath"))
                    return@execute
                }
                aligner = a
                alignerLang = lang

                var phonReady = false
                if (langPackPath.isNotEmpty()) {
                    if (!File(langPackPath).exists()) {
                        callback(JsonHelper.error(-1, "espeak 语言包不存在: $langPackPath"))
                        return@execute
                    }
                    val p = EspeakPhonemizer()
                    val pOk = p.init(langPackPath, voice)
                    if (pOk && p.isReady()) {
                        phonemizer = p
                        phonReady = true
                    } else {
                        // A phonemizer that fails to initialise only logs here; load still reports
                        // success, with phonemizer false in the ready object.
                        console.log("⚠ espeak 初始化失败（仍可用 ipaTokens/ph66 对齐）")
                    }
                }

                // The caller can see from this which inputs align will accept: phonemizer false
                // means only ph66 or ipaTokens will work.
                val ready = JSONObject().apply {
                    put("aligner", true)
                    put("phonemizer", phonReady)
                }
                callback(
                    JSONObject().apply {
                        put("code", 0)
                        put("ready", ready)
                        put("message", "loaded")
                    }.toString()
                )
            } catch (e: Exception) {
                // Any exception, including JSON parsing errors, is turned into an error callback
                // so the caller is always answered.
                console.log("加载对齐模型失败: ${e.message}")
                callback(JsonHelper.error(-1, "加载对齐模型失败: ${e.message}"))
            }
        }
    }

    /**
     * 强制对齐
     *
     * options（text 路径需先 load 时带 espeakLangPackPath）：
     * - wavPath:     音频文件路径（必填）
     * - 三选一音素源：
     *     text:       参考文本（需已加载语言包）
     *     ipaTokens:  已有 IPA token 序列（["h","e","ɪ","k","˥","ʌ"...]）
     *     ph66:       已有 ph66 音素 ID 序列（跳过 G2P）
     * - stripStress: bool，跳过重音符（默认 true）
     *
     * 返回（JSON）：
     * {
     *   "code": 0,
     *   "data": {
     *     "text": string,
     *     "ipaTokens": [string],
     *     "phonemes": [
     *       { "phonemeId": int, "targetSeqIdx": int,
     *         "startMs": long, "endMs": long,
     *         "confidence": float(0..1), "isEstimated": bool,
     *         "ipaLabel": string }
     *     ],
     *     "lowConfCount": int,       // confidence < 0.2 的数量
     *     "elapsedMs": long,
     *     "words": [...]             // 仅 text 路径
     *   }
     * }
     */
    fun align(optionsJson: String, callback: (String) -> Unit) {
        executor.execute {
            try {
                val a = aligner
                if (a == null || !a.isReady()) {
                    callback(JsonHelper.error(-1, "未加载对齐模型，请先调用 alignerLoad"))
                    return@execute
                }
                val options = JsonHelper.parseJson(optionsJson)
                val wavPath = JsonHelper.getString(options, "wavPath")
                if (wavPath.isEmpty()) {
                    callback(JsonHelper.error(-1, "缺少 wavPath"))
                    return@execute
                }
                if (!File(wavPath).exists()) {
                    callback(JsonHelper.error(-1, "音频文件不存在: $wavPath"))
                    return@execute
                }
                // The timer starts before phonemization, so elapsedMs on the text path includes
                // the G2P time as well as alignment.
                val t0 = System.currentTimeMillis()
                var ipaTokens: Array<String> = emptyArray()

                // 三选一音素源
                val alignResult = if (JsonHelper.has(options, "ph66")) {
                    val ph66 = JsonHelper.getIntArray(options, "ph66")
                    if (ph66.isEmpty()) {
                        callback(JsonHelper.error(-1, "ph66 为空"))
                        return@execute
                    }
                    // On this branch ipaTokens stays empty, so the returned ipaTokens array is
                    // empty.
                    a.align(wavPath, ph66)
                } else if (JsonHelper.has(options, "ipaTokens")) {
                    val tokens = JsonHelper.getStringArray(options, "ipaTokens")
                    // Assigned before the empty check; that is harmless because an empty list
                    // returns early with an error.
                    ipaTokens = tokens
                    if (tokens.isEmpty()) {
                        callback(JsonHelper.error(-1, "ipaTokens 为空"))
                        return@execute
                    }
                    a.alignIpa(wavPath, tokens)
                } else if (JsonHelper.has(options, "text")) {
                    val text = JsonHelper.getString(options, "text")
                    val ph = phonemizer
                    if (ph == null || !ph.isReady()) {
                        callback(JsonHelper.error(-1, "未加载 espeak，无法用 text 对齐（请改用 ipaTokens/ph66）"))
                        return@execute
                    }
                    if (text.isEmpty()) {
                        callback(JsonHelper.error(-1, "text 为空"))
                        return@execute
                    }
                    val stripStress = JsonHelper.getBoolean(options, "stripStress", true)
                    // Returns one token list per word; flattening it gives the global token
                    // sequence that targetSeqIdx indexes, and the per-word grouping is kept for
                    // buildWords.
                    val wordsTokens = ph.phonemizeWords(text, stripStress)
                    val tokens = wordsTokens.flatten().toTypedArray()
                    if (tokens.isEmpty()) {
                        callback(JsonHelper.error(-1, "音素化结果为空"))
                        return@execute
                    }
                    val result = a.alignIpa(wavPath, tokens)
                    val elapsedMs = System.currentTimeMillis() - t0
                    // The text branch builds its own response with the word groups and returns
                    // early, so only the ph66 and ipaTokens results reach the shared call below.
                    callback(buildAlignResult(options, tokens, wordsTokens, elapsedMs, result.phonemes))
                    return@execute
                } else {
                    callback(JsonHelper.error(-1, "缺少 text / ipaTokens / ph66"))
                    return@execute
                }

                val elapsedMs = System.currentTimeMillis() - t0
                // Passes null word groups, so no words field is produced for ph66 or ipaTokens
                // input.
                callback(buildAlignResult(options, ipaTokens = ipaTokens, wordsTokens = null, elapsedMs = elapsedMs, phonemes = alignResult.phonemes))
            } catch (e: Exception) {
                console.log("对齐失败: ${e.message}")
                callback(JsonHelper.error(-1, "对齐失败: ${e.message}"))
            }
        }
    }

    /**
     * 释放对齐会话（模型 + espeak）
     */
    fun release(callback: (String) -> Unit) {
        executor.execute {
            try {
                releaseInternal()
                callback(JsonHelper.success("released"))
            } catch (e: Exception) {
                console.log("释放对齐会话失败: ${e.message}")
                callback(JsonHelper.error(-1, "释放对齐会话失败: ${e.message}"))
            }
        }
    }

    /**
     * 释放内部资源（可重复调用）
     */
    private fun releaseInternal() {
        // A failing native release is only logged, so the fields below are still cleared and later
        // loads start from an empty state.
        try { aligner?.release() } catch (e: Exception) { console.log("释放 aligner 失败: ${e.message}") }
        // The phonemizer is dropped without an explicit release call.
        phonemizer = null
        aligner = null
        alignerLang = ""
    }

    /**
     * 构建对齐结果 JSON。words 字段仅当传入了逐词 token（text 路径）时返回。
     */
    private fun buildAlignResult(
            options: JSONObject,
            ipaTokens: Array<String>,
            wordsTokens: List<List<String>>?,
            elapsedMs: Long,
            phonemes: List<io.fenbetor.recordlib.align.AlignedPhoneme>
    ): String {
        var lowConfCount = 0
        val phonemesArr = JSONArray()
        for (p in phonemes) {
            // Counts strictly below 0.2, so a phoneme with confidence exactly 0.2 is not counted
            // as low.
            if (p.confidence < 0.2f) lowConfCount++
            phonemesArr.put(JSONObject().apply {
                put("phonemeId", p.phonemeId)
                put("targetSeqIdx", p.targetSeqIdx)
                put("startMs", p.startMs)
                put("endMs", p.endMs)
                // The float confidence is widened to double before it is stored in the JSON.
                put("confidence", p.confidence.toDouble())
                put("isEstimated", p.isEstimated)
                put("ipaLabel", p.ipaLabel)
            })
        }

        val ipaArr = JSONArray()
        for (t in ipaTokens) ipaArr.put(t)

        // text is echoed from the request options rather than rebuilt from the tokens.
        val text = JsonHelper.getString(options, "text")
        val data = JSONObject().apply {
            put("text", text)
            put("ipaTokens", ipaArr)
            put("elapsedMs", elapsedMs)
            put("lowConfCount", lowConfCount)
            put("phonemes", phonemesArr)
            if (wordsTokens != null) {
                put("words", buildWords(text, wordsTokens, phonemes))
            }
        }
        return JSONObject().apply {
            put("code", 0)
            put("data", data)
        }.toString()
    }

    /**
     * 按逐词 token 聚合对齐结果（仅 text 路径有）
     *
     * @param wordsTokens 每个词一组 IPA token（targetSeqIdx 指向展平后的全局下标）
     * @param phonemes 逐音素对齐结果
     * @return Array of { index, ipa, text?, startMs, endMs, phonemeStart, phonemeCount }
     */
    private fun buildWords(
            text: String,
            wordsTokens: List<List<String>>,
            phonemes: List<io.fenbetor.recordlib.align.AlignedPhoneme>
    ): JSONArray {
        // 构建 全局 token 下标 → 词下标 的映射
        var total = 0
        // The map has one slot per flattened token, so its size equals the token array passed to
        // alignIpa on the text path.
        for (wt in wordsTokens) total += wt.size
        val tokenToWord = IntArray(total)
        var cursor = 0
        for (wi in wordsTokens.indices) {
            for (t in wordsTokens[wi].indices) {
                // For example, word groups [[h,ə],[l,oʊ,z]] give tokenToWord [0,0,1,1,1], so
                // targetSeqIdx 3 belongs to word 1.
                tokenToWord[cursor++] = wi
            }
        }

        // 词文本（text 按空格切分，可选；token 映射仍可用）
        val lastPreparedText = text.trim()
        val words = Regex("\\s+").split(lastPreparedText).filter { it.isNotEmpty() }
        // Word text is attached only when the whitespace split gives exactly as many words as
        // there are token groups. "hello world" with two groups matches; three groups would drop
        // every text field.
        val hasTextMatch = words.size == wordsTokens.size

        // NaN marks a word that has not yet received a phoneme, so the first start or end value
        // always replaces it.
        val wordMin = DoubleArray(wordsTokens.size) { Double.NaN }
        val wordMax = DoubleArray(wordsTokens.size) { Double.NaN }
        val wordPhoneStart = IntArray(wordsTokens.size) { -1 }
        val wordPhoneCount = IntArray(wordsTokens.size) { 0 }

        // 越界的 targetSeqIdx 沿用上一个音素所在的词
        var wi = 0
        for ((pi, p) in phonemes.withIndex()) {
            // An index outside the token range keeps wi from the previous phoneme. If the first
            // phoneme is out of range it goes to word 0.
            if (p.targetSeqIdx >= 0 && p.targetSeqIdx < tokenToWord.size) {
                wi = tokenToWord[p.targetSeqIdx]
            }
            // phonemeStart is the position in the phonemes list of the first phoneme assigned to
            // this word, and phonemeCount counts all phonemes assigned to it.
            if (wordPhoneStart[wi] < 0) wordPhoneStart[wi] = pi
            wordPhoneCount[wi]++
            val start = p.startMs.toDouble()
            val end = p.endMs.toDouble()
            // A word's span runs from the earliest start to the latest end among its phonemes. For
            // example, phonemes at 100–180 ms and 180–260 ms give 100–260.
            if (wordMin[wi].isNaN() || start < wordMin[wi]) wordMin[wi] = start
            if (wordMax[wi].isNaN() || end > wordMax[wi]) wordMax[wi] = end
        }

        val arr = JSONArray()
        for (wi in wordsTokens.indices) {
            val obj = JSONObject()
            obj.put("index", wi)
            // The IPA string is the word's tokens joined with no separator.
            obj.put("ipa", wordsTokens[wi].joinToString(""))
            if (hasTextMatch) obj.put("text", words[wi])
            // A word that received no phoneme reports startMs and endMs of 0.0, phonemeStart -1
            // and phonemeCount 0.
            obj.put("startMs", if (wordMin[wi].isNaN()) 0.0 else wordMin[wi])
            obj.put("endMs", if (wordMax[wi].isNaN()) 0.0 else wordMax[wi])
            obj.put("phonemeStart", wordPhoneStart[wi])
            obj.put("phonemeCount", wordPhoneCount[wi])
            arr.put(obj)
        }
        return arr
    }
}
