/*
 * Turns text into audio by running four MNN models in turn. A duration model and a text encoder
 * both read the same character-id tensor and mask. A noise latent sized from the predicted
 * duration is refined over totalStep passes of the denoising model, and a vocoder turns the final
 * latent into samples. Long text is split into chunks that are synthesized one at a time and
 * joined with 0.3 s of silence. The aligned and lipsync entry points follow the same pipeline but
 * also keep attention maps or the hidden512 output, and close releases all four modules.
 */
package io.fenbetor.mnnapilib

import android.util.Log
import java.text.Normalizer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * MNN-based SupertonicTTS engine (fp16).
 */
class SupertonicMNNTTS private constructor(
    private val config: TTSConfig,
    private val unicodeIndexer: LongArray,
    private val dpModule: MNNModule,
    private val teModule: MNNModule,
    private val veModule: MNNModule,
    private val vocModule: MNNModule,
    private val defaultStyle: VoiceStyle
) : AutoCloseable {

    data class TTSResult(val audio: FloatArray, val sampleRate: Int, val duration: Float) {
        /**
         * Samples are clamped to [-1, 1] and scaled by 32767, then truncated toward zero: 0.5
         * becomes 16383 and -1 becomes -32767, so -32768 is never produced.
         */
        fun toInt16PCM(): ShortArray = ShortArray(audio.size) { (audio[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
    }

    val sampleRate: Int get() = config.sampleRate

    /** 文本转语音，支持长文本自动分段拼接。 */
    fun synthesize(
        text: String,
        lang: String = "en",
        style: VoiceStyle = defaultStyle,
        totalStep: Int = 5,
        speed: Float = 1.05f,
        seed: Long = 42L,
        volume: Float = 1.0f
    ): TTSResult {
        // This cap is measured in UTF-16 chars by chunkText, so Korean and Japanese text is split
        // into shorter pieces than the other languages.
        val maxLen = if (lang in CJK_LANGS) 120 else 300
        val chunks = chunkText(text, maxLen)

        var wavCat: FloatArray? = null
        var durCat = 0f
        for (chunk in chunks) {
            // Each chunk runs as a batch of one with the same seed, so chunks whose latent lengths
            // match start from identical noise.
            val (wav, dur) = infer(listOf(chunk), listOf(lang), style, totalStep, speed, seed)
            // The vocoder output covers whole latent frames and can run past the predicted
            // duration, so it is cut to sampleRate * dur; at a 24000 Hz rate, dur 1.5 keeps 36000
            // samples.
            val wavLen = (sampleRate * dur[0]).toInt()
            val wavClip = wav.copyOfRange(0, min(wavLen, wav.size))
            if (wavCat == null) {
                wavCat = wavClip
                durCat = dur[0]
            } else {
                // Silence goes only between chunks, never before the first, and durCat gains 0.3 s
                // per gap to match.
                val silenceLen = (0.3f * sampleRate).toInt()
                wavCat = wavCat + FloatArray(silenceLen) + wavClip
                durCat += 0.3f + dur[0]
            }
        }
        // The empty fallback is only a guard, because chunkText always returns at least one chunk.
        var result = (wavCat ?: FloatArray(0))
        // When volume is exactly 1.0 this step is skipped, so the vocoder's samples are returned
        // without clamping.
        if (volume != 1.0f) result = FloatArray(result.size) { (result[it] * volume).coerceIn(-1f, 1f) }
        return TTSResult(result, sampleRate, durCat)
    }

    /** 同 synthesize，但同时返回每段的对齐注意力（各去噪步累加）与起始时间。 */
    fun synthesizeAligned(
        text: String,
        lang: String = "en",
        style: VoiceStyle = defaultStyle,
        totalStep: Int = 5,
        speed: Float = 1.05f,
        seed: Long = 42L,
        volume: Float = 1.0f
    ): AlignedTTSResult {
        val maxLen = if (lang in CJK_LANGS) 120 else 300
        val chunks = chunkText(text, maxLen)
        // Despite the name, this is seconds per latent frame: samples per frame divided by the
        // sample rate.
        val latentFps = (config.baseChunkSize * config.chunkCompressFactor).toFloat() / sampleRate  // 秒/帧

        var wavCat: FloatArray? = null
        var offset = 0f
        val out = mutableListOf<ChunkAttention>()
        // offset is the start time of the current chunk in the joined audio, and it ends as the
        // total duration.
        chunks.forEachIndexed { i, chunk ->
            val r = inferAligned(chunk, lang, style, totalStep, speed, seed)
            val wavLen = (sampleRate * r.dur).toInt()
            var wavClip = r.wav.copyOfRange(0, min(wavLen, r.wav.size))
            // The gap of silence is added to offset before the ChunkAttention is recorded, so each
            // chunk's start time points at its own speech, not at the silence.
            if (i > 0) {
                val silenceLen = (0.3f * sampleRate).toInt()
                // wavCat was set at the end of the previous iteration, so it is non-null whenever
                // i > 0.
                wavClip = wavCat!! + FloatArray(silenceLen) + wavClip
                offset += 0.3f
            }
            out.add(ChunkAttention(r.processedText, r.latentLen, r.seqLen, latentFps, offset, r.blockAttn))
            offset += r.dur
            wavCat = wavClip
        }
        var audio = wavCat ?: FloatArray(0)
        if (volume != 1.0f) audio = FloatArray(audio.size) { (audio[it] * volume).coerceIn(-1f, 1f) }
        return AlignedTTSResult(audio, sampleRate, offset, out)
    }

    /** 嘴型入口：单句合成（不分段），同时返回最终潜变量与 hidden512。 */
    fun synthesizeForLipsync(
        text: String,
        lang: String = "en",
        style: VoiceStyle = defaultStyle,
        totalStep: Int = 5,
        speed: Float = 1.05f,
        seed: Long = 42L,
        volume: Float = 1.0f
    ): LipsyncTTSResult {
        // The whole text is one batch row here with no chunking, so very long input gives one long
        // sequence.
        val (textIds, textMask, textIdsLength) = processText(listOf(text), listOf(lang))
        val seqLen = textIdsLength
        val textIdsLongToFloat = FloatArray(textIds.size) { textIds[it].toFloat() }

        val (dur) = run {
            val o = dpModule.forward(
                mapOf(
                    "text_ids" to (textIdsLongToFloat to intArrayOf(1, seqLen)),
                    "style_dp" to (style.dp to style.dpDims),
                    "text_mask" to (textMask to intArrayOf(1, 1, seqLen))
                )
            )
            (o.first) to (o.second)
        }
        // Dividing by speed shortens the audio: speed 1.05 turns a predicted 2.1 s into 2.0 s.
        val duration = dur[0] / speed

        val (textEmb, textEmbDims) = run {
            val o = teModule.forward(
                mapOf(
                    "text_ids" to (textIdsLongToFloat to intArrayOf(1, seqLen)),
                    "style_ttl" to (style.ttl to style.ttlDims),
                    "text_mask" to (textMask to intArrayOf(1, 1, seqLen))
                )
            )
            (o.first) to (o.second)
        }

        // These are declared with var so latentCur can be replaced after each denoising step.
        var (latentCur, latentMaskArr, latentLen) = sampleNoisyLatent(floatArrayOf(duration), seed)
        val latentDimFull = config.latentDim * config.chunkCompressFactor

        var hidden512: FloatArray? = null
        // forwardMulti returns outputs in the order listed for ve in fromBundle: 0 is the denoised
        // latent, 1 to 4 are attention blocks and 5 is hidden512. Only the last step's hidden512
        // is kept.
        for (step in 0 until totalStep) {
            val o = veModule.forwardMulti(mapOf(
                "noisy_latent" to (latentCur to intArrayOf(1, latentDimFull, latentLen)),
                "text_emb"     to (textEmb   to textEmbDims),
                "style_ttl"    to (style.ttl to style.ttlDims),
                "latent_mask"  to (latentMaskArr      to intArrayOf(1, 1, latentLen)),
                "text_mask"    to (textMask           to intArrayOf(1, 1, seqLen)),
                "current_step" to (floatArrayOf(step.toFloat())      to intArrayOf(1)),
                "total_step"   to (floatArrayOf(totalStep.toFloat()) to intArrayOf(1))
            ))
            latentCur = o[0].first
            if (step == totalStep - 1) hidden512 = o[5].first   // hidden512
        }

        val wavOut = vocModule.forward(
            mapOf("latent" to (latentCur to intArrayOf(1, latentDimFull, latentLen)))
        )
        // Unlike synthesize, the audio is not trimmed to the predicted duration here.
        var audio = wavOut.first
        if (volume != 1.0f) audio = FloatArray(audio.size) { (audio[it] * volume).coerceIn(-1f, 1f) }

        // With totalStep of zero the loop never runs, hidden512 stays null and this throws.
        val hidden = hidden512 ?: throw IllegalArgumentException("hidden512 输出未获取(ve module 必须按 6 输出加载)")
        return LipsyncTTSResult(audio, sampleRate, duration, latentCur, hidden, latentLen)
    }

    override fun close() {
        dpModule.close(); teModule.close(); veModule.close(); vocModule.close()
    }

    companion object {
        /** VE 模型输出对齐注意力的块编号（对应 align_attn_blk*）。 */
        val VE_ATTN_BLOCKS = intArrayOf(3, 9, 15, 21)
        private val VE_ATTN_NAMES = VE_ATTN_BLOCKS.map { "align_attn_blk$it" }
        const val VE_HIDDEN_DIM = 512   // hidden512 预期维度
        private const val VE_HIDDEN_NAME = "hidden512"
        private const val TAG = "SupertonicMNNTTS"
        private const val PRECISION: Int = 2   // fp16

        /**
         * preprocessText rejects any language code that is not in this list.
         */
        private val AVAILABLE_LANGS = listOf(
            "en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr",
            "hi", "hr", "hu", "id", "it", "lt", "lv", "nl", "pl", "pt", "ro", "ru", "sk",
            "sl", "sv", "tr", "uk", "vi"
        )
        private val CJK_LANGS = setOf("ko", "ja")

        /**
         * Loads the dp, te, ve and voc models from the bundle with fixed input and output names,
         * and resolves the default voice style by name.
         */
        @JvmStatic
        fun fromBundle(bundle: SupertonicMNNBundle, defaultStyleName: String = "M1"): SupertonicMNNTTS {
            Log.d(TAG, "Loading MNN modules (fp16)...")
            // text_ids is listed in intInputs, while every caller passes it as a FloatArray
            // converted from the Long ids.
            val dp = MNNModule.fromFile(
                bundle.getModelPath("dp"), listOf("text_ids", "style_dp", "text_mask"),
                listOf("duration"), intInputs = setOf("text_ids"), precision = PRECISION
            )
            val te = MNNModule.fromFile(
                bundle.getModelPath("te"), listOf("text_ids", "style_ttl", "text_mask"),
                listOf("text_emb"), intInputs = setOf("text_ids"), precision = PRECISION
            )
            // The order of this output list sets the indices that the forwardMulti callers read.
            val ve = MNNModule.fromFile(
                bundle.getModelPath("ve"),
                listOf("noisy_latent", "text_emb", "style_ttl", "latent_mask", "text_mask", "current_step", "total_step"),
                listOf("denoised_latent", "align_attn_blk3", "align_attn_blk9", "align_attn_blk15", "align_attn_blk21", "hidden512"),
                precision = PRECISION
            )
            val voc = MNNModule.fromFile(
                bundle.getModelPath("voc"), listOf("latent"), listOf("wav_tts"), precision = PRECISION
            )
            Log.d(TAG, "MNN modules loaded")
            return SupertonicMNNTTS(bundle.config, bundle.unicodeIndexer, dp, te, ve, voc,
                bundle.getVoiceStyle(defaultStyleName))
        }
    }

    // region 核心推理

    private fun infer(textList: List<String>, langList: List<String>, style: VoiceStyle,
                      totalStep: Int, speed: Float, seed: Long): Pair<FloatArray, FloatArray> {
        // The batch size comes from the text list; every caller in this class passes exactly one
        // text.
        val bsz = textList.size
        val (textIds, textMask, textIdsLength) = processText(textList, langList)
        val seqLen = textIdsLength
        val textIdsLongToFloat = FloatArray(textIds.size) { textIds[it].toFloat() }

        // DP
        val (rawDuration, _) = run {
            val out = dpModule.forward(
                mapOf(
                    "text_ids" to (textIdsLongToFloat to intArrayOf(bsz, seqLen)),
                    "style_dp" to (style.dp to style.dpDims),
                    "text_mask" to (textMask to intArrayOf(bsz, 1, seqLen))
                )
            )
            out.first to out.second
        }
        // The duration model gives one value in seconds per batch row, and each is scaled by
        // speed.
        val duration = FloatArray(bsz) { rawDuration[it] / speed }

        // TE
        val (textEmb, textEmbDims) = teModule.forward(
            mapOf(
                "text_ids" to (textIdsLongToFloat to intArrayOf(bsz, seqLen)),
                "style_ttl" to (style.ttl to style.ttlDims),
                "text_mask" to (textMask to intArrayOf(bsz, 1, seqLen))
            )
        )

        // 采样初始噪声并迭代去噪
        var (latentCur, latentMaskArr, latentLen) = sampleNoisyLatent(duration, seed)
        val latentDimFull = config.latentDim * config.chunkCompressFactor

        for (step in 0 until totalStep) {
            // Only out.first, the denoised latent, is read; it becomes the input to the next step.
            val out = veModule.forward(mapOf(
                "noisy_latent" to (latentCur to intArrayOf(bsz, latentDimFull, latentLen)),
                "text_emb" to (textEmb to textEmbDims),
                "style_ttl" to (style.ttl to style.ttlDims),
                "latent_mask" to (latentMaskArr to intArrayOf(bsz, 1, latentLen)),
                "text_mask" to (textMask to intArrayOf(bsz, 1, seqLen)),
                "current_step" to (floatArrayOf(step.toFloat()) to intArrayOf(bsz)),
                "total_step" to (floatArrayOf(totalStep.toFloat()) to intArrayOf(bsz))
            ))
            latentCur = out.first
        }

        // 声码器
        val wavOut = vocModule.forward(
            mapOf("latent" to (latentCur to intArrayOf(bsz, latentDimFull, latentLen)))
        )
        val wav = wavOut.first
        return wav to duration
    }

    /**
     * Holds the per-chunk result of inferAligned; latentLen and seqLen give the sizes of the
     * accumulated attention arrays.
     */
    private class InferAligned(
        val wav: FloatArray,
        val dur: Float,
        val latentLen: Int,            // T
        val seqLen: Int,
        val processedText: String,
        val blockAttn: Map<Int, FloatArray>   // 块编号 → 各去噪步注意力累加
    )

    /**
     * 单段推理（synthesizeAligned 内部用）。
     *
     * 返回 wav 及 VE_ATTN_BLOCKS 各块的对齐注意力在所有去噪步上的逐元素累加。
     */
    private fun inferAligned(
        text: String, lang: String, style: VoiceStyle, totalStep: Int, speed: Float, seed: Long
    ): InferAligned {
        /**
         * This tagged, cleaned text is kept for the result; processText runs the same
         * preprocessing again on its own.
         */
        val processed = preprocessText(text, lang)
        val (textIds, textMask, textIdsLength) = processText(listOf(text), listOf(lang))
        val seqLen = textIdsLength
        val textIdsLongToFloat = FloatArray(textIds.size) { textIds[it].toFloat() }
        val out = dpModule.forward(mapOf(
            "text_ids" to (textIdsLongToFloat to intArrayOf(1, seqLen)),
            "style_dp" to (style.dp to style.dpDims),
            "text_mask" to (textMask to intArrayOf(1, 1, seqLen))
        ))
        val duration = out.first[0] / speed

        val out2 = teModule.forward(mapOf(
            "text_ids" to (textIdsLongToFloat to intArrayOf(1, seqLen)),
            "style_ttl" to (style.ttl to style.ttlDims),
            "text_mask" to (textMask to intArrayOf(1, 1, seqLen))
        ))
        val textEmb = out2.first; val textEmbDims = out2.second

        var (latentCur, latentMaskArr, latentLen) = sampleNoisyLatent(floatArrayOf(duration), seed)
        val latentDimFull = config.latentDim * config.chunkCompressFactor

        /**
         * One accumulator per attention block, summed element by element over all steps.
         */
        val attn = HashMap<Int, FloatArray>()   // 块编号 → 各步注意力累加
        for (step in 0 until totalStep) {
            val stepOut = veModule.forwardMulti(mapOf(
                "noisy_latent" to (latentCur to intArrayOf(1, latentDimFull, latentLen)),
                "text_emb" to (textEmb to textEmbDims),
                "style_ttl" to (style.ttl to style.ttlDims),
                "latent_mask" to (latentMaskArr to intArrayOf(1, 1, latentLen)),
                "text_mask" to (textMask to intArrayOf(1, 1, seqLen)),
                "current_step" to (floatArrayOf(step.toFloat()) to intArrayOf(1)),
                "total_step" to (floatArrayOf(totalStep.toFloat()) to intArrayOf(1))
            ))
            latentCur = stepOut[0].first
            // 输出 1.. 依次对应 VE_ATTN_BLOCKS 各块的 align_attn
            for (b in VE_ATTN_BLOCKS.indices) {
                val blockOut = stepOut[b + 1].first
                // The accumulator is created zero-filled on the first step and reused later, which
                // relies on each block keeping the same size across steps; latentLen and seqLen do
                // not change inside the loop.
                val acc = attn.getOrPut(VE_ATTN_BLOCKS[b]) { FloatArray(blockOut.size) }
                for (k in blockOut.indices) acc[k] += blockOut[k]
            }
        }
        val wavOut = vocModule.forward(
            mapOf("latent" to (latentCur to intArrayOf(1, latentDimFull, latentLen)))
        )
        return InferAligned(
            wav = wavOut.first, dur = duration, latentLen = latentLen,
            seqLen = seqLen, processedText = processed,
            blockAttn = attn
        )
    }

    // endregion

    // region 文本预处理

    private fun processText(textList: List<String>, langList: List<String>): Triple<LongArray, FloatArray, Int> {
        // zip stops at the shorter list, so any extra texts or languages are dropped.
        val processed = textList.zip(langList).map { (t, lang) -> preprocessText(t, lang) }
        // Lengths are counted in code points, and every row is padded to the longest;
        // "<en>Hi.</en>" is 12.
        val lengths = processed.map { it.codePointCount(0, it.length) }
        val maxLen = lengths.maxOrNull() ?: 0

        val textIds = LongArray(processed.size * maxLen)
        for ((row, processedText) in processed.withIndex()) {
            var col = 0
            processedText.codePoints().forEach { cp ->
                textIds[row * maxLen + col] = if (cp in unicodeIndexer.indices) unicodeIndexer[cp] else 0L
                col++
            }
        }
        // The mask is 1 for real positions and 0 for padding, laid out row by row like textIds.
        val textMask = FloatArray(processed.size * maxLen)
        for ((i, len) in lengths.withIndex()) {
            for (j in 0 until len) textMask[i * maxLen + j] = 1.0f
        }
        return Triple(textIds, textMask, maxLen)
    }

    private fun preprocessText(text: String, lang: String): String {
        // NFKD splits accented letters into a base letter plus a combining mark, so each part gets
        // its own id.
        var t = Normalizer.normalize(text, Normalizer.Form.NFKD)

        // Remove emoji
        t = t.replace(Regex("[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]+"), "")

        // Replace symbols
        val symbolReplacements = mapOf(
            "–" to "-", "‑" to "-", "—" to "-", "_" to " ",
            "\u201C" to "\"", "\u201D" to "\"", "\u2018" to "'", "\u2019" to "'",
            "´" to "'", "`" to "'", "[" to " ", "]" to " ", "|" to " ", "/" to " ", "#" to " "
        )
        // The replacement values never appear as keys, so the order of these replacements does not
        // change the result.
        for ((k, v) in symbolReplacements) t = t.replace(k, v)

        // Remove decorative symbols
        t = t.replace(Regex("[\u2665\u2606\u2661\u00A9\\\\]"), "")

        // Replace known expressions
        t = t.replace("@", " at ").replace("e.g.,", "for example, ").replace("i.e.,", "that is, ")

        // Fix spacing around punctuation
        t = t.replace(" ,", ",").replace(" .", ".").replace(" !", "!")
            .replace(" ?", "?")

        // Collapse whitespace and trim
        t = Regex("\\s+").replace(t, " ").trim()

        // If text doesn't end with punctuation, quotes, or closing brackets, add a period
        if (!Regex(".*[.!?;:,'\"')\\]}…。」』】〉》›»]$").matches(t)) t += "."

        // Validate language
        if (lang !in AVAILABLE_LANGS) throw IllegalArgumentException("Invalid language: $lang")

        // Tags with the language code wrap the text, and these tag characters are indexed like any
        // others.
        return "<$lang>$t</$lang>"
    }

    // endregion

    // region 噪声潜空间采样

    private fun sampleNoisyLatent(duration: FloatArray, seed: Long): Triple<FloatArray, FloatArray, Int> {
        val bsz = duration.size
        // This throws on an empty array; every caller passes at least one duration.
        val maxDuration = duration.maxOrNull()!!
        val wavLenMax = maxDuration * sampleRate
        val wavLengths = duration.map { (it * sampleRate).toLong() }
        val chunkSize = (config.baseChunkSize * config.chunkCompressFactor).toFloat()
        // Ceiling division on the unrounded sample count: 10000 samples with a chunk size of 3072
        // gives (10000 + 3071) / 3072, which truncates to 4 frames.
        val latentLen = ((wavLenMax + chunkSize - 1) / chunkSize).toInt()
        val latentDimFull = config.latentDim * config.chunkCompressFactor

        val totalElements = bsz * latentDimFull * latentLen
        val noisyLatent = FloatArray(totalElements)
        // Box-Muller
        val rng = Random(seed)
        var idx = 0
        while (idx < totalElements) {
            // The lower bound keeps ln away from zero, which would make mag infinite.
            val u1 = maxOf(1e-10, rng.nextDouble())
            val u2 = rng.nextDouble()
            val mag = sqrt(-2.0 * ln(u1))
            val z0 = mag * cos(2.0 * PI * u2)
            val z1 = mag * sin(2.0 * PI * u2)
            noisyLatent[idx] = (z0).toFloat()
            // When totalElements is odd, the last z1 is discarded.
            if (idx + 1 < totalElements) noisyLatent[idx + 1] = (z1).toFloat()
            idx += 2
        }

        val latentChunkSize = config.baseChunkSize * config.chunkCompressFactor
        // These lengths are computed from truncated sample counts, so they can differ from
        // latentLen, which is why the index check below is there.
        val latentWavLens = wavLengths.map { ((it + latentChunkSize - 1) / latentChunkSize).toInt() }
        val maxLatentLen = latentWavLens.maxOrNull() ?: 0
        val latentMask = FloatArray(bsz * maxLatentLen)
        for ((i, len) in latentWavLens.withIndex()) for (j in 0 until len) {
            latentMask[i * maxLatentLen + j] = 1.0f
        }
        // The latent is laid out as [batch][dim][time], and noise past each row's frame count is
        // zeroed by the mask.
        for (i in 0 until bsz) for (j in 0 until latentDimFull) for (k in 0 until latentLen) {
            val maskIdx = i * maxLatentLen + k
            if (maskIdx < latentMask.size) {
                noisyLatent[i * latentDimFull * latentLen + j * latentLen + k] *= latentMask[maskIdx]
            }
        }
        return Triple(noisyLatent, latentMask, latentLen)
    }

    // endregion

    // region 文本分块

    private fun chunkText(text: String, maxLen: Int): List<String> {
        val t = text.trim()
        // Blank input yields one empty chunk, which preprocessText turns into "<en>.</en>" for
        // English.
        if (t.isEmpty()) return listOf("")
        if (t.length <= maxLen) return listOf(t)
        // The lookbehind splits only on whitespace that follows . ! or ?, so each sentence keeps
        // its punctuation.
        val paragraphs = t.split(Regex("(?<=[.!?])\\s+"))
        val chunks = mutableListOf<String>()
        var current = StringBuilder()
        for (paragraph in paragraphs) {
            // The +1 accounts for the joining space. A single sentence longer than maxLen is not
            // split and becomes its own oversized chunk.
            if (current.length + paragraph.length + 1 <= maxLen) {
                if (current.isNotEmpty()) current.append(" ")
                current.append(paragraph)
            } else {
                if (current.isNotEmpty()) chunks.add(current.toString())
                current = StringBuilder(paragraph)
            }
        }
        if (current.isNotEmpty()) chunks.add(current.toString())
        // Every path reaching here has added at least one chunk, since the text is non-empty; the
        // fallback keeps the result non-empty.
        return chunks.ifEmpty { listOf("") }
    }

    // endregion
}
