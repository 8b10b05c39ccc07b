package uts.sdk.modules.fenbetorPdfImage

import android.graphics.BitmapFactory
import android.graphics.Color
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.text.PDFTextStripper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.fenbetor.pdftoimagebox.PdfBoxAuthNative
import io.fenbetor.pdftoimagebox.ShadowPdfDocument
import io.fenbetor.pdftoimagebox.ShadowPdfRenderer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** PDF jobs through the module's exports; the licence native is replaced by a test shadow so the jobs behind it run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class, ShadowPdfDocument::class, PdfJobsTest.ShadowAuth::class])
class PdfJobsTest {

    @Implements(PdfBoxAuthNative::class)
    class ShadowAuth {
        @Implementation fun verify() = true
        @Implementation fun enforce() = true
    }

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var pdf: String

    @Before
    fun setUp() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        pdf = makePdf(File(tmp.root, "doc.pdf"))
        initPDFBoxByJs()
    }

    @After
    fun tearDown() = closeAllPdfDocumentsByJs()

    /** Two pages of 300x400 pt with known text, one outline entry to page 2. */
    private fun makePdf(file: File, password: String? = null): String {
        PDDocument().use { doc ->
            for (text in listOf("Hello page one", "Second page text")) {
                val page = PDPage(PDRectangle(300f, 400f))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 20f); it.newLineAtOffset(40f, 300f)
                    it.showText(text); it.endText()
                }
            }
            val outline = PDDocumentOutline()
            outline.addLast(PDOutlineItem().apply {
                title = "Chapter Two"
                destination = PDPageFitDestination().apply { page = doc.getPage(1) }
            })
            doc.documentCatalog.documentOutline = outline
            if (password != null) doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            doc.save(file)
        }
        return file.absolutePath
    }

    private fun json(s: String) = JSONObject(s)
    private fun text(path: String, page: Int) = PDDocument.load(File(path)).use { d ->
        PDFTextStripper().apply { startPage = page; endPage = page }.getText(d).trim()
    }
    private fun path(name: String) = File(tmp.root, name).absolutePath

    @Test
    fun openCountAndClose() {
        assertEquals(2, json(getPageCountByJs(pdf)).getInt("pageCount"))
        val open = json(openPdfDocumentByJs(pdf, true, ""))
        assertEquals(pdf, open.getString("docId"))
        assertEquals(1, getOpenDocumentCountByJs())
        closePdfDocumentByJs(pdf)
        assertEquals(0, getOpenDocumentCountByJs())
        assertFalse(json(getPageCountByJs(path("none.pdf"))).getBoolean("success"))
    }

    @Test
    fun passwordProtectedPdf() {
        val locked = makePdf(File(tmp.root, "locked.pdf"), "secret")
        val noPassword = json(openPdfDocumentByJs(locked, true, ""))
        assertTrue(noPassword.getBoolean("needPassword"))
        assertEquals("PDF 文件已加密，需要密码", noPassword.getString("error"))
        assertEquals("密码错误", json(openPdfDocumentByJs(locked, true, "wrong")).getString("error"))
        assertEquals(2, json(openPdfDocumentByJs(locked, true, "secret")).getInt("pageCount"))
        // 仅有权限密码的文件无需密码即可打开
        assertEquals(2, json(openPdfDocumentByJs(makePdf(File(tmp.root, "owner.pdf"), ""), true, "")).getInt("pageCount"))
    }

    @Test
    fun mergeSplitAndExtract() {
        val merged = json(mergePdfsByJs("[\"$pdf\",\"$pdf\"]", path("merged.pdf")))
        assertEquals(4, merged.getInt("totalPages"))
        assertEquals("Second page text", text(path("merged.pdf"), 4))
        val split = json(splitPdfByJs(pdf, "[[1,1],[2,2]]", path("split"))).getJSONArray("outputFiles")
        assertEquals("Second page text", text(split.getJSONObject(1).getString("path"), 1))
        assertEquals(1, json(extractPagesByJs(pdf, "[1]", path("p2.pdf"))).getInt("pageCount"))
        assertEquals("Second page text", text(path("p2.pdf"), 1))
    }

    @Test
    fun imagesToPdfA4AndAuto() {
        val images = listOf(200 to 100, 100 to 150).mapIndexed { i, (w, h) ->
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            File(tmp.root, "img$i.png").also { f -> f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }.absolutePath
        }
        val list = images.joinToString(",", "[", "]") { "\"$it\"" }
        assertEquals(2, json(imagesToPdfByJs(list, path("a4.pdf"), "{\"pageSize\":\"A4\",\"margin\":20}")).getInt("pageCount"))
        assertEquals(2, json(imagesToPdfByJs(list, path("auto.pdf"), "{\"pageSize\":\"AUTO\"}")).getInt("pageCount"))
        PDDocument.load(File(path("a4.pdf"))).use { assertEquals(842f, it.getPage(1).mediaBox.height) }
        PDDocument.load(File(path("auto.pdf"))).use { d ->
            assertEquals(listOf(200f to 100f, 100f to 150f), d.pages.map { it.mediaBox.width to it.mediaBox.height })
        }
    }

    @Test
    fun layoutAndText() {
        val answers = mutableListOf<String>()
        pdftodoclayoutByJs(MyApiOptionsJSONObject().apply {
            params = "{\"file\":\"$pdf\",\"startPage\":1,\"endPage\":2,\"scale\":1}"
            success = UTSCallback { args -> answers.add(args[0] as String); null }
        })
        val pages = json(answers.single()).getJSONArray("pages")
        assertEquals(2, pages.length())
        assertTrue(pages.getJSONObject(1).getString("textContent").contains("Second page text"))
        val blocks = json(extractTextFromPageByJs(pdf, 0)).getJSONArray("textBlocks")
        assertEquals("Hello page one", blocks.getJSONObject(0).getString("text").trim())
        assertFalse(json(extractTextFromPageByJs(pdf, 5)).getBoolean("success"))
        openPdfDocumentByJs(pdf, true, "")
        val page = json(extractSinglePageTextByJs(pdf, 1))
        assertTrue(page.getJSONArray("textBlocks").getJSONObject(0).getString("text").contains("Second"))
    }

    @Test
    fun bookmarks() {
        // 先按页数打开(不提取文本)，再请求文本提取时须重新打开
        getPageCountByJs(pdf)
        openPdfDocumentByJs(pdf, true, "")
        val item = json(getBookmarksByJs(pdf)).getJSONArray("bookmarks").getJSONObject(0)
        assertEquals("Chapter Two", item.getString("title"))
        assertEquals(1, item.getInt("pageIndex"))
    }

    @Test
    fun convertPagesToPng() {
        openPdfDocumentByJs(pdf, false, "")
        val one = json(convertSinglePageByJs(pdf, 0, path("img"), 2.0))
        val bmp = BitmapFactory.decodeFile(one.getString("imagePath"))
        assertEquals(600 to 800, bmp.width to bmp.height)
        assertEquals("white page", Color.WHITE, bmp.getPixel(10, 10))
        assertTrue("dark text", (80 until 400 step 2).any { x -> (150 until 250).any { y -> Color.red(bmp.getPixel(x, y)) < 80 } })
        assertEquals("页面索引超出范围: 9", json(convertSinglePageByJs(pdf, 9, path("img"), 2.0)).getString("error"))
        val all = json(convertPagesOptimizedByJs(pdf, path("all"), 1.0, 1, 2)).getJSONArray("pages")
        assertEquals(2, all.length())
        assertEquals(2, cleanupPdfImagesByJs(path("all"), 0))
    }

    @Test
    fun annotationsSavedAndReopened() {
        openPdfDocumentByJs(pdf, true, "")
        val rect = "{\"x\":20,\"y\":20,\"width\":100,\"height\":30}"
        val ids = listOf(
            addHighlightByJs(pdf, 0, rect, "#FFFF00"), addUnderlineByJs(pdf, 0, rect, "#FF0000"),
            addStrikeOutByJs(pdf, 0, rect, "#0000FF"), addRectangleByJs(pdf, 0, rect, "#00FF00", 2),
            addFreeTextByJs(pdf, 1, rect, "note", 12, "#000000")
        ).map { json(it).getString("annotationId") }
        assertEquals(4, json(getAnnotationsByJs(pdf, 0)).getInt("count"))
        assertTrue(json(removeAnnotationByJs(pdf, 0, ids[0])).getBoolean("removed"))
        assertEquals(3, json(getAnnotationsByJs(pdf, 0)).getInt("count"))
        assertEquals(1, json(clearAnnotationsByJs(pdf, 1)).getInt("removedCount"))
        assertEquals(3, json(saveWithAnnotationsByJs(pdf, path("annotated.pdf"))).getInt("totalAnnotations"))
        PDDocument.load(File(path("annotated.pdf"))).use { d ->
            assertEquals(listOf("Underline", "StrikeOut", "Square"), d.getPage(0).annotations.map { it.subtype })
        }
        assertFalse(json(getAnnotationsByJs("nope.pdf", 0)).getBoolean("success"))
    }

    @Test
    fun infoRotateAndWatermark() {
        openPdfDocumentByJs(pdf, true, "")
        assertEquals(2, json(getPdfInfoByJs(pdf)).getInt("pageCount"))
        assertEquals(90, json(rotatePageByJs(pdf, 0, 90)).getInt("rotation"))
        assertFalse(json(rotatePageByJs(pdf, 7, 90)).getBoolean("success"))
        assertEquals(2, json(rotateAllPagesByJs(pdf, 180)).getInt("rotatedCount"))
        assertEquals(2, json(addTextWatermarkByJs(pdf, "DRAFT", "{\"opacity\":0.3}")).getInt("processedPages"))
        assertTrue(json(removeWatermarksByJs(pdf)).getBoolean("success"))
        saveWithAnnotationsByJs(pdf, path("marked.pdf"))
        PDDocument.load(File(path("marked.pdf"))).use { d ->
            assertEquals(listOf(270, 180), d.pages.map { it.rotation })
        }
        assertTrue(text(path("marked.pdf"), 2).contains("DRAFT"))
        assertEquals("文档未打开: nope", json(getPdfInfoByJs("nope")).getString("error"))
    }
}
