/*
 * Holds synthesized audio plus raw latent and hidden outputs for toFrames; equals and hashCode use
 * object identity, not array contents.
 */
package io.fenbetor.mnnapilib

data class LipsyncTTSResult(
    val audio: FloatArray,
    val sampleRate: Int,
    val duration: Float,
    val denoisedLatent: FloatArray,
    val hidden: FloatArray,
    val latentLen: Int,
) {
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
