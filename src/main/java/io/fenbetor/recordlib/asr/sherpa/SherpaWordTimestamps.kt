/*
 * Turns an offline recognizer result into word-level timings by merging its subword tokens into
 * words, each with a start and end in milliseconds. build passes the token list and timestamps to
 * aggregateWords, which scans the tokens once. A token carrying a CJK character becomes its own
 * word. A token led by ▁ or a space starts a new word, a punctuation-only token is appended to the
 * previous word, and any other token extends the current word.
 */
package io.fenbetor.recordlib.asr.sherpa

import com.k2fsa.sherpa.onnx.OfflineRecognizerResult

/**
 * Sherpa token + timestamps 聚合 word-level 时间戳
 *
 * 提供 Sherpa 识别结果的 token → word 聚合，支持 BPE 子词、SentencePiece ▁、CJK 逐字
 */
object SherpaWordTimestamps {

    private const val WORD_BOUNDARY = '▁'

    /**
     * 从 Sherpa 识别结果构建 AsrTimedResult
     */
    fun build(
        result: OfflineRecognizerResult,
        audioDurationMs: Long = 0L,
    ): AsrTimedResult {
        // The original tokens and timestamps are returned alongside the merged words, so callers
        // can still see the raw alignment.
        val tokens = result.tokens.toList()
        val timestamps = result.timestamps
        val words = aggregateWords(tokens, timestamps, audioDurationMs)
        return AsrTimedResult(
            text = result.text,
            tokens = tokens,
            timestamps = timestamps,
            words = words,
        )
    }

    /**
     * BPE token → word 聚合
     *
     * 聚合规则：
     * - token 以空格或 ▁ 开头 → 新词开始
     * - CJK 字符 → 独立词
     * - 标点 → 合并到前一词
     */
    fun aggregateWords(
        tokens: List<String>,
        timestamps: FloatArray,
        audioDurationMs: Long,
    ): List<WordTimestamp> {
        if (tokens.isEmpty() || timestamps.isEmpty()) return emptyList()

        // Tokens and timestamps are paired by index, so entries past the shorter list are ignored.
        val n = minOf(tokens.size, timestamps.size)
        val words = mutableListOf<WordTimestamp>()
        var currentWord = StringBuilder()
        // -1 marks that no word has been started yet.
        var wordStartMs = -1L
        var wordEndMs = 0L

        // flushWord emits the buffered word only if it is non-blank after trimming, and always
        // resets the buffer and start. wordEndMs is not reset because every new word sets it
        // again.
        fun flushWord() {
            if (currentWord.isNotEmpty()) {
                val word = currentWord.toString().trim()
                if (word.isNotEmpty()) {
                    words.add(
                        WordTimestamp(
                            word = word,
                            startMs = wordStartMs,
                            endMs = wordEndMs,
                        )
                    )
                }
            }
            currentWord = StringBuilder()
            wordStartMs = -1L
        }

        // Starting at true lets the first ordinary token open a word even without a leading ▁.
        var lastWasWordBoundary = true
        for (i in 0 until n) {
            val tokenStr = tokens[i]
            if (tokenStr.isEmpty()) continue

            // CJK 字符逐字独立为词
            var hasCjk = false
            for (c in tokenStr) {
                if (isCjkChar(c)) {
                    hasCjk = true
                    break
                }
            }
            val isWordBoundary = isWordBoundary(tokenStr[0])  // ▁ 作词界边界
            // Example: tokens ▁he, llo and a comma at 0.0, 0.2 and 0.5 s, duration 800: he opens
            // 0–200, llo extends it to 0–500, then the comma flushes hello and merges into hello,
            // ending at 800.
            val trimmed = tokenStr.trimStart(' ', WORD_BOUNDARY).trimEnd()

            if (hasCjk) {
                flushWord()
                // The whole token becomes one word, including any Latin letters mixed into it;
                // every ▁ in it is removed.
                val cjkWord = tokenStr.replace(WORD_BOUNDARY.toString(), "").trim()
                if (cjkWord.isNotEmpty()) {
                    words.add(
                        WordTimestamp(
                            word = cjkWord,
                            startMs = tokenStartMs(timestamps, i),
                            endMs = tokenEndMs(n, timestamps, audioDurationMs, i),
                        )
                    )
                }
                lastWasWordBoundary = true
            } else if (trimmed.isNotEmpty()) {
                if (isPunct(trimmed)) {
                    flushWord()
                    // 标点合并到上一个词
                    if (words.isNotEmpty()) {
                        // If no word exists yet, a leading punctuation token is dropped.
                        val last = words.removeAt(words.size - 1)
                        words.add(
                            last.copy(
                                word = last.word + trimmed,
                                endMs = tokenEndMs(n, timestamps, audioDurationMs, i),
                            )
                        )
                    }
                    lastWasWordBoundary = true
                } else {
                    // 新建词的条件：前一个 token 是词边界，或者当前 token 以 ▁ 开头
                    val startsNewWord = isWordBoundary || lastWasWordBoundary
                    if (startsNewWord) {
                        flushWord()
                        currentWord.append(trimmed)
                        wordStartMs = tokenStartMs(timestamps, i)
                        wordEndMs = tokenEndMs(n, timestamps, audioDurationMs, i)
                        lastWasWordBoundary = false
                    } else {
                        // 连续 token 合并
                        if (wordStartMs < 0) wordStartMs = tokenStartMs(timestamps, i)
                        currentWord.append(trimmed)
                        wordEndMs = tokenEndMs(n, timestamps, audioDurationMs, i)
                    }
                }
            } else {
                // 只含空白或 ▁ 的 token 视为词边界
                lastWasWordBoundary = true
            }
        }
        flushWord()
        return words
    }

    private fun tokenStartMs(timestamps: FloatArray, i: Int): Long {
        // Timestamps are multiplied by 1000 and truncated toward zero.
        return (timestamps[i] * 1000).toLong()
    }

    private fun tokenEndMs(
        n: Int,
        timestamps: FloatArray,
        audioDurationMs: Long,
        i: Int,
    ): Long {
        // A token ends where the next one starts. The last token ends at audioDurationMs if it is
        // positive, else at its own start, giving zero length.
        return if (i + 1 < n) {
            (timestamps[i + 1] * 1000).toLong()
        } else if (audioDurationMs > 0) {
            audioDurationMs
        } else {
            tokenStartMs(timestamps, i)
        }
    }

    private fun isPunct(s: String): Boolean {
        // Any token without letters or digits, such as an apostrophe or hyphen, counts as
        // punctuation.
        return s.isNotEmpty() && s.all { !it.isLetterOrDigit() }
    }

    private fun isCjkChar(c: Char): Boolean {
        // Covers the CJK Unified Ideographs block and Extension A.
        return c in '一'..'鿿' || c in '㐀'..'䶿'
    }

    private fun isWordBoundary(c: Char): Boolean {
        return c == WORD_BOUNDARY || c == ' '
    }
}
