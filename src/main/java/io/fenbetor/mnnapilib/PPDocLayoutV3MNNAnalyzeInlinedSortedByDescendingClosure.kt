/*
 * Sorts detections by score, highest first, by passing the arguments to compareValues in swapped
 * order.
 */
package io.fenbetor.mnnapilib

/**
 * 降序（高分在前）
 */
class PPDocLayoutV3MNNAnalyzeInlinedSortedByDescendingClosure : Comparator<PPDocLayoutV3MNN.Detection> {
    override fun compare(o1: PPDocLayoutV3MNN.Detection, o2: PPDocLayoutV3MNN.Detection): Int {
        return compareValues(o2.score, o1.score)
    }
}
