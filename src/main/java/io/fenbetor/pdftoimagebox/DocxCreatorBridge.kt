package io.fenbetor.pdftoimagebox

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * DocxCreatorBridge - 由内容块生成 DOCX
 * 块：{type: heading/title/paragraph/pageBreak, text, level, fontSize|font.size, bold|isBold|font.weight, italic|isItalic|font.style, color, align}
 */
object DocxCreatorBridge {

    private const val CONTENT_TYPES = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override PartName="/word/document.xml" ContentType="application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"/></Types>"""

    private const val RELS = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument" Target="word/document.xml"/></Relationships>"""

    /**
     * @return JSON: {"success":true,"outputPath":"...","blockCount":N}
     */
    @JvmStatic
    fun createDocxFromBlocks(outputPath: String, blocksJson: String): String {
        return try {
            val root = JSONTokener(blocksJson).nextValue()
            val blocks = when (root) {
                is JSONArray -> root
                is JSONObject -> root.optJSONArray("blocks") ?: return OoxmlZip.error("缺少 blocks")
                else -> return OoxmlZip.error("blocks 格式错误")
            }
            val body = StringBuilder()
            for (i in 0 until blocks.length()) {
                body.append(paragraphXml(blocks.optJSONObject(i) ?: continue))
            }
            val document = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body<w:sectPr/></w:body></w:document>"""
            File(outputPath).absoluteFile.parentFile?.mkdirs()
            ZipOutputStream(FileOutputStream(outputPath)).use { zos ->
                for ((name, text) in listOf("[Content_Types].xml" to CONTENT_TYPES, "_rels/.rels" to RELS, "word/document.xml" to document)) {
                    zos.putNextEntry(ZipEntry(name))
                    zos.write(text.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()
                }
            }
            JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("blockCount", blocks.length())
            }.toString()
        } catch (e: Exception) {
            OoxmlZip.error("创建失败: ${e.message}")
        }
    }

    private fun paragraphXml(block: JSONObject): String {
        val type = block.optString("type", "paragraph")
        if (type == "pageBreak") return """<w:p><w:r><w:br w:type="page"/></w:r></w:p>"""
        val font = block.optJSONObject("font")
        val pPr = StringBuilder()
        when (type) {
            "title" -> pPr.append("""<w:pStyle w:val="Title"/>""")
            "heading" -> pPr.append("""<w:pStyle w:val="Heading${block.optInt("level", 1).coerceIn(1, 9)}"/>""")
        }
        val align = block.optString("align")
        if (align.isNotEmpty()) pPr.append("""<w:jc w:val="${if (align == "justify") "both" else escape(align)}"/>""")
        val rPr = StringBuilder()
        val weight = font?.opt("weight")?.toString() ?: ""
        if (block.optBoolean("bold") || block.optBoolean("isBold") || weight == "bold" || (weight.toIntOrNull() ?: 0) >= 600) rPr.append("<w:b/>")
        if (block.optBoolean("italic") || block.optBoolean("isItalic") || font?.optString("style") == "italic") rPr.append("<w:i/>")
        val color = block.optString("color", font?.optString("color") ?: "").removePrefix("#")
        if (color.matches(Regex("[0-9A-Fa-f]{6}"))) rPr.append("""<w:color w:val="$color"/>""")
        val size = block.optDouble("fontSize", font?.optDouble("size") ?: Double.NaN)
        if (!size.isNaN() && size > 0) rPr.append("""<w:sz w:val="${Math.round(size * 2)}"/>""")
        val runs = block.optString("text").split('\n').joinToString("<w:br/>") {
            """<w:t xml:space="preserve">${escape(it)}</w:t>"""
        }
        return "<w:p>" + (if (pPr.isNotEmpty()) "<w:pPr>$pPr</w:pPr>" else "") +
            "<w:r>" + (if (rPr.isNotEmpty()) "<w:rPr>$rPr</w:rPr>" else "") + runs + "</w:r></w:p>"
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
