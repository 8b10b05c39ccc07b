/*
 * Holds synthesis sizing values, with defaults matching parseConfig's fallbacks.
 */
package io.fenbetor.mnnapilib

data class TTSConfig(
    val sampleRate: Int = 44100,
    val baseChunkSize: Int = 512,
    val chunkCompressFactor: Int = 6,
    val latentDim: Int = 24
)
