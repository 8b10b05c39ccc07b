/*
 * Pairs one recognized word with its start and end in milliseconds.
 */
package io.fenbetor.recordlib.asr.sherpa

/**
 * 一个识别词的时间戳。
 * [startMs]/[endMs] 单位毫秒。
 */
data class WordTimestamp(
    val word: String,
    val startMs: Long,
    val endMs: Long,
) {
    val durationMs: Long get() = endMs - startMs
}
