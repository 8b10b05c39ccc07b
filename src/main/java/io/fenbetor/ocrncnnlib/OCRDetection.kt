package io.fenbetor.ocrncnnlib

import android.graphics.PointF

/**
 * 检测结果（仅检测，无识别文字）
 *
 * 表示文本区域位置，不含文字识别结果。
 *
 * @property box 检测框四点坐标
 * @property score 检测置信度 [0, 1]
 */
data class OCRDetection(
    val box: Array<PointF>,
    val score: Float
)
