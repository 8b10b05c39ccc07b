/*
 * Carries one recognition result: the LaTeX text, the confidence, the token count, the inference
 * time in seconds, and the score and token-id arrays. equals and hashCode are overridden so that
 * two results with the same array contents count as equal.
 */
package io.fenbetor.mfrlib

/**
 * 识别结果
 */
data class MFRResult(
    val latex: String,
    val confidence: Float,
    val tokenCount: Int,
    val inferenceTime: Float,
    val scores: FloatArray,
    val tokenIds: LongArray
) {
    /**
     * 重写 equals（因为包含数组）
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MFRResult

        if (latex != other.latex) return false
        if (confidence != other.confidence) return false
        if (tokenCount != other.tokenCount) return false
        if (inferenceTime != other.inferenceTime) return false
        // Compares the arrays element by element, where the generated data-class equals would
        // compare the array references.
        if (!scores.contentEquals(other.scores)) return false
        if (!tokenIds.contentEquals(other.tokenIds)) return false

        return true
    }

    /**
     * Uses the same six fields as equals, with content hashes for the arrays, so equal results
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = latex.hashCode()
        result = 31 * result + confidence.hashCode()
        result = 31 * result + tokenCount
        result = 31 * result + inferenceTime.hashCode()
        result = 31 * result + scores.contentHashCode()
        result = 31 * result + tokenIds.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Leaves out scores and tokenIds.
        return "MFRResult(latex='$latex', confidence=$confidence, tokenCount=$tokenCount, inferenceTime=${inferenceTime}s)"
    }
}
