/*
 * Extracts positioned text from one PDF page with PDFBox for Android. It returns text blocks and
 * keeps per-character details from the last page read. initPDFBox must succeed first: it runs the
 * SecureLoader check and loads PDFBox resources once, and until then extractFromPage throws
 * IllegalStateException. extractFromPage builds a fresh stripper limited to the requested page.
 * PDFBox then calls writeString for each run of text, which records a TextBlock with a bounding
 * box and averaged font size, plus a CharacterInfo for each non-blank glyph. Afterwards the
 * characters replace lastCharacters and the blocks are returned, while failures inside extraction
 * yield an empty list.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import android.util.Log
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

/**
 * PDF 文本提取器
 */
class PdfTextExtractor {

    companion object {

        /**
         * Shared by all instances and set only after PDFBoxResourceLoader.init returns, so a
         * failed init leaves it false and the next call tries again.
         */
        private var pdfBoxInitialized = false

        @JvmStatic
        fun initPDFBox(context: Context) {

            // Runs before the initialized check on every call; it throws SecurityException outside
            // the try block, so that exception reaches the caller unwrapped.
            SecureLoader.verify(context)

            if (pdfBoxInitialized) return
            try {
                PDFBoxResourceLoader.init(context)
                pdfBoxInitialized = true
            } catch (e: Exception) {
                e.printStackTrace()
                // The flag stays false here, so isInitialized reports false and extractFromPage
                // keeps refusing to run.
                throw RuntimeException("PDFBox 初始化失败: ${e.message}", e)
            }
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return pdfBoxInitialized
        }
    }

    /**
     * Assigned only after getText finishes, so a page whose extraction throws earlier leaves the
     * previous page's characters in place.
     */
    var lastCharacters: List<CharacterInfo> = emptyList()
        private set

    /**
     * One glyph in the coordinates PDFBox's TextPosition reports; y is pos.y minus the glyph
     * height, and color is always "#000000".
     */
    data class CharacterInfo(
        val ch: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fontSize: Float,
        val fontFamily: String,
        val fontNameRaw: String,
        val isBold: Boolean,
        val isItalic: Boolean,
        val color: String
    )

    /**
     * One run passed to writeString, with x and y taken as the smallest corner of the run's box.
     */
    data class TextBlock(
        val text: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fontSize: Float,
        val fontFamily: String,
        val isBold: Boolean,
        val isItalic: Boolean,
        val color: String
    )

    /**
     * 自定义 PDFTextStripper
     */
    private class CustomPDFTextStripper(private val pageHeight: Float) : PDFTextStripper() {

        private val blocks = mutableListOf<TextBlock>()
        private val infos = mutableListOf<CharacterInfo>()

        init {
            // Makes PDFBox order text by position on the page instead of by content-stream order.
            sortByPosition = true
        }

        /**
         * Both getters return copies, so callers cannot change the stripper's lists.
         */
        fun getExtractedBlocks(): List<TextBlock> = blocks.toList()
        fun getCharacters(): List<CharacterInfo> = infos.toList()

