package io.fenbetor.recordlib.align

/** 整体对齐结果 */
data class AlignResult(
    val phonemes: List<AlignedPhoneme>
)
