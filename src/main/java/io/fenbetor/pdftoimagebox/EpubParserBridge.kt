/*
 * Unpacks an EPUB archive into a scratch folder, reads META-INF/container.xml to find the OPF
 * package, and builds an ordered chapter list from the OPF spine matched against its HTML manifest
 * items, with titles taken from the NCX navMap when one exists. The second entry point copies
 * every entry of a source archive into a new archive and replaces the body of any entry whose name
 * appears in a JSON map. Chapter paths come back archive-relative, such as OEBPS/ch1.xhtml, which
 * is the form the write-back compares with entry names. Both public methods return a JSON string
 * with a success flag instead of throwing.
 */
package io.fenbetor.pdftoimagebox

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * EpubParserBridge - EPUB 解析器
 * 功能：解析 EPUB → 提取 HTML 列表 / 将翻译写回 EPUB
 */
object EpubParserBridge {

    /**
     * Each parse deletes and recreates this folder under the output directory, so fullPath values
     * from an earlier parse with the same cache directory point at files a later parse removes.
     */
    private const val EPUB_TEMP_DIR_NAME = ".epub_temp"
    /**
     * Elements are looked up by namespace URI, so an OPF written without this namespace yields no
     * manifest or spine and therefore zero chapters.
     */
    private const val NS_OPF = "http://www.idpf.org/2007/opf"
    private const val NS_NCX = "http://www.daisy.org/z3986/2005/ncx/"
    private const val NS_CONTAINER = "urn:oasis:names:tc:opendocument:xmlns:container"

    /**
     * chapterId is the spine idref, chapterPath is relative to the archive root, fullPath is
     * absolute inside the scratch folder, and chapterTitle stays empty when the NCX gives none.
     */
    private data class ChapterFileInfo(
        val chapterId: String,
        val chapterPath: String,
        val fullPath: String,
        val chapterTitle: String = ""
    )

