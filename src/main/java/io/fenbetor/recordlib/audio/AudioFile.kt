/*
 * Turns WAV bytes into one mono float array plus its sample rate. readWavMonoFloat loads the whole
 * file and hands it to decodeWav, which walks the RIFF chunks, takes format fields from the fmt
 * chunk and decodes the first data chunk through decodePcm. The result is returned unchanged, or
 * passed through resampleLinear when a different positive target rate is asked for. A data chunk
 * met before any fmt chunk is decoded with the defaults of 16 kHz, mono, 16-bit integer PCM.
 */
package io.fenbetor.recordlib.audio

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * 轻量 WAV → 单声道 float[] 解码。
 *
 * 支持 PCM16 / PCM32 / IEEE-float WAV，自动取各声道均值混成单声道，
 * 按声道累加后 /32768（或对应归一）。
 * 可选线性插值重采样到目标采样率。
 */
object AudioFile {

    /**
     * 读整个文件并解码为重采样后的单声道 float。
     * @param targetSampleRate 输出采样率；<=0 或与源率相等则原样直通。
     */
    @Throws(IOException::class)
    fun readWavMonoFloat(path: String, targetSampleRate: Int = 0): Pcm {
        val f = File(path)
        return decodeWav(f.readBytes(), targetSampleRate)
    }

    /** 字节数组版。 */
    fun decodeWav(bytes: ByteArray, targetSampleRate: Int = 0): Pcm {
        // Rejects input shorter than a minimal header before any fixed-offset reads.
        require(bytes.size >= 44) { "WAV too small" }
        require(
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
        ) {
            "not a RIFF/WAVE file"
        }
        // Chunks begin after the 12-byte RIFF/WAVE header.
        var p = 12
        var srcRate = 16000
        var fmt = 1 // PCM int
        var ch = 1
        var bits = 16
        var samples: FloatArray? = null

        while (p + 8 <= bytes.size) {
            val id = String(bytes, p, 4, Charsets.US_ASCII)
            val size = leInt(bytes, p + 4)
            val body = p + 8
            val avail = bytes.size - body
            // A negative or oversized declared size is clamped to the bytes left, so a truncated
            // data chunk still decodes what is present.
            val len = if (size < 0 || size > avail) avail else size
            when (id) {
                "fmt " -> {
                    require(len >= 16) { "fmt chunk too short" }
                    fmt = leShort(bytes, body)
                    ch = leShort(bytes, body + 2)
                    srcRate = leInt(bytes, body + 4)
                    // Bits per sample sits at offset 14, after byte rate and block align.
                    bits = leShort(bytes, body + 14)
                }
                "data" -> {
                    samples = decodePcm(bytes, body, len, fmt, ch, bits)
                }
            }
            // Only the first data chunk is used; anything after it is ignored.
            if (samples != null) break
            // After clamping, the next chunk offset cannot be trusted, so the walk stops.
            if (size < 0 || size > avail) break
            // Odd-sized chunks carry one pad byte: size 5 moves p forward by 8 + 5 + 1.
            p = body + size + (size and 1) // 块按字对齐
        }
        val src = samples ?: error("no data chunk in WAV")
        if (targetSampleRate <= 0 || targetSampleRate == srcRate) {
            return Pcm(src, srcRate)
        }
        // Only checked when resampling, since the rate is a divisor there.
        require(srcRate > 0) { "invalid WAV sample rate: $srcRate" }
        return Pcm(resampleLinear(src, srcRate, targetSampleRate), targetSampleRate)
    }

    /** 简单线性插值重采样。 */
    fun resampleLinear(input: FloatArray, inRate: Int, outRate: Int): FloatArray {
        if (inRate == outRate) return input
        if (input.isEmpty()) return input
        require(inRate > 0 && outRate > 0) { "invalid sample rate: in=$inRate out=$outRate" }
        val ratio = outRate.toDouble() / inRate.toDouble()
        // Length truncates: 1000 samples from 44100 Hz to 16000 Hz gives 362.
        val outLen = (input.size * ratio).toInt()
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            // Maps an output index back to a fractional source position; at 32000 to 16000 Hz,
            // output 1 reads source 2.0.
            val src = i / ratio
            val i0 = src.toInt()
            val frac = (src - i0).toFloat()
            // At the last input sample there is no right neighbour, so that sample is held.
            out[i] = if (i0 + 1 < input.size) {
                input[i0] * (1f - frac) + input[i0 + 1] * frac
            } else if (i0 < input.size) {
                input[i0]
            } else {
                0f
            }
        }
        return out
    }

    // ---- internals ----

    private fun decodePcm(bytes: ByteArray, off: Int, size: Int, fmt: Int, ch: Int, bits: Int): FloatArray {
        // The slice is capped at the bytes after off; the relative reads below advance through it
        // frame by frame.
        val buf = ByteBuffer.wrap(bytes, off, min(size, bytes.size - off)).order(ByteOrder.LITTLE_ENDIAN)
        // A zero or negative channel count is treated as mono.
        val channels = max(1, ch)
        return when {
            fmt == 1 && bits == 16 -> {
                // Trailing bytes short of a whole frame are dropped by integer division.
                val frames = buf.remaining() / 2 / channels
                FloatArray(frames) { _ ->
                    var s = 0f
                    // Each channel sample is scaled into [-1, 1) and the channels are averaged
                    // into one value per frame.
                    repeat(channels) { s += (buf.short / 32768f) }
                    s / channels
                }
            }
            fmt == 3 && bits == 32 -> {
                val frames = buf.remaining() / 4 / channels
                FloatArray(frames) { _ ->
                    var s = 0f
                    repeat(channels) { s += buf.float }
                    s / channels
                }
            }
            fmt == 1 && bits == 32 -> {
                val frames = buf.remaining() / 4 / channels
                FloatArray(frames) { _ ->
                    var s = 0f
                    repeat(channels) { s += buf.int / 2147483648f }
                    s / channels
                }
            }
            else -> error("unsupported WAV: fmt=$fmt bits=$bits")
        }
    }

    /**
     * Sizes at or above 2^31 come out negative here, which decodeWav treats as invalid.
     */
    private fun leInt(b: ByteArray, p: Int): Int =
        (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8) or
            ((b[p + 2].toInt() and 0xff) shl 16) or ((b[p + 3].toInt() and 0xff) shl 24)

    private fun leShort(b: ByteArray, p: Int): Int =
        (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8)

    /** 解码结果：单声道 + 采样率。 */
    data class Pcm(val samples: FloatArray, val sampleRate: Int) {
        /** 时长（毫秒）。 */
        val durationMs: Long get() = if (sampleRate > 0) samples.size * 1000L / sampleRate else 0L
        // Equality is by identity, so two Pcm with the same samples are unequal.
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }
}
