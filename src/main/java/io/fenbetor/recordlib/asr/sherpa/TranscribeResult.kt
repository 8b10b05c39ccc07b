/*
 * Carries one recognition pass's segments, full text, timings and cancellation flag.
 */
package io.fenbetor.recordlib.asr.sherpa

/** 一次识别的整体结果 */
data class TranscribeResult(
    val segments: List<TranscribeSegment>,
    val fullText: String,
    val totalDurationMs: Long,
    val recogTimeMs: Long,
    /** 用户中途取消时置 true */
    val cancelled: Boolean = false,
) {
    /**
     * Zero when the segment list is empty.
     */
    val lastEndMs: Long get() = segments.lastOrNull()?.endMs ?: 0
}
