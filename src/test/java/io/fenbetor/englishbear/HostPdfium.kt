// Stand-in for the pdfium engine behind com.shockwave.pdfium.PdfiumCore (its .so files are for Android only):
// the natives answered with pdfbox-android.
package io.fenbetor.englishbear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Implements(PdfiumCore::class)
class HostPdfium {
    companion object {
        private val ids = AtomicInteger(1)
        private val files = ConcurrentHashMap<Int, ParcelFileDescriptor>()
        private val docs = ConcurrentHashMap<Long, PDDocument>()

        /** The "fd number" handed to nativeOpenDocument: a key for the descriptor. */
        @JvmStatic
        @Implementation
        fun getNumFd(fd: ParcelFileDescriptor): Int = ids.getAndIncrement().also { files[it] = fd }

        private fun page(pagePtr: Long) = docs[pagePtr / 100000]!!.getPage((pagePtr % 100000 - 1).toInt())
    }

    @Implementation
    protected fun nativeOpenDocument(fd: Int, password: String?): Long {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val bytes = FileInputStream(files.remove(fd)!!.fileDescriptor).use { it.readBytes() }
        val doc = try {
            PDDocument.load(bytes, password ?: "")
        } catch (e: com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException) {
            throw com.shockwave.pdfium.PdfPasswordException(e.message)
        } catch (e: IOException) {
            throw IOException("cannot create document: ${e.message}")
        }
        val id = ids.getAndIncrement().toLong()
        docs[id] = doc
        return id
    }

    @Implementation
    protected fun nativeCloseDocument(doc: Long) {
        docs.remove(doc)?.close()
    }

    @Implementation
    protected fun nativeGetPageCount(doc: Long): Int = docs[doc]!!.numberOfPages

    @Implementation
    protected fun nativeLoadPage(doc: Long, index: Int): Long = doc * 100000 + index + 1

    @Implementation
    protected fun nativeLoadPages(doc: Long, from: Int, to: Int): LongArray = LongArray(to - from + 1) { doc * 100000 + from + it + 1 }

    @Implementation
    protected fun nativeClosePage(page: Long) {}

    @Implementation
    protected fun nativeClosePages(pages: LongArray) {}

    @Implementation
    protected fun nativeGetPageSizeByIndex(doc: Long, index: Int, dpi: Int): Size {
        val box = docs[doc]!!.getPage(index).mediaBox
        return Size((box.width * dpi / 72).toInt(), (box.height * dpi / 72).toInt())
    }

    @Implementation
    protected fun nativeGetPageWidthPoint(page: Long): Int = page(page).mediaBox.width.toInt()

    @Implementation
    protected fun nativeGetPageHeightPoint(page: Long): Int = page(page).mediaBox.height.toInt()

    /** Draws the page, scaled to drawW x drawH and placed at (startX, startY), into the bitmap. */
    @Implementation
    protected fun nativeRenderPageBitmap(page: Long, bitmap: Bitmap, dpi: Int, startX: Int, startY: Int, drawW: Int, drawH: Int, annotations: Boolean) {
        val doc = docs[page / 100000]!!
        val index = (page % 100000 - 1).toInt()
        val box = doc.getPage(index).mediaBox
        val image = synchronized(doc) { PDFRenderer(doc).renderImage(index, drawW / box.width) }
        bitmap.eraseColor(Color.WHITE)
        Canvas(bitmap).drawBitmap(image, Matrix().apply { postTranslate(startX.toFloat(), startY.toFloat()) }, null)
    }

    @Implementation
    protected fun nativeGetDocumentMetaText(doc: Long, tag: String): String {
        val info = docs[doc]!!.documentInformation
        return info.getPropertyStringValue(tag)?.toString() ?: ""
    }

    @Implementation
    protected fun nativeGetFirstChildBookmark(doc: Long, parent: Long?): Long? = null

    @Implementation
    protected fun nativeGetPageLinks(page: Long): LongArray = LongArray(0)

    @Implementation
    protected fun nativePageCoordsToDevice(page: Long, startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, x: Double, y: Double): Point {
        val box = page(page).mediaBox
        return Point((startX + x * sizeX / box.width).toInt(), (startY + (box.height - y) * sizeY / box.height).toInt())
    }
}
