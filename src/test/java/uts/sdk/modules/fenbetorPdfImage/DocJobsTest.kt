package uts.sdk.modules.fenbetorPdfImage

import android.graphics.BitmapFactory
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Document jobs (Office, EPUB, AZW3/MOBI through libmobilib, HTML to image) through the module's exports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocJobsTest {

    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun setUp() = UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())

    private fun path(name: String) = File(tmp.root, name).absolutePath
    private fun json(s: String) = JSONObject(s)

    private fun zip(name: String, entries: Map<String, String>): String {
        ZipOutputStream(FileOutputStream(path(name))).use { z ->
            for ((k, v) in entries) { z.putNextEntry(ZipEntry(k)); z.write(v.toByteArray()); z.closeEntry() }
        }
        return path(name)
    }

    private fun entry(file: String, name: String) = ZipFile(file).use { z -> z.getInputStream(z.getEntry(name)).readBytes().toString(Charsets.UTF_8) }

    private fun async(call: (MyApiOptionsJSONObject) -> Unit, params: String): String {
        val answers = mutableListOf<String>()
        call(MyApiOptionsJSONObject().apply { this.params = params; success = UTSCallback { a -> answers.add(a[0] as String); null } })
        return answers.single()
    }

    private fun missing(result: String) = assertFalse(json(result).getBoolean("success"))

    @Test
    fun docxParseWriteAndCreate() {
        val w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
        val docx = zip("a.docx", mapOf("word/document.xml" to "<w:document $w><w:body>" +
            "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Title </w:t></w:r><w:r><w:t>here</w:t><w:br/></w:r></w:p><w:p/>" +
            "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl></w:body></w:document>"))
        val paras = json(parseDocxByJs(docx)).getJSONArray("paragraphs")
        assertEquals("Title here\n", paras.getJSONObject(0).getString("text"))
        assertEquals("Heading1", paras.getJSONObject(0).getString("style"))
        assertEquals("p_2", paras.getJSONObject(1).getString("id"))
        assertTrue(paras.getJSONObject(1).getBoolean("inTable"))
        assertEquals(paras.toString(), json(async(::parseDocxAsyncByJs, "{\"docxPath\":\"$docx\"}")).getJSONArray("paragraphs").toString())
        val out = path("b.docx")
        assertEquals(2, json(writeTranslationsToDocxByJs(docx, out, "{\"translations\":{\"p_0\":\"标题\",\"2\":\"单元格\"}}")).getInt("translatedCount"))
        val back = json(parseDocxByJs(out)).getJSONArray("paragraphs")
        assertEquals(listOf("标题", "单元格"), (0 until 2).map { back.getJSONObject(it).getString("text") })
        val created = path("c.docx")
        createDocxFromBlocksByJs(created, "{\"blocks\":[{\"type\":\"heading\",\"level\":2,\"text\":\"Head\"},{\"text\":\"A & B\",\"font\":{\"size\":12,\"weight\":700}},{\"type\":\"pageBreak\"}]}")
        val made = json(parseDocxByJs(created)).getJSONArray("paragraphs")
        assertEquals("Heading2", made.getJSONObject(0).getString("style"))
        assertEquals("A & B", made.getJSONObject(1).getString("text"))
        assertTrue(entry(created, "word/document.xml").contains("<w:b/><w:sz w:val=\"24\"/>"))
        missing(parseDocxByJs(path("none.docx")))
        missing(async(::parseDocxAsyncByJs, "{\"docxPath\":\"${path("none.docx")}\"}"))
    }

    @Test
    fun pptxSlidesInNameOrderAndWriteBack() {
        val ns = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
        fun slide(t: String) = "<p:sld $ns><p:cSld><p:spTree><p:sp><p:txBody><a:p><a:r><a:t>$t</a:t></a:r><a:br/><a:r><a:t>two</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>"
        val pptx = zip("a.pptx", mapOf("ppt/slides/slide2.xml" to slide("S2"), "ppt/slides/slide10.xml" to slide("S10"), "ppt/slides/slide1.xml" to slide("S1")))
        val slides = json(parsePptxByJs(pptx)).getJSONArray("slides")
        assertEquals(listOf("slide1", "slide10", "slide2"), (0 until 3).map { slides.getJSONObject(it).getString("slidePath").substringAfterLast('/').removeSuffix(".xml") })
        assertEquals("S10\ntwo", slides.getJSONObject(1).getJSONArray("textBlocks").getJSONObject(0).getString("text"))
        assertEquals(3, json(async(::parsePptxAsyncByJs, "{\"pptxPath\":\"$pptx\"}")).getInt("totalSlides"))
        val out = path("b.pptx")
        writeTranslationsToPptxByJs(pptx, out, "[{\"id\":\"s2_p0\",\"translatedText\":\"第二\"}]")
        assertEquals("第二", json(parsePptxByJs(out)).getJSONArray("slides").getJSONObject(2).getJSONArray("textBlocks").getJSONObject(0).getString("text"))
        missing(parsePptxByJs(path("none.pptx")))
    }

    @Test
    fun xlsxSharedAndInlineStrings() {
        val s = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        val xlsx = zip("a.xlsx", mapOf(
            "xl/workbook.xml" to "<workbook $s xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst $s><si><t>Apple</t></si><si><r><t>Ban</t></r><r><t>ana</t></r></si></sst>",
            "xl/worksheets/sheet1.xml" to "<worksheet $s><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>1</v></c><c r=\"B1\"><v>4</v></c><c r=\"C1\" t=\"inlineStr\"><is><t>Inline</t></is></c></row></sheetData></worksheet>"))
        val parsed = json(parseXlsxByJs(xlsx))
        val cells = parsed.getJSONArray("sheets").getJSONObject(0).getJSONArray("cells")
        assertEquals("Banana", cells.getJSONObject(0).getString("text"))
        assertEquals("is_0_C1", cells.getJSONObject(1).getString("id"))
        assertEquals(2, json(async(::parseXlsxAsyncByJs, "{\"xlsxPath\":\"$xlsx\"}")).getInt("totalStrings"))
        val out = path("b.xlsx")
        writeTranslationsToXlsxByJs(xlsx, out, "{\"ss_1\":\"香蕉\",\"is_0_C1\":\"内联\"}")
        val back = json(parseXlsxByJs(out)).getJSONArray("sheets").getJSONObject(0).getJSONArray("cells")
        assertEquals(listOf("香蕉", "内联"), (0 until 2).map { back.getJSONObject(it).getString("text") })
        missing(parseXlsxByJs(path("none.xlsx")))
    }

    @Test
    fun epubParseAndWrite() {
        val epub = zip("a.epub", mapOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
            "OEBPS/content.opf" to "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"c1\" href=\"c1.html\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
            "OEBPS/c1.html" to "<html><body>One</body></html>"))
        val file = json(parseEpubByJs(epub)).getJSONArray("htmlFiles").getJSONObject(0)
        assertEquals("OEBPS/c1.html", file.getString("chapterPath"))
        assertEquals(1, json(async(::parseEpubAsyncByJs, "{\"epubPath\":\"$epub\"}")).getInt("totalChapters"))
        writeTranslationsToEpubByJs(epub, path("b.epub"), "{\"htmlContents\":{\"OEBPS/c1.html\":\"<p>一</p>\"}}")
        assertEquals("<p>一</p>", entry(path("b.epub"), "OEBPS/c1.html"))
        // EPUB 的 mimetype 须不压缩存储
        assertEquals(ZipEntry.STORED, ZipFile(path("b.epub")).use { it.getEntry("mimetype").method })
        missing(parseEpubByJs(path("none.epub")))
    }

    /** A MOBI 6 book: PDB header, record 0 (PalmDOC + MOBI + EXTH author + full name), one uncompressed text record. */
    private fun mobi(name: String, html: String): String {
        val text = html.toByteArray()
        val title = "Test Book".toByteArray()
        val author = "Jane Doe".toByteArray()
        val exth = ByteBuffer.allocate(12 + 8 + author.size + 4).put("EXTH".toByteArray()).putInt(20 + author.size).putInt(1)
            .putInt(100).putInt(8 + author.size).put(author).array()
        val mh = ByteBuffer.allocate(232).put("MOBI".toByteArray()).putInt(232).putInt(2).putInt(65001).putInt(12345).putInt(6)
        repeat(10) { mh.putInt(-1) }
        mh.putInt(2).putInt(16 + 232 + exth.size).putInt(title.size).putInt(9).putInt(0).putInt(0).putInt(6).putInt(-1)
        mh.position(112); mh.putInt(0x40)
        mh.position(148); mh.putInt(-1).putInt(-1)
        mh.position(176); mh.putShort(1).putShort(1).putInt(1).putInt(-1)
        for (off in listOf(192, 208, 220, 228)) mh.putInt(off, -1)
        val rec0 = ByteBuffer.allocate(16 + 232 + exth.size + title.size + 4).putShort(1).putShort(0).putInt(text.size)
            .putShort(1).putShort(4096).putInt(0).put(mh.array()).put(exth).put(title).array()
        val records = listOf(rec0, text)
        val out = ByteBuffer.allocate(78 + 8 * records.size + 2 + records.sumOf { it.size })
        out.put(name.toByteArray().copyOf(32)).position(60); out.put("BOOKMOBI".toByteArray()).position(76); out.putShort(records.size.toShort())
        var offset = 78 + 8 * records.size + 2
        records.forEachIndexed { i, r -> out.putInt(offset).putInt(i * 2); offset += r.size }
        out.putShort(0); records.forEach { out.put(it) }
        File(path(name)).writeBytes(out.array())
        return path(name)
    }

    @Test
    fun azw3ParseConvertAndWrite() {
        val book = mobi("book.azw3", "<html><body><h1>One</h1><p>Hello mobi</p></body></html>")
        val parsed = json(parseAzw3ByJs(book))
        assertEquals("Jane Doe", parsed.getJSONObject("metadata").getString("author"))
        val chapter = parsed.getJSONArray("htmlFiles").getJSONObject(0)
        assertTrue(File(chapter.getString("fullPath")).readText().contains("Hello mobi"))
        assertEquals("azw3", json(async(::parseAzw3AsyncByJs, "{\"azw3Path\":\"$book\"}")).getString("format"))
        assertEquals("写入 MOBI 文件失败，错误码: 14",
            json(writeTranslationsToAzw3ByJs(book, path("t.azw3"), "{\"htmlContents\":{\"chapter_0.html\":\"<p>你好</p>\"}}")).getString("error"))
        writeTranslationsToAzw3ByJs(book, path("t.epub"), "{\"htmlContents\":{\"chapter_0.html\":\"<p>你好</p>\"},\"format\":\"epub\"}")
        assertEquals("<p>你好</p>", entry(path("t.epub"), "OEBPS/part00000.html"))
        assertEquals(ZipEntry.STORED, ZipFile(path("t.epub")).use { it.getEntry("mimetype").method })
        assertTrue(convertAzw3ToEpubByJs(book, path("c.epub")).contains("\"success\":true"))
        val epub = json(parseEpubByJs(path("c.epub"))).getJSONArray("htmlFiles").getJSONObject(0)
        assertTrue(File(epub.getString("fullPath")).readText().contains("Hello mobi"))
        missing(parseAzw3ByJs(path("none.azw3")))
    }

    private fun idleUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(200) { if (!done()) looper.idleFor(Duration.ofMillis(50)) }
    }

    @Test
    fun htmlToImages() {
        val answers = mutableListOf<String>()
        htmlToImageByJs(HtmlToImageOptionsJSONObject().apply {
            htmlContent = "<p>Hi</p>"; outputPath = path("one.png"); options = "{\"width\":200,\"height\":100,\"scale\":2}"
            success = UTSCallback { a -> answers.add(a[0] as String); null }
        })
        idleUntil { answers.isNotEmpty() }
        assertEquals(400 to 200, BitmapFactory.decodeFile(json(answers.single()).getString("imagePath")).let { it.width to it.height })
        htmlBatchToImagesByJs(HtmlBatchToImagesOptionsJSONObject().apply {
            htmlContents = UTSArray.of("<p>A</p>", "<p>B</p>"); outputDir = path("batch"); options = "{\"width\":120,\"height\":80}"
            success = UTSCallback { a -> answers.add(a[0] as String); null }
        })
        idleUntil { answers.size > 1 }
        val batch = json(answers[1])
        assertEquals(2, batch.getInt("successCount"))
        assertTrue(File(batch.getJSONArray("imagePaths").getString(1)).exists())
        cleanupHtmlToPdfByJs()
        htmlToImageByJs(HtmlToImageOptionsJSONObject().apply {
            htmlContent = "<p>x</p>"; outputPath = "/proc/none/x.jpg"; options = "{}"
            success = UTSCallback { a -> answers.add(a[0] as String); null }
        })
        idleUntil { answers.size > 2 }
        missing(answers[2])
    }
}
