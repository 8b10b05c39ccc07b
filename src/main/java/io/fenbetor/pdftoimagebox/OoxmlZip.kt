package io.fenbetor.pdftoimagebox

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * DOCX / PPTX / XLSX 桥共用：ZIP 内 XML 的读写与翻译 JSON 的解析
 */
internal object OoxmlZip {

    fun parseXml(stream: InputStream): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        return factory.newDocumentBuilder().parse(stream)
    }

    fun readXml(zip: ZipFile, name: String): Document? =
        zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { parseXml(it) } }

    fun toBytes(doc: Document): ByteArray {
        doc.xmlStandalone = true
        val out = ByteArrayOutputStream()
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(out))
        return out.toByteArray()
    }

    /** 复制 ZIP，replaced 中的条目换成新内容 */
    fun rewrite(zip: ZipFile, outputPath: String, replaced: Map<String, ByteArray>) {
        File(outputPath).absoluteFile.parentFile?.mkdirs()
        ZipOutputStream(FileOutputStream(outputPath)).use { zos ->
            for (entry in zip.entries()) {
                zos.putNextEntry(ZipEntry(entry.name))
                val data = replaced[entry.name]
                if (data != null) zos.write(data) else zip.getInputStream(entry).use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /** {"translations":{id:text}}、{id:text} 或 [{id|index, translation|translatedText|text}] */
    fun translations(json: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        var root = JSONTokener(json).nextValue()
        if (root is JSONObject && root.has("translations")) root = root.get("translations")
        when (root) {
            is JSONObject -> root.keys().forEach { k -> map[k] = root.optString(k) }
            is JSONArray -> for (i in 0 until root.length()) {
                val o = root.optJSONObject(i) ?: continue
                val key = if (o.has("id")) o.optString("id") else o.optString("index")
                val text = o.optString("translation", o.optString("translatedText", o.optString("text")))
                if (key.isNotEmpty()) map[key] = text
            }
        }
        return map
    }

    /** 按 "前缀+序号" 或纯序号查找译文 */
    fun lookup(map: Map<String, String>, id: String, index: Int): String? = map[id] ?: map[index.toString()]

    /** node 下的元素（按文档顺序），不进入嵌套的 stopName 元素 */
    fun descendants(node: Node, ns: String, stopName: String, out: MutableList<Element> = mutableListOf()): List<Element> {
        var c = node.firstChild
        while (c != null) {
            if (c is Element && c.namespaceURI == ns) {
                out.add(c)
                if (c.localName != stopName) descendants(c, ns, stopName, out)
            } else if (c is Element) {
                descendants(c, ns, stopName, out)
            }
            c = c.nextSibling
        }
        return out
    }

    /** 第一个 t 放译文，其余清空；段内换行、制表符（译文已含）去掉 */
    fun setRunTexts(paragraph: Node, ns: String, value: String): Boolean {
        val parts = descendants(paragraph, ns, paragraph.localName)
        val texts = parts.filter { it.localName == "t" }
        if (texts.isEmpty()) return false
        parts.filter { (it.localName == "br" && !it.hasAttributeNS(ns, "type")) || it.localName == "tab" && it.parentNode.localName == "r" || it.localName == "cr" }
            .forEach { it.parentNode.removeChild(it) }
        texts.forEachIndexed { i, t ->
            t.textContent = if (i == 0) value else ""
            if (i == 0) t.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve")
        }
        return true
    }

    fun error(message: String): String = JSONObject().apply {
        put("success", false)
        put("error", message)
    }.toString()
}
