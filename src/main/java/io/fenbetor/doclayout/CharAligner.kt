/*
 * Turns each chunk's attention maps into per-character timestamps. The chosen heads are summed
 * into a frames-by-positions grid, tag positions are masked, each frame row becomes
 * log-probabilities, and a monotonic decode assigns one text position per frame. Each letter or
 * apostrophe starts at the first frame whose position reaches it and ends where the next one
 * starts, shifted by the chunk offset. Chunk results are concatenated in order.
 */
package io.fenbetor.doclayout

import io.fenbetor.mnnapilib.AlignedTTSResult
import io.fenbetor.mnnapilib.ChunkAttention

/**
 * Per-chunk char alignment: summed attention heads + monotonic max-plus Viterbi decode.
 */
object CharAligner {
    private val tagRegex = Regex("""</?[A-Za-z]{2,3}>""")
    private val wordCharRegex = Regex("""[A-Za-z']""")
    /**
     * Finite score for masked positions, so adding two of them stays a finite float.
     */
    private const val NEG = -1e30f

    // (layer, head)
    var goodHeads: List<Pair<Int, Int>> = listOf(
        9 to 9, 9 to 5,
        3 to 7, 3 to 3,
        9 to 3, 9 to 11,
        9 to 13, 21 to 3,
    )

    fun align(result: AlignedTTSResult): List<CharTimestamp> =
        result.chunks.flatMap { alignChunk(it) }

    fun alignChunk(c: ChunkAttention): List<CharTimestamp> {
        val T = c.latentLen
        val L = c.seqLen
        if (T <= 0 || L <= 0) return emptyList()
        val n = T * L

        val sumAttn = FloatArray(n)
        for ((l, h) in goodHeads) {
            val a = c.blockAttn[l] ?: continue
            // Each layer array is head-major with T*L values per head, so E is its head count;
            // heads at or beyond E add nothing.
            val E = a.size / n
            if (h >= E) continue
            val off = h * T * L
            for (i in 0 until n) sumAttn[i] += a[off + i]
        }

        val isTag = BooleanArray(L)
        for (m in tagRegex.findAll(c.processedText)) {
            for (px in m.range) {
                if (px in 0 until L) isTag[px] = true
            }
        }

        val logP = Array(T) { t ->
            var rowSum = 0f
            for (x in 0 until L) if (!isTag[x]) rowSum += sumAttn[t * L + x]
            // A row with no untagged mass uses 1 to avoid dividing by zero, so every entry clamps
            // to 1e-9, about -20.7 in log.
            val denom = if (rowSum <= 0f) 1f else rowSum
            FloatArray(L) { x ->
                if (isTag[x]) NEG
                else Math.log((sumAttn[t * L + x] / denom).coerceAtLeast(1e-9f).toDouble()).toFloat()
            }
        }

        val path = monotonicDecode(logP, T, L)

        // One timestamp per word char (letters/apostrophes); punctuation and spaces are skipped.
        val wordCharPositions = ArrayList<Int>()
        // Guards against processedText being shorter than L.
        val limit = minOf(L, c.processedText.length)
        for (x in 0 until limit) {
            if (isTag[x]) continue
            val ch = c.processedText[x].toString()
            if (wordCharRegex.matches(ch)) wordCharPositions.add(x)
        }
        if (wordCharPositions.isEmpty()) return emptyList()

        // frame where each word char first enters the decoded path
        val start = IntArray(wordCharPositions.size) { T }
        for (k in wordCharPositions.indices) {
            val x = wordCharPositions[k]
            for (t in 0 until T) {
                // The path never decreases, so this is the frame that reaches or jumps past x; if
                // none does, start stays T.
                if (path[t] >= x) { start[k] = t; break }
            }
        }

        val msPerFrame = c.frameSec * 1000f
        val offsetMs = c.timeOffsetSec * 1000f
        return wordCharPositions.indices.map { k ->
            val startFrame = start[k]
            val endFrame = if (k + 1 < wordCharPositions.size) start[k + 1] else T
            CharTimestamp(
                char = c.processedText[wordCharPositions[k]].toString(),
                startMs = (startFrame * msPerFrame + offsetMs).toInt(),
                endMs = (maxOf(endFrame, startFrame + 1) * msPerFrame + offsetMs).toInt()
            )
        }
    }

    private fun monotonicDecode(logP: Array<FloatArray>, nFrames: Int, nChars: Int): IntArray {
        val dp = Array(nFrames) { FloatArray(nChars) { NEG } }
        val ptr = Array(nFrames) { IntArray(nChars) }
        for (x in 0 until nChars) dp[0][x] = logP[0][x]
        for (t in 1 until nFrames) {
            var best = NEG
            var bestX = 0
            // The running best is the max of dp[t-1] over positions up to x, so the path only
            // stays or moves forward; ties keep the earlier position.
            for (x in 0 until nChars) {
                val prev = dp[t - 1][x]
                if (prev > best) { best = prev; bestX = x }
                dp[t][x] = logP[t][x] + best
                ptr[t][x] = bestX
            }
        }
        val path = IntArray(nFrames)
        var best = NEG
        // If every final score is NEG, the strict comparison leaves position 0.
        path[nFrames - 1] = 0
        for (x in 0 until nChars) {
            val v = dp[nFrames - 1][x]
            if (v > best) { best = v; path[nFrames - 1] = x }
        }
        for (t in nFrames - 1 downTo 1) {
            path[t - 1] = ptr[t][path[t]]
        }
        return path
    }
}
