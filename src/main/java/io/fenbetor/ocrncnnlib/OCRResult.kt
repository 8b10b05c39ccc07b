package io.fenbetor.ocrncnnlib

import android.graphics.PointF

/**
 * OCR 结果类
 *
 * 表示一个文本区域的 OCR 识别结果。
 *
 * @property text 识别的文本
 * @property confidence 置信度 [0, 1]
 * @property box 检测框四点坐标
 * @property rotatedRect 旋转矩形（可选）
 */
data class OCRResult(
    val text: String,
    val confidence: Float,
    val box: Array<PointF>,
    val rotatedRect: RotatedRect? = null
) {
    // equals/hashCode 按数组内容比较 box，不比较 rotatedRect
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OCRResult

        if (text != other.text) return false
        if (confidence != other.confidence) return false
        if (!box.contentEquals(other.box)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + confidence.hashCode()
        result = 31 * result + box.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "OCRResult(text='$text', confidence=$confidence, box=${box.contentToString()})"
    }
}
