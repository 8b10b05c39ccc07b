// Stand-in (host side, Robolectric) for Android's PDF renderer android.graphics.pdf.PdfRenderer, drawn by pdfbox-android.
package io.fenbetor.pdftoimagebox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) = __constructor__(input, LoadParams.Builder().build())

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) {
        // 渲染字体在 pdfbox-android 的 assets 里
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            PDDocument.load(bytes, params.password ?: "")
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        val ctor = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        ctor.isAccessible = true
        return ctor.newInstance(real, index)
    }

    @Implementation
    protected fun close() = document.close()

    @Implementation
    protected fun finalize() {}

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0

        @Implementation
        protected fun __constructor__(owner: PdfRenderer, index: Int) {
            renderer = Shadow.extract(owner)
            this.index = index
        }

        private fun size(): Pair<Int, Int> {
            val page = renderer.document.getPage(index)
            val box = page.cropBox
            val turned = page.rotation % 180 != 0
            return if (turned) box.height.toInt() to box.width.toInt() else box.width.toInt() to box.height.toInt()
        }

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = size().first

        @Implementation
        protected fun getHeight(): Int = size().second

        @Implementation
        protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val canvas = Canvas(bitmap)
            clip?.let { canvas.clipRect(it) }
            val (w, h) = size()
            canvas.concat(transform ?: Matrix().apply { setScale(bitmap.width / w.toFloat(), bitmap.height / h.toFloat()) })
            // Android draws the page on the bitmap as it is: pdfbox fills the page with this paint first, so it is transparent
            PDFRenderer(renderer.document).renderPageToGraphics(index, Paint().apply { color = Color.TRANSPARENT }, canvas)
        }

        @Implementation
        protected fun close() {}

        @Implementation
        protected fun finalize() {}
    }
}
