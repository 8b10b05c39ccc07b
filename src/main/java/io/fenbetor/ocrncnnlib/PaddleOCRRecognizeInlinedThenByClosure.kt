/*
 * Wraps a previous comparator, ordering OCRResult values by their first box point's x only on
 * ties.
 */
package io.fenbetor.ocrncnnlib

import java.util.Comparator

internal class PaddleOCRRecognizeInlinedThenByClosure<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        val previousCompare = previous.compare(lhs, rhs)
        // A nonzero result means the previous order decides.
        if (previousCompare != 0) {
            return previousCompare
        } else {
            return compareValues((lhs as OCRResult).box[0].x, (rhs as OCRResult).box[0].x)
        }
    }
}
