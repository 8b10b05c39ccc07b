package io.fenbetor.ocrncnnlib

/**
 * 单行文字数据
 *
 * 表示一行文本的识别结果，内部类。
 *
 * @property text 识别的文本
 * @property confidence 行平均置信度 [0, 1]
 * @property charScores 每个字符的置信度
 */
data class OCRTextLine(
    val text: String,
    val confidence: Float,
    val charScores: FloatArray
)
