/*
 * Holds one word's start and end time in synthesized audio.
 */
package io.fenbetor.recordlib.tts.piper

/**
 * 一个 word 在合成音频上的时间范围（毫秒）。
 */
data class PiperWordTimestamp(
    val word: String,
    val startMs: Long,
    val endMs: Long,
) {
    /**
     * Computed on each read; start 100, end 350 gives 250.
     */
    val durationMs: Long get() = endMs - startMs
}
