package io.fenbetor.mnnapilib

/**
 * 单个短句块的对齐数据。
 */
data class ChunkAttention(
    val processedText: String,
    val latentLen: Int,
    val seqLen: Int,
    val frameSec: Float,
    val timeOffsetSec: Float,
    /** blockIdx → Float32 注意力矩阵 */
    val blockAttn: Map<Int, FloatArray>,
)
