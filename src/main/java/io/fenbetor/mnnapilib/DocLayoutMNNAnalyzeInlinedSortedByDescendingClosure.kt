/*
 * Detections sort by score, highest first, because the two operands are swapped when passed to
 * compareValues.
 */
package io.fenbetor.mnnapilib

/** 按置信度降序比较 */
class DocLayoutMNNAnalyzeInlinedSortedByDescendingClosure : Comparator<DocLayoutMNN.Detection> {
    override fun compare(left: DocLayoutMNN.Detection, right: DocLayoutMNN.Detection): Int =
        compareValues(right.score, left.score)
}
