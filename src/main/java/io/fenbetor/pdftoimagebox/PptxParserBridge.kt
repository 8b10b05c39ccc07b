package io.fenbetor.pdftoimagebox

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * PptxParserBridge - PowerPoint 解析器
 * 功能：解析 PPTX → 每页文本块 / 将翻译写回 PPTX
 */
object PptxParserBridge {

    private const val NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main"
    private val SLIDE_NAME = Regex("ppt/slides/slide\\d+\\.xml")

    /**
     * @return JSON: {"success":true,"totalSlides":N,"totalBlocks":M,"slides":[{slideIndex,slidePath,textBlocks:[{id,slideIndex,paragraphIndex,text}]}]}
     */
    @JvmStatic
    fun parsePptx(pptxPath: String): String {
        return try {
            if (!File(pptxPath).exists()) return OoxmlZip.error("文件不存在: $pptxPath")
            ZipFile(pptxPath).use { zip ->
                val slides = JSONArray()
                var total = 0
                slideEntries(zip).forEachIndexed { s, entry ->
                    val blocks = extractTextBlocks(OoxmlZip.readXml(zip, entry.name)!!, s)
                    total += blocks.length()
                    slides.put(JSONObject().apply {
                        put("slideIndex", s)
                        put("slidePath", entry.name)
                        put("textBlocks", blocks)
                    })
                }
                JSONObject().apply {
                    put("success", true)
                    put("totalSlides", slides.length())
                    put("totalBlocks", total)
                    put("slides", slides)
                }.toString()
            }
        } catch (e: Exception) {
            OoxmlZip.error("解析失败: ${e.message}")
        }
    }

    /**
     * @param translationsJson {"translations":{"s0_p1":"译文"}}（也接受纯映射或数组）
     */
    @JvmStatic
    fun writeTranslationsToPptx(pptxPath: String, outputPath: String, translationsJson: String): String {
        return try {
            if (!File(pptxPath).exists()) return OoxmlZip.error("源文件不存在: $pptxPath")
            val translations = OoxmlZip.translations(translationsJson)
            var count = 0
            ZipFile(pptxPath).use { zip ->
                val replaced = mutableMapOf<String, ByteArray>()
                slideEntries(zip).forEachIndexed { s, entry ->
                    val doc = OoxmlZip.readXml(zip, entry.name)!!
                    val ps = doc.getElementsByTagNameNS(NS_A, "p")
                    var changed = false
                    for (p in 0 until ps.length) {
                        val value = translations["s${s}_p$p"] ?: continue
                        if (OoxmlZip.setRunTexts(ps.item(p), NS_A, value)) { count++; changed = true }
                    }
                    if (changed) replaced[entry.name] = OoxmlZip.toBytes(doc)
                }
                OoxmlZip.rewrite(zip, outputPath, replaced)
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

    private fun slideEntries(zip: ZipFile): List<ZipEntry> =
        zip.entries().toList().filter { SLIDE_NAME.matches(it.name) }
            .sortedWith(PptxParserBridgeExtractTextBlocksLambdaInlinedSortedByClosure5x1<ZipEntry>())

    private fun extractTextBlocks(doc: Document, slideIndex: Int): JSONArray {
        val blocks = JSONArray()
        val ps = doc.getElementsByTagNameNS(NS_A, "p")
        for (p in 0 until ps.length) {
            val sb = StringBuilder()
            for (e in OoxmlZip.descendants(ps.item(p) as Element, NS_A, "p")) {
                if (e.localName == "t") sb.append(e.textContent) else if (e.localName == "br") sb.append('\n')
            }
            if (sb.isBlank()) continue
            blocks.put(JSONObject().apply {
                put("id", "s${slideIndex}_p$p")
                put("slideIndex", slideIndex)
                put("paragraphIndex", p)
                put("text", sb.toString())
            })
        }
        return blocks
    }
}
