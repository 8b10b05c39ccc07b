/*
 * Turns flat latent and hidden model outputs into per-frame feature windows. toFrames checks or
 * halves both arrays, derives the frame count from the audio sample count, and maps each frame
 * centre to a latent index. It then gathers 2*win+1 neighbouring latent steps per frame, writing
 * 24 acoustic then 512 hidden values per step.
 */
package io.fenbetor.mnnapilib

import kotlin.math.max
import kotlin.math.roundToInt

object LipsyncFeat {

    const val DEFAULT_FPS = 25
    const val DEFAULT_WIN = 8

    const val SR = 44100
    const val ACOUSTIC_DIM = 24
    const val CHUNK_COMPRESS = 6
    const val HIDDEN_DIM = 512
    const val FEAT_DIM = ACOUSTIC_DIM + HIDDEN_DIM

    /**
     * Latent steps per second, 44100 / 512 ≈ 86.13, used to turn a frame time into a latent index.
     */
    private const val LATENT_RATE = SR / 512.0

    /**
     * @param denoisedLatent 模型原始输出 (1, 144, latentLen) 或 (1, 288, latentLen)
     * @param hidden         模型原始输出 (1, 512, latentLen) 或 (1, 1024, latentLen)
     * @return Pair(flat, nFrames), flat 形状 [nFrames, 2*win+1, FEAT_DIM]
     */
    fun toFrames(
        denoisedLatent: FloatArray,
        hidden: FloatArray,
        latentLen: Int,
        nWav: Int,
        fps: Int = DEFAULT_FPS,
        win: Int = DEFAULT_WIN,
    ): Pair<FloatArray, Int> {
        val acousticSize = ACOUSTIC_DIM * CHUNK_COMPRESS * latentLen
        val hiddenSize = HIDDEN_DIM * latentLen
        // An array of exactly twice the expected size keeps only its first half; any other size
        // throws.
        val denoised: FloatArray = when (denoisedLatent.size) {
            acousticSize -> denoisedLatent
            acousticSize * 2 -> denoisedLatent.copyOfRange(0, acousticSize)
            else -> error("latent 大小不符: ${denoisedLatent.size} != 144*$latentLen (或 2x)")
        }
        val hiddenData: FloatArray = when (hidden.size) {
            hiddenSize -> hidden
            hiddenSize * 2 -> hidden.copyOfRange(0, hiddenSize)
            else -> error("hidden 大小不符: ${hidden.size} != 512*$latentLen (或 2x)")
        }

        // latent 序列长度 = 每个压缩帧再 reshape 成 6 个采样，共 latentLen*6
        val totalLatent = latentLen * CHUNK_COMPRESS
        // Rounded and never below 1; for example nWav=44100 at 25 fps gives 25 frames.
        val nFrames = max(1, (nWav.toDouble() / SR * fps).roundToInt())
        val kSize = 2 * win + 1
        val out = FloatArray(nFrames * kSize * FEAT_DIM)

        // 每个 frame 中心对应的 latent 索引
        val frameCenters = IntArray(nFrames) {
            val t = (it + 0.5) / fps
            // For frame 0 at 25 fps, t=0.02 s and 0.02*86.13≈1.72, which rounds to latent index 2.
            Math.round(t * LATENT_RATE).toInt()
        }

        for (f in 0 until nFrames) {
            val center = frameCenters[f]
            for (j in 0 until kSize) {
                // Positions before the start or past the end are clamped, so edge frames repeat
                // the first or last latent step.
                val globalIdx = (center + (j - win)).coerceIn(0, totalLatent - 1)
                val mjf = globalIdx / CHUNK_COMPRESS
                // For example globalIdx 13 splits into column mjf=2 and sub-step 1.
                val subIdx = globalIdx % CHUNK_COMPRESS

                // Each window slot holds FEAT_DIM=536 floats, with acoustic channels first and
                // hidden values after.
                val outBase = (f * kSize + j) * FEAT_DIM

                // acoustic: (channel=c, sub=subIdx, time=mjf)
                // → denoised[c * CHUNK_COMPRESS * latentLen + subIdx * latentLen + mjf]
                for (c in 0 until ACOUSTIC_DIM) {
                    val src = c * CHUNK_COMPRESS * latentLen + subIdx * latentLen + mjf
                    out[outBase + c] = denoised[src]
                }
                // hidden: hidden_states[0][h][mjf] → hidden[h * latentLen + mjf]
                for (h in 0 until HIDDEN_DIM) {
                    val src = h * latentLen + mjf
                    out[outBase + ACOUSTIC_DIM + h] = hiddenData[src]
                }
            }
        }

        return out to nFrames
    }
}
