/*
 * Orders ZipEntry objects by name using compareValues; elements of any other type fail the cast.
 */
package io.fenbetor.pdftoimagebox

import java.util.zip.ZipEntry

class PptxParserBridgeExtractTextBlocksLambdaInlinedSortedByClosure5x1<T> : Comparator<T>{
    override fun compare(o1: T?, o2: T?): Int {
        o1 as ZipEntry
        o2 as ZipEntry
        return compareValues(o1.name, o2.name)
    }
}
