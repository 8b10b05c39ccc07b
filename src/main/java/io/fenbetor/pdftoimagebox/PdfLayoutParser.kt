/*
 * Builds a per-page text layout of a PDF on Android by opening the same file twice: the platform
 * PdfRenderer supplies the page count and page sizes, while PDFBox, through a shared
 * PdfTextExtractor, supplies positioned text blocks with font data. parseLayout checks its
 * preconditions, resolves the requested page range and calls parsePage for each index. Its finally
 * block then closes whichever of the PDFBox document, the renderer and the descriptor were opened.
 * parsePage multiplies sizes and block coordinates by the scale so that they share one coordinate
 * system, and resultToJson turns the returned ParseResult into a JSON string.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * PDF 结构化解析器
 * 整合 PdfRenderer（获取尺寸）+ PDFBox（提取文本和字体信息）
 */
class PdfLayoutParser(
    private val context: Context
) {

    /**
     * startPage and endPage are 1-based; parseLayout clamps them to the real page count, so
     * out-of-range values shrink the range instead of failing.
     */
    data class ParseOptions(
        val pdfPath: String,
        val startPage: Int = 1,
        val endPage: Int = 0,  // 0 = 最后一页
        val scale: Double = 1.0
    )

    data class PageLayout(
        val pageNumber: Int,
        val width: Double,
        val height: Double,
        val rotation: Int,
        val textBlocks: List<PdfTextExtractor.TextBlock>,
        val textContent: String
    )

    /**
     * success is true only when at least one page parsed; totalPages comes from PdfRenderer even
     * when some pages were skipped.
     */
    data class ParseResult(
        val success: Boolean,
        val totalPages: Int,
        val scale: Double,
        val pages: List<PageLayout>,
        val error: String? = null
    )

    // 各页共用同一提取器实例
    private val textExtractor = PdfTextExtractor()

    /**
     * 解析 PDF 布局
     */
    fun parseLayout(options: ParseOptions): ParseResult {
        var pdfDoc: PDDocument? = null
        var pdfRenderer: PdfRenderer? = null
        var fd: ParcelFileDescriptor? = null

        /**
         * Early returns inside this try still pass through finally, so whatever was opened before
         * them is closed.
         */
        return try {
            // Checked before any file is opened, so this failure leaves nothing to close.
            if (!PdfTextExtractor.isInitialized()) {
                return ParseResult(false, 0, options.scale, emptyList(), "PDFBox 未初始化，请先调用 initPDFBox()")
            }
            SecureLoader.enforce()

            val pdfFile = File(options.pdfPath)
            if (!pdfFile.exists() || !pdfFile.isFile) {
                return ParseResult(false, 0, options.scale, emptyList(), "PDF 文件不存在: ${options.pdfPath}")
            }

            fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fd)
            val totalPages = pdfRenderer.pageCount

            if (totalPages == 0) {
                return ParseResult(false, 0, options.scale, emptyList(), "PDF 文件没有页面")
            }

            // PDFBox loads the file only after the renderer has confirmed at least one page, and
            // both handles stay open for the whole loop.
            pdfDoc = PDDocument.load(pdfFile)

            // Example: totalPages=5, startPage=2, endPage=99999 gives startIdx=1 and endIdx=4, so
            // pages 2 to 5 are parsed. If startPage exceeds the page count, the range is empty and
            // the result reports that no page was parsed.
            val startIdx = (options.startPage - 1).coerceAtLeast(0)
            // 过滤可能存在的越界页码（如 endPage=99999 时）
            val endIdx = if (options.endPage > 0) (options.endPage - 1).coerceAtMost(totalPages - 1) else totalPages - 1

            val pages = mutableListOf<PageLayout>()
            for (i in startIdx..endIdx) {
                try {
                    // parsePage already returns null on its own errors; this catch covers anything
                    // thrown outside it, and either way the page is dropped while later pages
                    // continue.
                    val layout = parsePage(pdfRenderer, pdfDoc!!, i, options.scale)
                    if (layout != null) pages.add(layout)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // 跳过单页失败，继续处理后续页
                }
            }

            ParseResult(
                success = pages.isNotEmpty(),
                totalPages = totalPages,
                scale = options.scale,
                pages = pages,
                error = if (pages.isEmpty()) "未成功解析任何页面" else null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ParseResult(false, 0, options.scale, emptyList(), "PDF 布局解析失败: ${e.message}")
        } finally {
            // Each close is guarded separately so a failure in one does not skip the others;
            // PDFBox is closed first, then the renderer, then the descriptor it reads from.
            try { pdfDoc?.close() } catch (_: Exception) {}
            try { pdfRenderer?.close() } catch (_: Exception) {}
            try { fd?.close() } catch (_: Exception) {}
        }
    }

    private fun parsePage(
        pdfRenderer: PdfRenderer,
        pdfDoc: PDDocument,
        pageIndex: Int,
        scale: Double
    ): PageLayout? {
        var page: PdfRenderer.Page? = null
        return try {
            // PdfRenderer permits only one open page at a time, so the close in finally is what
            // lets the next iteration call openPage.
            page = pdfRenderer.openPage(pageIndex)
            // 使用 scale 计算页面尺寸，保证与 pixel 坐标同一坐标系
            val pageWidth = page.width * scale
            val pageHeight = page.height * scale

            val textBlocks = textExtractor.extractFromPage(pdfDoc, pageIndex)

            // 将 TextBlock 坐标乘以 scale，使其与缩放后图片坐标系一致
            val scaledBlocks = textBlocks.map { tb ->
                val f = scale.toFloat()
                // Each block is rebuilt rather than mutated. Position, size and font size are
                // multiplied by scale, so x=100 at scale 1.5 becomes 150, while text, family,
                // style flags and color are copied unchanged.
                PdfTextExtractor.TextBlock(
                    text = tb.text,
                    x = tb.x * f,
                    y = tb.y * f,
                    width = tb.width * f,
                    height = tb.height * f,
                    fontSize = tb.fontSize * f,
                    fontFamily = tb.fontFamily,
                    isBold = tb.isBold,
                    isItalic = tb.isItalic,
                    color = tb.color
                )
            }
            // 验证坐标范围：打印前两个文本块的 y 坐标
            Log.d("PdfLayoutParser", "✅ 坐标缩放: scale=$scale, 示例文本块坐标:")
            scaledBlocks.take(2).forEachIndexed { i, tb ->
                Log.d("PdfLayoutParser", "  [$i] y=${tb.y.toInt()} (缩放后), text=\"${tb.text.take(20)}...\"")
            }
            // textContent is the blocks' text in extraction order, one block per line.
            val textContent = scaledBlocks.joinToString("\n") { it.text }

            // rotation is set to 0 here regardless of the page.
            PageLayout(
                pageNumber = pageIndex + 1,
                width = pageWidth,
                height = pageHeight,
                rotation = 0,
                textBlocks = scaledBlocks,
                textContent = textContent
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            page?.close()
        }
    }

    /**
     * 序列化为 JSON
     * 使用 JSONObject/JSONArray 构建，自动处理特殊字符转义（\n \t " \\）
     */
    fun resultToJson(result: ParseResult): String {
        val root = JSONObject()
        root.put("success", result.success)
        root.put("totalPages", result.totalPages)
        root.put("scale", result.scale)
        // The error key is left out entirely when there is no error, rather than written as null.
        if (result.error != null) root.put("error", result.error)

        val pagesArr = JSONArray()
        for (page in result.pages) {
            val pageObj = JSONObject()
            pageObj.put("pageNumber", page.pageNumber)
            pageObj.put("width", page.width)
            pageObj.put("height", page.height)
            pageObj.put("rotation", page.rotation)
            pageObj.put("textContent", page.textContent)
            pageObj.put("textBlockCount", page.textBlocks.size)

            val blocksArr = JSONArray()
            for (tb in page.textBlocks) {
                val tbObj = JSONObject()
                tbObj.put("text", tb.text)
                tbObj.put("x", tb.x)
                tbObj.put("y", tb.y)
                tbObj.put("width", tb.width)
                tbObj.put("height", tb.height)
                val fontObj = JSONObject()
                fontObj.put("size", tb.fontSize)
                fontObj.put("family", tb.fontFamily)
                // The bold and italic flags become CSS-style values: weight 700 or 400 and style
                // italic or normal.
                fontObj.put("weight", if (tb.isBold) 700 else 400)
                fontObj.put("style", if (tb.isItalic) "italic" else "normal")
                fontObj.put("color", tb.color)
                tbObj.put("font", fontObj)
                blocksArr.put(tbObj)
            }
            pageObj.put("textBlocks", blocksArr)
            pagesArr.put(pageObj)
        }
        root.put("pages", pagesArr)
        return root.toString()
    }
}
