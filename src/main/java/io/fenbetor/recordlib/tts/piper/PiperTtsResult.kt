package io.fenbetor.recordlib.tts.piper

/**
 * Piper TTS 合成结果——PCM + 采样率 + [wordTimestamps]。
 *
 * @property wordTimestamps 按 word 的时间范围列表
 */
data class PiperTtsResult(
    val samples: FloatArray,
    val sampleRate: Int,
    val wordTimestamps: List<PiperWordTimestamp>,
)
