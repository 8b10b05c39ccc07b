/*
 * Bundles one run's detections with its timing and image size; the filter and sort helpers return
 * new lists without changing results, and toJson nests each detection's own map.
 */
package io.fenbetor.doclayout

/**
 * 批量检测结果
 */
data class DetectionResults(
    val results: List<DetectionResult>,
    val inferenceTimeMs: Long,
    val imageWidth: Int,
    val imageHeight: Int
) {
    /**
     * The threshold is inclusive, so a result at exactly 0.5 passes a 0.5 filter.
     */
    fun filterByConfidence(threshold: Float): List<DetectionResult> {
        return results.filter { it.confidence >= threshold }
    }
    
    fun filterByLabel(label: LayoutLabel): List<DetectionResult> {
        return results.filter { it.label == label }
    }
    
    fun sortedByConfidence(): List<DetectionResult> {
        return results.sortedByDescending { it.confidence }
    }
    
    fun toJson(): Map<String, Any> = mapOf(
        "results" to results.map { it.toJson() },
        "inferenceTimeMs" to inferenceTimeMs,
        "imageSize" to mapOf(
            "width" to imageWidth,
            "height" to imageHeight
        ),
        "count" to results.size
    )
}
