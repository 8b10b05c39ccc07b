package io.fenbetor.ocrncnnlib

/**
 * 旋转矩形
 *
 * 用于描述倾斜的文本区域，包含中心点、宽高和旋转角度。
 *
 * @property centerX 中心点 X 坐标
 * @property centerY 中心点 Y 坐标
 * @property width 宽度
 * @property height 高度
 * @property angle 旋转角度
 */
data class RotatedRect(
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val angle: Float
)
