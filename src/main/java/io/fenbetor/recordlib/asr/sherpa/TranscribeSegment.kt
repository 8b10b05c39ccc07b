package io.fenbetor.recordlib.asr.sherpa

/** 一条识别段 */
data class TranscribeSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