    /**
     * 解析 EPUB 文件，提取 HTML 文件列表
     * @param epubPath EPUB 文件路径
     * @param cacheDir 缓存目录
     * @return JSON: {"success":true, "totalChapters":N, "htmlFiles":[...]}
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseEpub(epubPath: String, cacheDir: String): String {
        /**
         * Any exception, including malformed XML or a missing container or OPF, is turned into an
         * error JSON by the catch below.
         */
        return try {
            val epubFile = File(epubPath)
            if (!epubFile.exists()) {
                return createErrorResponse("文件不存在: $epubPath")
            }
            if (!epubFile.name.endsWith(".epub", ignoreCase = true)) {
                return createErrorResponse("不是有效的 EPUB 文件")
            }

            // The elvis binds only to the else branch: an empty cacheDir uses the EPUB's parent
            // folder, or the system temp folder when the path has no parent.
            val outputDir = if (cacheDir.isNotEmpty()) File(cacheDir) else epubFile.parentFile
                ?: File(System.getProperty("java.io.tmpdir"))

            val tempDir = File(outputDir, EPUB_TEMP_DIR_NAME)
            // Clearing first keeps files from a previously extracted book from mixing with this
            // one.
            if (tempDir.exists()) tempDir.deleteRecursively()
            tempDir.mkdirs()

            // Extraction must finish first because chapter parsing reads the unpacked files from
            // disk.
            extractEpubToDir(epubFile, tempDir)
            val chapters = parseChaptersFromExtracted(tempDir)

            val result = JSONObject().apply {
                put("success", true)
                put("totalChapters", chapters.size)
                put("htmlFiles", JSONArray().apply {
                    // The index counts only kept chapters, not spine positions: with spine [cover,
                    // ch1] where cover is not HTML, ch1 gets index 0.
                    chapters.forEachIndexed { i, ch ->
                        put(JSONObject().apply {
                            put("chapterIndex", i)
                            put("chapterId", ch.chapterId)
                            put("chapterPath", ch.chapterPath)
                            put("fullPath", ch.fullPath)
                            // The title key is left out entirely rather than written as an empty
                            // string.
                            if (ch.chapterTitle.isNotEmpty()) {
                                put("chapterTitle", ch.chapterTitle)
                            }
                        })
                    }
                })
            }
            result.toString()
        } catch (e: Exception) {
            createErrorResponse("解析失败: ${e.message}", e)
        }
    }

    /**
     * 将翻译后的 HTML 内容写回 EPUB
     * @param epubPath 源 EPUB 路径
     * @param outputPath 输出 EPUB 路径
     * @param htmlContentsJson HTML 内容 JSON: {"htmlContents":{"path":"content",...}}
     * @return JSON: {"success":true,"outputPath":"..."}
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun writeTranslationsToEpub(epubPath: String, outputPath: String, htmlContentsJson: String): String {
        return try {
            val epubFile = File(epubPath)
            if (!epubFile.exists()) {
                return createErrorResponse("源文件不存在: $epubPath")
            }

            // getJSONObject throws when htmlContents is missing, which the catch reports as a
            // failed write.
            val jsonRoot = JSONObject(htmlContentsJson)
            val contentsObj = jsonRoot.getJSONObject("htmlContents")

            // Entries are copied in their original order; map keys that match no entry are ignored
            // and no new entries are added.
            ZipFile(epubFile).use { zipFile ->
                ZipOutputStream(FileOutputStream(outputPath)).use { zos ->
                    val entries = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        val entryName = entry.name
                        // Only the name is carried over, so every entry except mimetype is written
                        // with the stream's default DEFLATED method.
                        val newEntry = ZipEntry(entryName)
                        // EPUB 要求 mimetype 不压缩存储
                        if (entryName == "mimetype") { newEntry.method = ZipEntry.STORED; newEntry.size = entry.size; newEntry.crc = entry.crc }
                        zos.putNextEntry(newEntry)
                        if (contentsObj.has(entryName)) {
                            val content = contentsObj.getString(entryName)
                            // Kotlin's toByteArray encodes as UTF-8 by default.
                            zos.write(content.toByteArray())
                        } else {
                            // Unreplaced entries are streamed byte for byte from the source
                            // archive.
                            zipFile.getInputStream(entry).use { it.copyTo(zos) }
                        }
                        zos.closeEntry()
                    }
                }
            }

            JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
            }.toString()
        } catch (e: Exception) {
            createErrorResponse("写回 EPUB 失败: ${e.message}", e)
        }
    }

    // ========== internal helpers ==========

    private fun extractEpubToDir(epubFile: File, targetDir: File) {
        ZipFile(epubFile).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val outFile = File(targetDir, entry.name)
                // Skip entries that would land outside the target directory
                val targetPath = targetDir.canonicalPath
                val outPath = outFile.canonicalPath
                if (outPath != targetPath && !outPath.startsWith(targetPath + File.separator)) continue
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Archives may list files without separate directory entries, so parent
                    // folders are created on demand.
                    outFile.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outFile).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    private fun parseChaptersFromExtracted(tempDir: File): List<ChapterFileInfo> {
        val containerFile = File(tempDir, "META-INF/container.xml")
        if (!containerFile.exists()) throw Exception("找不到 META-INF/container.xml")

        val opfPath = findOpfPath(containerFile)
            ?: throw Exception("找不到 OPF 文件路径")
        val opfFile = File(tempDir, opfPath)
        if (!opfFile.exists()) throw Exception("OPF 文件不存在: $opfPath")

        // For OEBPS/content.opf this gives OEBPS; for a root-level content.opf it gives an empty
        // string, so hrefs are used unchanged.
        val opfDir = opfPath.substringBeforeLast("/", "")
        val chapters = loadChaptersFromOpf(opfFile, opfDir, tempDir)

        val ncxTitles = tryParseNcxTitles(opfFile, opfDir, tempDir)
        // Titles are keyed by the same resolved paths as chapterPath; chapters with no NCX entry
        // get an empty title.
        return if (ncxTitles.isNotEmpty()) {
            chapters.map { ch -> ch.copy(chapterTitle = ncxTitles[ch.chapterPath] ?: "") }
        } else {
            chapters
        }
    }

    private fun findOpfPath(containerFile: File): String? {
        return FileInputStream(containerFile).use { stream ->
            val rootfiles = newXmlDoc(stream).getElementsByTagNameNS(NS_CONTAINER, "rootfile")
            // Only the first rootfile is used when the container lists several.
            if (rootfiles.length > 0) {
                (rootfiles.item(0) as Element).getAttribute("full-path")
            } else null
        }
    }

    private fun loadChaptersFromOpf(opfFile: File, opfDir: String, tempDir: File): List<ChapterFileInfo> {
        val chapters = mutableListOf<ChapterFileInfo>()
        FileInputStream(opfFile).use { stream ->
            val doc = newXmlDoc(stream)

            // Maps manifest id to resolved path, keeping only items whose media type or file
            // extension marks them as HTML.
            val manifestHref = mutableMapOf<String, String>()
            val manifestEls = doc.getElementsByTagNameNS(NS_OPF, "manifest")
            if (manifestEls.length > 0) {
                val items = (manifestEls.item(0) as Element).getElementsByTagNameNS(NS_OPF, "item")
                for (i in 0 until items.length) {
                    val item = items.item(i) as Element
                    val href = item.getAttribute("href")
                    val mediaType = item.getAttribute("media-type")
                    if (mediaType == "application/xhtml+xml" || mediaType == "text/html"
                        || href.endsWith(".xhtml", true) || href.endsWith(".html", true)) {
                        manifestHref[item.getAttribute("id")] = resolveHref(href, opfDir)
                    }
                }
            }

            // Spine order sets chapter order; idrefs missing from the map, such as images or
            // unknown ids, are skipped, and a repeated idref produces a repeated chapter.
            val spineEls = doc.getElementsByTagNameNS(NS_OPF, "spine")
            if (spineEls.length > 0) {
                val itemrefs = (spineEls.item(0) as Element).getElementsByTagNameNS(NS_OPF, "itemref")
                for (i in 0 until itemrefs.length) {
                    val idref = (itemrefs.item(i) as Element).getAttribute("idref")
                    manifestHref[idref]?.let { path ->
                        chapters.add(ChapterFileInfo(idref, path, File(tempDir, path).absolutePath))
                    }
                }
            }
        }
        return chapters
    }

    /**
     * The NCX is optional: any failure here is swallowed and whatever titles were collected before
     * it are still returned.
     */
    private fun tryParseNcxTitles(opfFile: File, opfDir: String, tempDir: File): Map<String, String> {
        val titles = mutableMapOf<String, String>()
        try {
            val ncxPath = findNcxPath(opfFile, opfDir) ?: return titles
            val ncxFile = File(tempDir, ncxPath)
            if (!ncxFile.exists()) return titles
            FileInputStream(ncxFile).use { stream ->
                val navMaps = newXmlDoc(stream).getElementsByTagNameNS(NS_NCX, "navMap")
                if (navMaps.length > 0) {
                    parseNavPoints(navMaps.item(0) as Element, opfDir, titles)
                }
            }
        } catch (_: Exception) { /* ignore */ }
        return titles
    }

    /**
     * Parses the OPF a second time; the first item with the NCX media type wins.
     */
    private fun findNcxPath(opfFile: File, opfDir: String): String? {
        FileInputStream(opfFile).use { stream ->
            val manifestEls = newXmlDoc(stream).getElementsByTagNameNS(NS_OPF, "manifest")
            if (manifestEls.length > 0) {
                val items = (manifestEls.item(0) as Element).getElementsByTagNameNS(NS_OPF, "item")
                for (i in 0 until items.length) {
                    val item = items.item(i) as Element
                    if (item.getAttribute("media-type") == "application/x-dtbncx+xml") {
                        return resolveHref(item.getAttribute("href"), opfDir)
                    }
                }
            }
        }
        return null
    }

    private fun parseNavPoints(parent: Element, opfDir: String, titles: MutableMap<String, String>) {
        val navPoints = parent.getElementsByTagNameNS(NS_NCX, "navPoint")
        for (i in 0 until navPoints.length) {
            val np = navPoints.item(i) as? Element ?: continue
            // The tag lookup returns all descendants, so only direct children are handled here and
            // the recursion below reaches deeper levels, visiting each navPoint once in
            // depth-first order.
            if (np.parentNode != parent) continue

            var title = ""
            // This search also covers descendants, so the first navLabel in document order under
            // this point is used.
            val navLabels = np.getElementsByTagNameNS(NS_NCX, "navLabel")
            if (navLabels.length > 0) {
                val texts = (navLabels.item(0) as Element).getElementsByTagNameNS(NS_NCX, "text")
                if (texts.length > 0) title = texts.item(0).textContent?.trim() ?: ""
            }

            var src = ""
            val contents = np.getElementsByTagNameNS(NS_NCX, "content")
            if (contents.length > 0) {
                // The fragment is dropped so ch1.xhtml#s2 and ch1.xhtml map to the same key.
                src = (contents.item(0) as Element).getAttribute("src")
                    .substringBefore("#")
            }

            if (src.isNotEmpty() && title.isNotEmpty()) {
                titles[resolveHref(src, opfDir)] = title
            }
            // Children are visited after their parent, so when a nested point links to the same
            // file, its title overwrites the parent's: chapter "Part 1" and subsection "1.1" both
            // pointing into ch1.xhtml leave "1.1".
            parseNavPoints(np, opfDir, titles)
        }
    }

    /**
     * A leading slash is read as archive-root relative: /OEBPS/a.xhtml gives OEBPS/a.xhtml, while
     * a.xhtml with opfDir OEBPS gives OEBPS/a.xhtml; ".." segments are left as written.
     */
    private fun resolveHref(href: String, opfDir: String): String {
        return when {
            href.startsWith("/") -> href.substring(1)
            opfDir.isEmpty() -> href
            else -> "$opfDir/$href"
        }
    }

    private fun newXmlDoc(stream: InputStream): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness is required, since every lookup in this object uses
            // getElementsByTagNameNS.
            isNamespaceAware = true
            // Keep external entities and DTDs out; parsers lacking a feature just skip it
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        return factory.newDocumentBuilder().parse(stream)
    }

    /**
     * Produces {"success":false,"error":message}, adding the exception's simple class name when
     * one is given.
     */
    private fun createErrorResponse(message: String, exception: Exception? = null): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
            if (exception != null) {
                put("exception", exception.javaClass.simpleName)
            }
        }.toString()
    }
}
