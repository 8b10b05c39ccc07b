package io.fenbetor.pdftoimagebox

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * DocxParserBridge - Word 文档解析器
 * 功能：解析 DOCX → 段落列表 / 将翻译写回 DOCX
 */
object DocxParserBridge {

    private const val NS_W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    private const val DOCUMENT_XML = "word/document.xml"

    /**
     * @return JSON: {"success":true,"totalParagraphs":N,"paragraphs":[{index,id,text,style,inTable}]}
     */
    @JvmStatic
    fun parseDocx(docxPath: String): String {
        return try {
            if (!File(docxPath).exists()) return OoxmlZip.error("文件不存在: $docxPath")
            ZipFile(docxPath).use { zip ->
                val doc = OoxmlZip.readXml(zip, DOCUMENT_XML) ?: return OoxmlZip.error("不是有效的 DOCX 文件")
                val paragraphs = JSONArray()
                val ps = doc.getElementsByTagNameNS(NS_W, "p")
                for (i in 0 until ps.length) {
                    val p = ps.item(i) as Element
                    val text = paragraphText(p)
                    if (text.isBlank()) continue
                    paragraphs.put(JSONObject().apply {
                        put("index", i)
                        put("id", "p_$i")
                        put("text", text)
                        put("style", styleOf(p))
                        put("inTable", inTable(p))
                    })
                }
                JSONObject().apply {
                    put("success", true)
                    put("totalParagraphs", paragraphs.length())
                    put("paragraphs", paragraphs)
                }.toString()
            }
        } catch (e: Exception) {
            OoxmlZip.error("解析失败: ${e.message}")
        }
    }

    /**
     * @param translationsJson {"translations":{"p_0":"译文"}}（也接受纯映射或数组）
     * @return JSON: {"success":true,"outputPath":"...","translatedCount":N}
     */
    @JvmStatic
    fun writeTranslationsToDocx(docxPath: String, outputPath: String, translationsJson: String): String {
        return try {
            if (!File(docxPath).exists()) return OoxmlZip.error("源文件不存在: $docxPath")
            val translations = OoxmlZip.translations(translationsJson)
            var count = 0
            ZipFile(docxPath).use { zip ->
                val doc = OoxmlZip.readXml(zip, DOCUMENT_XML) ?: return OoxmlZip.error("不是有效的 DOCX 文件")
                val ps = doc.getElementsByTagNameNS(NS_W, "p")
                for (i in 0 until ps.length) {
                    val value = OoxmlZip.lookup(translations, "p_$i", i) ?: continue
                    if (OoxmlZip.setRunTexts(ps.item(i), NS_W, value)) count++
                }
                OoxmlZip.rewrite(zip, outputPath, mapOf(DOCUMENT_XML to OoxmlZip.toBytes(doc)))
            }
            JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("translatedCount", count)
            }.toString()
        } catch (e: Exception) {
            OoxmlZip.error("写回失败: ${e.message}")
        }
    }

    private fun paragraphText(p: Element): String {
        val sb = StringBuilder()
        for (e in OoxmlZip.descendants(p, NS_W, "p")) {
            when (e.localName) {
                "t" -> sb.append(e.textContent)
                "tab" -> sb.append('\t')
                "br", "cr" -> sb.append('\n')
            }
        }
        return sb.toString()
    }

    private fun styleOf(p: Element): String {
        val pPr = OoxmlZip.descendants(p, NS_W, "p").firstOrNull { it.localName == "pStyle" } ?: return ""
        return pPr.getAttributeNS(NS_W, "val")
    }

    private fun inTable(p: Element): Boolean {
        var n = p.parentNode
        while (n != null) {
            if (n is Element && n.namespaceURI == NS_W && n.localName == "tc") return true
            n = n.parentNode
        }
        return false
    }
}
