/*
 * Orders OCRResult values ascending by the y of their first box point.
 */
package io.fenbetor.ocrncnnlib

import java.util.Comparator

internal class PaddleOCRRecognizeInlinedCompareByClosure<T> : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return compareValues((lhs as OCRResult).box[0].y, (rhs as OCRResult).box[0].y)
    }
}
