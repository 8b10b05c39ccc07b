package io.fenbetor.recordlib.tts.piper

import io.fenbetor.ttslib.PiperTTS
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Piper 语音（.onnx + config.json）：按 config 的 phoneme_id_map 把 espeak 音素转为 id，
 * 经 [PiperTTS] 运行模型，并按 durations 输出（无则按比例）得到每个 word 的时间范围。
 */
class PiperTtsEngine private constructor(
    private val tts: PiperTTS,
    private val idMap: Map<String, IntArray>,
    val sampleRate: Int,
) : AutoCloseable {

    companion object {
        private const val BOS = "^"
        private const val EOS = "$"
        private const val PAD = "_"
        private const val PUNCT = ".,;:!?¡¿—…\"«»“”()"

        /** numThreads 未使用：PiperTTS.fromFile 固定 2 线程 */
        @JvmStatic
        fun create(modelPath: String, configPath: String, numThreads: Int): PiperTtsEngine {
            require(File(modelPath).isFile) { "模型文件不存在: $modelPath" }
            val config = JSONObject(File(configPath).readText())
            val rate = config.optJSONObject("audio")?.optInt("sample_rate", 22050) ?: 22050
            val map = config.getJSONObject("phoneme_id_map")
            val idMap = map.keys().asSequence().associateWith { k ->
                val arr = map.getJSONArray(k)
                IntArray(arr.length()) { arr.getInt(it) }
            }
            val inference = config.optJSONObject("inference") ?: JSONObject()
            val tts = PiperTTS.fromFile(
                modelPath,
                PiperTTS.Config(
                    sampleRate = rate,
                    noiseScale = inference.optDouble("noise_scale", 0.667).toFloat(),
                    lengthScale = inference.optDouble("length_scale", 1.0).toFloat(),
                    noiseW = inference.optDouble("noise_w", 0.8).toFloat(),
                ),
            )
            return PiperTtsEngine(tts, idMap, rate)
        }

        /**
         * 文本 → (words, 每个 word 后的标点)，数量对齐 espeak 的 word 数：
         * 多出的词并入最后一个，不足补空串。
         */
        @JvmStatic
        fun parseWordsAndPunctuation(text: String, wordCount: Int): Pair<List<String>, List<String>> {
            val words = mutableListOf<String>()
            val puncts = mutableListOf<String>()
            for (token in text.trim().split(Regex("\\s+"))) {
                val core = token.trim { it in PUNCT }
                if (core.isEmpty()) {
                    if (puncts.isNotEmpty()) puncts[puncts.size - 1] += token
                    continue
                }
                words.add(core)
                puncts.add(token.substring(token.lastIndexOf(core.last()) + 1))
            }
            while (words.size > wordCount && words.size > 1) {
                val w = words.removeAt(words.size - 1)
                val p = puncts.removeAt(puncts.size - 1)
                words[words.size - 1] += " $w"
                puncts[puncts.size - 1] = p
            }
            while (words.size < wordCount) {
                words.add("")
                puncts.add("")
            }
            return Pair(words, puncts)
        }
    }

    /**
     * @param wordPhonemes 每个 word 的 espeak 音素（保留重音）
     * @param sid 说话人 id（单说话人模型忽略）
     */
    fun synthesize(
        wordPhonemes: List<List<String>>,
        words: List<String>,
        punct: List<String>,
        sid: Int,
        lengthScale: Float,
        noiseScale: Float,
        noiseW: Float,
    ): PiperTtsResult {
        val ids = mutableListOf<Long>()
        fun add(symbol: String) {
            idMap[symbol]?.forEach { ids.add(it.toLong()) }
        }
        fun addCodepoints(s: String) {
            var i = 0
            while (i < s.length) {
                val cp = s.codePointAt(i)
                val sym = String(Character.toChars(cp))
                if (idMap.containsKey(sym)) {
                    add(sym)
                    add(PAD)
                }
                i += Character.charCount(cp)
            }
        }
        add(BOS)
        add(PAD)
        val spans = ArrayList<IntArray>(wordPhonemes.size)
        for ((w, phonemes) in wordPhonemes.withIndex()) {
            if (w > 0) addCodepoints(" ")
            val start = ids.size
            phonemes.forEach { addCodepoints(it) }
            spans.add(intArrayOf(start, ids.size))
            addCodepoints(punct.getOrElse(w) { "" })
        }
        add(EOS)
        require(spans.any { it[1] > it[0] }) { "音素无法映射到模型 id" }

        val result = tts.synthesize(ids.toLongArray(), lengthScale, noiseScale, noiseW)
        val total = result.audio.size
        // 每个 id 的起始样本位置
        val starts = LongArray(ids.size + 1)
        val align = result.alignments
        if (align != null && align.size == ids.size) {
            for (i in ids.indices) starts[i + 1] = starts[i] + align[i]
        } else {
            for (i in 0..ids.size) starts[i] = total.toLong() * i / ids.size
        }
        val timestamps = spans.mapIndexed { i, (s, e) ->
            PiperWordTimestamp(
                words.getOrElse(i) { "" },
                starts[s] * 1000 / sampleRate,
                starts[e] * 1000 / sampleRate,
            )
        }
        return PiperTtsResult(result.audio, sampleRate, timestamps)
    }

    /** 16-bit 单声道 WAV */
    fun writeWav(samples: FloatArray, rate: Int, path: String) {
        val wav = PiperTTS.TTSResult(samples, rate, null).toWAVData()
        FileOutputStream(path).use { it.write(wav) }
    }

    override fun close() {
        tts.close()
    }
}
