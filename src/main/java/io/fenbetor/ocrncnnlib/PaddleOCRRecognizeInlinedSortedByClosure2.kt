/*
 * Orders OCRResult values ascending by the x of their first box point.
 */
package io.fenbetor.ocrncnnlib

import java.util.Comparator

internal class PaddleOCRRecognizeInlinedSortedByClosure2<T> : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return compareValues((lhs as OCRResult).box[0].x, (rhs as OCRResult).box[0].x)
    }
}
