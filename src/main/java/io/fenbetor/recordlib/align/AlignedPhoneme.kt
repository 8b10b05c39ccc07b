package io.fenbetor.recordlib.align

/** 单个音素的对齐结果 */
data class AlignedPhoneme(
    val phonemeId: Int,
    val targetSeqIdx: Int,
    val startMs: Float,
    val endMs: Float,
    val confidence: Float,
    val isEstimated: Boolean,
    val ipaLabel: String = ""  // IPA 符号，默认为空
)
