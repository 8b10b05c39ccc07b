package io.fenbetor.pdftoimagebox

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * XlsxParserBridge - Excel 解析器
 * 功能：解析 XLSX → 工作表单元格文本与共享字符串 / 将翻译写回 XLSX
 */
object XlsxParserBridge {

    private const val NS_S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val NS_PR = "http://schemas.openxmlformats.org/package/2006/relationships"
    private const val SHARED_XML = "xl/sharedStrings.xml"

    private data class Sheet(val name: String, val path: String)

    /**
     * @return JSON: {"success":true,"sheets":[{sheetIndex,name,path,cells:[{ref,text,sharedIndex?|id?}]}],"sharedStrings":[{index,id,text}],"totalStrings":N}
     */
    @JvmStatic
    fun parseXlsx(xlsxPath: String): String {
        return try {
            if (!File(xlsxPath).exists()) return OoxmlZip.error("文件不存在: $xlsxPath")
            ZipFile(xlsxPath).use { zip ->
                val shared = mutableListOf<String>()
                OoxmlZip.readXml(zip, SHARED_XML)?.let { doc ->
                    val sis = doc.getElementsByTagNameNS(NS_S, "si")
                    for (i in 0 until sis.length) shared.add(textOf(sis.item(i) as Element))
                }
                val sheets = JSONArray()
                sheetsOf(zip).forEachIndexed { s, sheet ->
                    val cells = JSONArray()
                    val doc = OoxmlZip.readXml(zip, sheet.path)
                    val cs = doc?.getElementsByTagNameNS(NS_S, "c")
                    for (i in 0 until (cs?.length ?: 0)) {
                        val c = cs!!.item(i) as Element
                        val ref = c.getAttribute("r")
                        when (c.getAttribute("t")) {
                            "s" -> {
                                val idx = c.getElementsByTagNameNS(NS_S, "v").item(0)?.textContent?.trim()?.toIntOrNull() ?: continue
                                cells.put(JSONObject().apply {
                                    put("ref", ref)
                                    put("text", shared.getOrElse(idx) { "" })
                                    put("sharedIndex", idx)
                                })
                            }
                            "inlineStr" -> cells.put(JSONObject().apply {
                                put("ref", ref)
                                put("id", "is_${s}_$ref")
                                put("text", textOf(c))
                            })
                        }
                    }
                    sheets.put(JSONObject().apply {
                        put("sheetIndex", s)
                        put("name", sheet.name)
                        put("path", sheet.path)
                        put("cells", cells)
                    })
                }
                JSONObject().apply {
                    put("success", true)
                    put("sheets", sheets)
                    put("sharedStrings", JSONArray().apply {
                        shared.forEachIndexed { i, t ->
                            put(JSONObject().apply { put("index", i); put("id", "ss_$i"); put("text", t) })
                        }
                    })
                    put("totalStrings", shared.size)
                }.toString()
            }
        } catch (e: Exception) {
            OoxmlZip.error("解析失败: ${e.message}")
        }
    }

    /**
     * @param translationsJson {"translations":{"ss_0":"译文","is_0_A2":"译文"}}（也接受纯映射或数组）
     */
    @JvmStatic
    fun writeTranslationsToXlsx(xlsxPath: String, outputPath: String, translationsJson: String): String {
        return try {
            if (!File(xlsxPath).exists()) return OoxmlZip.error("源文件不存在: $xlsxPath")
            val translations = OoxmlZip.translations(translationsJson)
            var count = 0
            ZipFile(xlsxPath).use { zip ->
                val replaced = mutableMapOf<String, ByteArray>()
                OoxmlZip.readXml(zip, SHARED_XML)?.let { doc ->
                    val sis = doc.getElementsByTagNameNS(NS_S, "si")
                    var changed = false
                    for (i in 0 until sis.length) {
                        val value = OoxmlZip.lookup(translations, "ss_$i", i) ?: continue
                        setSingleText(sis.item(i) as Element, value)
                        count++; changed = true
                    }
                    if (changed) replaced[SHARED_XML] = OoxmlZip.toBytes(doc)
                }
                sheetsOf(zip).forEachIndexed { s, sheet ->
                    val doc = OoxmlZip.readXml(zip, sheet.path) ?: return@forEachIndexed
                    val cs = doc.getElementsByTagNameNS(NS_S, "c")
                    var changed = false
                    for (i in 0 until cs.length) {
                        val c = cs.item(i) as Element
                        if (c.getAttribute("t") != "inlineStr") continue
                        val value = translations["is_${s}_${c.getAttribute("r")}"] ?: continue
                        val isEl = c.getElementsByTagNameNS(NS_S, "is").item(0) as? Element ?: continue
                        setSingleText(isEl, value)
                        count++; changed = true
                    }
                    if (changed) replaced[sheet.path] = OoxmlZip.toBytes(doc)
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

    /** workbook.xml 的工作表名 → 经 workbook.xml.rels 得到的 XML 路径 */
    private fun sheetsOf(zip: ZipFile): List<Sheet> {
        val targets = mutableMapOf<String, String>()
        OoxmlZip.readXml(zip, "xl/_rels/workbook.xml.rels")?.let { doc ->
            val rels = doc.getElementsByTagNameNS(NS_PR, "Relationship")
            for (i in 0 until rels.length) {
                val r = rels.item(i) as Element
                val target = r.getAttribute("Target")
                targets[r.getAttribute("Id")] = if (target.startsWith("/")) target.substring(1) else "xl/$target"
            }
        }
        val workbook = OoxmlZip.readXml(zip, "xl/workbook.xml") ?: throw IllegalArgumentException("不是有效的 XLSX 文件")
        val list = workbook.getElementsByTagNameNS(NS_S, "sheet")
        return (0 until list.length).mapNotNull { i ->
            val e = list.item(i) as Element
            targets[e.getAttributeNS(NS_R, "id")]?.let { Sheet(e.getAttribute("name"), it) }
        }
    }

    /** si / is 下的 t 文本（不含注音 rPh） */
    private fun textOf(e: Element): String {
        val ts = e.getElementsByTagNameNS(NS_S, "t")
        val sb = StringBuilder()
        for (i in 0 until ts.length) {
            val t = ts.item(i)
            if ((t.parentNode as? Element)?.localName != "rPh") sb.append(t.textContent)
        }
        return sb.toString()
    }

    private fun setSingleText(e: Element, value: String) {
        while (e.firstChild != null) e.removeChild(e.firstChild)
        val t = e.ownerDocument.createElementNS(NS_S, e.prefix?.let { "$it:t" } ?: "t")
        t.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve")
        t.textContent = value
        e.appendChild(t)
    }
}
