/*
 * Holds one detected layout region with its label, confidence, box and class index, plus helpers
 * for area, centre, a map form and short text.
 */
package io.fenbetor.doclayout

import android.graphics.RectF

/**
 * 检测结果
 */
data class DetectionResult(
    val label: LayoutLabel,
    val confidence: Float,
    val bbox: RectF,
    val classIndex: Int
) {
    /**
     * Width times height of the box, e.g. edges 10 to 30 and 0 to 50 give 1000.
     */
    fun getArea(): Float = bbox.width() * bbox.height()
    
    fun getCenter(): Pair<Float, Float> = Pair(
        bbox.centerX(),
        bbox.centerY()
    )
    
    fun toJson(): Map<String, Any> = mapOf(
        "label" to label.displayName,
        "labelIndex" to classIndex,
        "confidence" to confidence,
        "bbox" to mapOf(
            "left" to bbox.left,
            "top" to bbox.top,
            "right" to bbox.right,
            "bottom" to bbox.bottom
        )
    )
    
    override fun toString(): String {
        // Confidence is rounded to two places (0.876 prints 0.88); toInt truncates the box edges
        // toward zero.
        return "${label.displayName}(${String.format("%.2f", confidence)}) " +
               "[${bbox.left.toInt()}, ${bbox.top.toInt()}, ${bbox.right.toInt()}, ${bbox.bottom.toInt()}]"
    }
}
