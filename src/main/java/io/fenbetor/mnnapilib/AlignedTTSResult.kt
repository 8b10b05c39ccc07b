/*
 * Holds synthesized audio with its sample rate, duration and chunk list; equality and hashing use
 * object identity only.
 */
package io.fenbetor.mnnapilib

data class AlignedTTSResult(
    val audio: FloatArray,
    val sampleRate: Int,
    val duration: Float,
    val chunks: List<ChunkAttention>,
) {
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