        override fun writeString(text: String, textPositions: List<TextPosition>) {
            try {
                // Blank runs are skipped entirely, so their glyphs add no CharacterInfo either.
                if (text.isBlank() || textPositions.isEmpty()) return

                var minX = Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxX = Float.MIN_VALUE
                var maxY = Float.MIN_VALUE

                var sumFontSize = 0f
                var sumHeight = 0f
                var rawFontName = "default"

                for (pos in textPositions) {
                    val xPdf = pos.x
                    val yPdf = pos.y
                    val w = pos.width
                    val h = pos.height
                    val fs = pos.fontSizeInPt

                    minX = minOf(minX, xPdf)
                    maxX = maxOf(maxX, xPdf + w)

                    val charTopPdf = yPdf
                    // pos.y is treated as the top edge and y minus h as the bottom; for example,
                    // y=700 and h=12 span 688..700, and minY takes the 688.
                    val charBottomPdf = yPdf - h

                    minY = minOf(minY, charBottomPdf)
                    maxY = maxOf(maxY, charTopPdf)

                    sumFontSize += fs
                    sumHeight += h

                    // Only the first position that has a font sets the block's name, so the whole
                    // block's family, bold and italic flags come from it.
                    if (rawFontName == "default" && pos.font != null) {
                        rawFontName = pos.font.name ?: "default"
                    }

                    // 保存字符信息
                    val ch = pos.unicode ?: ""
                    if (ch.isNotBlank()) {
                        // A glyph without its own font borrows the block's name found so far.
                        val fontNameRawChar = pos.font?.name ?: rawFontName
                        val cleanedCharFamily = simplifyFontName(fontNameRawChar)
                        // Style comes only from the font name; for example, "ABCDEF+Arial-BoldMT"
                        // gives bold true, and simplifyFontName strips the prefix and "-Bold" to
                        // leave "ArialMT", which maps to "Arial".
                        val charIsBold = fontNameRawChar.contains("Bold", ignoreCase = true)
                        val charIsItalic = fontNameRawChar.contains("Italic", ignoreCase = true)

                        // The glyph's font size falls back to its height when fontSizeInPt is not
                        // positive.
                        infos.add(
                            CharacterInfo(
                                ch = ch,
                                x = xPdf,
                                y = charBottomPdf,
                                width = w,
                                height = h,
                                fontSize = if (fs > 0) fs else h,
                                fontFamily = cleanedCharFamily,
                                fontNameRaw = fontNameRawChar,
                                isBold = charIsBold,
                                isItalic = charIsItalic,
                                color = "#000000"
                            )
                        )
                    }
                }

                val width = maxX - minX
                val height = maxY - minY
                // The early return above keeps size above zero, so these divisions are defined;
                // blank glyphs still count in the averages.
                val avgFontSize = sumFontSize / textPositions.size
                val avgHeight = sumHeight / textPositions.size

                // An average of 0 (or above 200) is rejected; for example, sizes summing to 0 with
                // an average height of 11 give a font size of 11.
                val finalFontSize = if (avgFontSize > 0 && avgFontSize <= 200) {
                    avgFontSize
                } else {
                    avgHeight
                }

                // For example, a box 5 high with an average glyph height of 10 fails 5 >= 8, so 10
                // is used.
                val finalHeight = if (height > 0 && height >= avgHeight * 0.8f) {
                    height
                } else {
                    avgHeight
                }

                blocks.add(
                    TextBlock(
                        text = text.trim(),
                        x = minX,
                        y = minY,
                        width = width,
                        height = finalHeight,
                        fontSize = finalFontSize,
                        fontFamily = simplifyFontName(rawFontName),
                        isBold = rawFontName.contains("Bold", ignoreCase = true),
                        isItalic = rawFontName.contains("Italic", ignoreCase = true),
                        color = "#000000"
                    )
                )

            } catch (e: Exception) {
                // The run gets no block, but CharacterInfo entries added before the failure stay
                // in the list.
                e.printStackTrace()
            }
        }

        /**
         * Removes a six-capital-letter prefix ending in "+" and style suffixes, then maps names
         * containing Times, Arial, Helvetica or Courier (checked in that order) to one family
         * name; other names pass through cleaned.
         */
        private fun simplifyFontName(fontName: String): String {
            return fontName
                .replace(Regex("^[A-Z]{6}\\+"), "")
                .replace("-Bold", "")
                .replace("-Italic", "")
                .replace("-BoldItalic", "")
                .replace(",Bold", "")
                .replace(",Italic", "")
                .let { cleaned ->
                    when {
                        cleaned.contains("Times", ignoreCase = true) -> "Times New Roman"
                        cleaned.contains("Arial", ignoreCase = true) -> "Arial"
                        cleaned.contains("Helvetica", ignoreCase = true) -> "Helvetica"
                        cleaned.contains("Courier", ignoreCase = true) -> "Courier New"
                        else -> cleaned
                    }
                }
        }
    }

    /**
     * 提取指定页面的文本
     */
    fun extractFromPage(document: PDDocument, pageIndex: Int): List<TextBlock> {
        if (!pdfBoxInitialized) {
            throw IllegalStateException("PDFBox 未初始化，请先调用 initPDFBox()")
        }

        // Checked on every extraction and thrown outside the try, so an authorization failure
        // propagates instead of becoming an empty list.
        SecureLoader.enforce()

        return try {
            // An out-of-range index throws here and ends in the empty-list path below.
            val page = document.getPage(pageIndex)
            val height = page.mediaBox.height
            val width = page.mediaBox.width
            val rotation = page.rotation

            Log.d("PdfTextExtractor", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d("PdfTextExtractor", "📏 页面尺寸: $width x $height")
            Log.d("PdfTextExtractor", "🔄 页面旋转: ${rotation}度")
            Log.d("PdfTextExtractor", "📐 返回坐标（从页面顶部开始）")

            // 每次页面提取都创建新的 stripper
            val stripper = CustomPDFTextStripper(height)
            // PDFTextStripper counts pages from 1, hence the +1 on the zero-based index.
            stripper.startPage = pageIndex + 1
            stripper.endPage = pageIndex + 1

            // The returned string is ignored; the call is made for the writeString callbacks that
            // fill the stripper's lists.
            stripper.getText(document)

            val textBlocks = stripper.getExtractedBlocks()
            val characters = stripper.getCharacters()

            // 保存到类属性
            lastCharacters = characters

            // 打印前3个文本块
            textBlocks.take(3).forEachIndexed { index, block ->
                Log.d("PdfTextExtractor", "  文本块[$index]: \"${block.text.take(20)}...\"")
                Log.d("PdfTextExtractor", "    y=${block.y.toInt()}")
            }

            Log.d("PdfTextExtractor", "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

            textBlocks
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure during extraction returns an empty list.
            emptyList()
        }
    }
}
