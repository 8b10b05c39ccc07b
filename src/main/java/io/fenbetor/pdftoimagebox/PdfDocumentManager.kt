/*
 * Keeps a process-wide cache of open PDF files keyed by their path, and answers with JSON strings
 * for rendering, text extraction, outlines, annotations, metadata, rotation and watermarks on
 * those cached documents. It also offers stateless file operations (images to PDF, merge, split,
 * page extraction, PNG cleanup) that load and save their own documents. openDocument must run
 * before any docId-based call. It pairs a platform PdfRenderer, used for page count and bitmap
 * rendering, with an optional PDFBox PDDocument that every text, outline, annotation, metadata,
 * rotation and watermark call requires. Annotation, rotation and watermark edits change only the
 * cached PDDocument in memory and reach disk only through saveWithAnnotations. Most public calls
 * catch exceptions and return success false with an error message, while openDocument and
 * getPageCount throw.
 */
package io.fenbetor.pdftoimagebox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object PdfDocumentManager {

    // 使用线程安全的 ConcurrentHashMap
    private val documentCache = java.util.concurrent.ConcurrentHashMap<String, DocumentPair>()

    /**
     * Bundles the handles held for one cached file: the read-only descriptor backs the
     * PdfRenderer, and closeDocument closes the PDDocument, renderer and descriptor in that order.
     * Instances are immutable, so touching a document replaces the map entry with a copy carrying
     * a new lastAccessTime. That field defaults to the creation moment and is what
     * cleanIdleDocuments compares against its idle limit.
     */
    private data class DocumentPair(
        val parcelFile: ParcelFileDescriptor,
        val pdfRenderer: PdfRenderer,
        val pdDocument: PDDocument?,  // 可选，如果不需要文本提取可以为 null
        val lastAccessTime: Long = System.currentTimeMillis()
    )

    /**
     * 打开 PDF 文档（如果已打开则复用）
     * @param pdfPath PDF 文件路径
     * @param needTextExtraction 是否需要文本提取（仅图片转换时传 false，可节省资源）
     * @param password PDF 密码（用于加密文件）
     * @return 文档 ID（使用路径作为 ID）
     */
    @JvmStatic
    fun openDocument(pdfPath: String, needTextExtraction: Boolean = false, password: String = ""): String {
        // The whole open runs under the map lock, so two callers opening the same path cannot both
        // create handles. The nested closeDocument call re-enters the same monitor, which JVM
        // locks allow.
        synchronized(documentCache) {
            // 已打开但未启用文本提取时，关闭后重新打开
            if (needTextExtraction && documentCache[pdfPath]?.let { it.pdDocument == null } == true) {
                closeDocument(pdfPath)
            }
            // 检查是否已打开
            if (documentCache.containsKey(pdfPath)) {
                Log.d("PdfDocumentManager", "✅ 复用已打开的文档: $pdfPath")
                val pair = documentCache[pdfPath]!!
                // 更新最后访问时间
                documentCache[pdfPath] = pair.copy(lastAccessTime = System.currentTimeMillis())
                // The ID handed back is always the path itself, whether the document was reused or
                // newly opened.
                return pdfPath
            }

            // 第一次打开，创建新的文档对象
            try {
                val file = File(pdfPath)
                // A missing file throws here and is rethrown by the outer catch after logging,
                // rather than returned as JSON.
                if (!file.exists()) {
                    throw IllegalArgumentException("文件不存在: $pdfPath")
                }

                // The descriptor stays open for the life of the cache entry, because the renderer
                // reads from it. It is closed by closeDocument or on the error paths below.
                val parcelFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                var pdDocument: PDDocument? = null
                var isEncrypted = false
                
                // PDFBox 可用时先用其打开（支持加密和文本提取）
                if (PdfTextExtractor.isInitialized()) {
                    // PDFBox is tried only when the extractor reports it is initialized; otherwise
                    // pdDocument stays null even if needTextExtraction is true, and the entry can
                    // render but rejects text calls. A load failure is captured instead of thrown
                    // so its message can be classified below. A document loaded here is kept for
                    // text calls, or closed at once when only rendering is needed.
                    var loadException: Exception? = null
                    val tempDoc = try {
                        if (password.isNotEmpty()) {
                            PDDocument.load(file, password)
                        } else {
                            PDDocument.load(file)
                        }
                    } catch (e: Exception) {
                        loadException = e
                        null
                    }
                    
                    if (tempDoc != null) {
                        try {
                            // 检查是否加密
                            isEncrypted = tempDoc.isEncrypted
                            
                            if (needTextExtraction) {
                                pdDocument = tempDoc
                            } else {
                                tempDoc.close()
                            }
                        } catch (e: Exception) {
                            // A SecurityException escapes directly. Any other failure while
                            // reading the encryption flag keeps the already loaded document and
                            // records the exception for the message check below.
                            if (e is SecurityException) throw e
                            loadException = e
                            pdDocument = tempDoc
                        }
                    }
                    
                    if (loadException != null) {
                        // 密码错误或加密问题
                        val errorMsg = loadException.message ?: ""
                        // Classification goes by message text: a load or inspection error whose
                        // message mentions password, encrypt or decrypt, in any case, becomes a
                        // SecurityException. The first wording is used when no password was given
                        // and the second when one was. For example, an encrypted file opened with
                        // an empty password whose error mentions "password" gets the first
                        // wording.
                        if (errorMsg.contains("password", ignoreCase = true) || 
                            errorMsg.contains("encrypt", ignoreCase = true) ||
                            errorMsg.contains("decrypt", ignoreCase = true)) {
                            parcelFile.close()
                            throw SecurityException(if (password.isEmpty()) {
                                "PDF 文件已加密，需要密码"
                            } else {
                                "密码错误"
                            })
                        }
                        // Other PDFBox failures are only logged. Opening continues with the
                        // platform renderer alone, and pdDocument may then be null.
                        Log.w("PdfDocumentManager", "PDDocument 打开失败，尝试继续: ${loadException.message}")
                    }
                }

                // 用于快速渲染
                val pdfRenderer: PdfRenderer
                try {
                    // Android 15 起渲染器可接收密码
                    pdfRenderer = if (password.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        PdfRenderer(parcelFile, LoadParams.Builder().setPassword(password).build())
                    } else {
                        PdfRenderer(parcelFile)
                    }
                } catch (e: SecurityException) {
                    // Android PdfRenderer 检测到加密
                    parcelFile.close()
                    // Releases the kept PDFBox document too, if any, so a failed open leaves no
                    // handle open and nothing cached.
                    pdDocument?.close()
                    throw SecurityException("PDF 文件已加密，需要密码")
                }

                // The entry is cached only after both the descriptor and the renderer exist;
                // lastAccessTime takes its default of now.
                val pair = DocumentPair(parcelFile, pdfRenderer, pdDocument)
                documentCache[pdfPath] = pair

                Log.d("PdfDocumentManager", "📂 打开文档: $pdfPath (总页数: ${pdfRenderer.pageCount}, 加密: $isEncrypted)")

                return pdfPath
            } catch (e: Exception) {
                // Every failure, including the SecurityException raised above, is logged and
                // rethrown, so callers of openDocument must handle exceptions rather than a JSON
                // error.
                Log.e("PdfDocumentManager", "打开文档失败: $pdfPath", e)
                throw e
            }
        }
    }

    /** 关闭指定文档 */
    @JvmStatic
    fun closeDocument(docId: String) {
        // Removing under the lock before closing means no other locked caller can obtain the entry
        // while its handles close; an unknown docId does nothing.
        synchronized(documentCache) {
            val pair = documentCache.remove(docId)
            if (pair != null) {
                try {
                    // The renderer is closed before the descriptor it reads from. If one close
                    // throws, the later closes in this block are skipped and only an error is
                    // logged; the entry has already been removed either way.
                    pair.pdDocument?.close()
                    pair.pdfRenderer.close()
                    pair.parcelFile.close()
                    Log.d("PdfDocumentManager", "🗑️ 关闭文档: $docId")
                } catch (e: Exception) {
                    Log.e("PdfDocumentManager", "关闭文档失败", e)
                }
            }
        }
    }

    /** 关闭所有文档 */
    @JvmStatic
    fun closeAllDocuments() {
        synchronized(documentCache) {
            // Keys are copied to a list first because closeDocument removes entries from the same
            // map during the loop.
            documentCache.keys.toList().forEach { key ->
                closeDocument(key)
            }
            Log.d("PdfDocumentManager", "🗑️ 关闭所有文档")
        }
    }

    /** 获取 PDF 总页数 */
    @JvmStatic
    fun getPageCount(docId: String): Int {
        // Unlike most calls here, an unknown ID throws instead of returning a JSON error. The
        // count comes from the platform renderer, so it works even when no PDDocument was loaded.
        val pair = documentCache[docId] ?: throw IllegalStateException("文档未打开: $docId")
        return pair.pdfRenderer.pageCount
    }

    /**
     * 转换指定页面为图片
     */
    @JvmStatic
    fun convertPage(
        docId: String,
        pageIndex: Int,
        outputDir: File,
        scale: Double = 2.0
    ): String {
        try {
            // Runs before any cache lookup; if it throws, the outer catch turns the exception into
            // a JSON error.
            SecureLoader.enforce()
            // The entry is read without the lock, and the lock is taken only to write the
            // refreshed copy.
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")

            // 更新最后访问时间
            synchronized(documentCache) {
                documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            }

            // The index is zero-based here, while the output file name and the returned pageIndex
            // are one-based.
            if (pageIndex < 0 || pageIndex >= pair.pdfRenderer.pageCount) {
                return createErrorResponse("页面索引超出范围: $pageIndex")
            }

            val page = pair.pdfRenderer.openPage(pageIndex)
            var fileOut: FileOutputStream? = null
            try {
                // Page sizes are in points as reported by the renderer; the floor of one keeps a
                // degenerate page from giving a zero dimension.
                val width = page.width.coerceAtLeast(1)
                val height = page.height.coerceAtLeast(1)
                // Truncation, not rounding: a 595 x 842 point page at scale 2.0 gives a 1190 x
                // 1684 bitmap, and at scale 1.5 gives 892 x 1263. A scale that yields zero width
                // or height makes createBitmap throw, which the outer catch reports.
                val scaledWidth = (width * scale).toInt()
                val scaledHeight = (height * scale).toInt()

                val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // A new ARGB bitmap starts transparent, so the canvas is painted white first;
                // areas the page leaves unpainted then stay white in the PNG.
                canvas.drawColor(Color.WHITE)

                val matrix = Matrix()
                // The same factor used for the bitmap size maps page points to pixels. The null
                // clip lets the page fill the whole bitmap.
                matrix.setScale(scale.toFloat(), scale.toFloat())
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }

                // The file name uses the one-based page number, so converting index 0 writes
                // page_1.png and replaces any earlier file of that name in outputDir.
                val outputFile = File(outputDir, "page_${pageIndex + 1}.png")
                fileOut = FileOutputStream(outputFile)
                // PNG is lossless, so the quality argument has no effect. The bitmap is recycled
                // after writing, and the page and stream are closed in finally even when rendering
                // or writing throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut)
                fileOut.flush()
                bitmap.recycle()

                return JSONObject().apply {
                    put("success", true)
                    put("pageIndex", pageIndex + 1)
                    put("imagePath", outputFile.absolutePath)
                    put("width", scaledWidth)
                    put("height", scaledHeight)
                }.toString()
            } finally {
                // The renderer allows only one open page at a time, so the page must be closed
                // before another convertPage call on this document opens the next one.
                page.close()
                fileOut?.close()
            }
        }catch (e: Exception) {
            Log.e("PdfDocumentManager", "转换页面失败", e)
            return createErrorResponse("转换失败: ${e.message}")
        }
    }

    /**
     * 提取指定页面的文本（返回 JSON，坐标缩放到图片尺寸）
     * @param imageWidth 图片宽度（像素），0 表示不缩放
     * @param imageHeight 图片高度（像素），0 表示不缩放
     */
    @JvmStatic
    fun extractPageText(docId: String, pageIndex: Int, imageWidth: Int = 0, imageHeight: Int = 0): String {
        try {
            // Same guard as in convertPage, checked before the cache lookup.
            SecureLoader.enforce()
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            // Requires a PDDocument, which exists only when openDocument ran with
            // needTextExtraction true and PDFBox initialized.
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取功能")

            // 更新最后访问时间
            synchronized(documentCache) {
                documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            }
            
            // 获取页面信息用于坐标转换
            val pdPage = pdDocument.getPage(pageIndex)
            // No bounds check comes first, so an out-of-range pageIndex makes getPage throw and
            // the outer catch returns it as an error. The media box is not adjusted for the page's
            // rotation, which is only reported in the result.
            val pageWidth = pdPage.mediaBox.width.toDouble()
            val pageHeight = pdPage.mediaBox.height.toDouble()
            val rotation = pdPage.rotation
            
                    // When both image dimensions are positive, the scales map points to those
                    // pixel sizes separately per axis; otherwise the output assumes a 2x render,
                    // matching convertPage's default scale. Example: a 595 x 842 page with a 1190
                    // x 1684 image gives scaleX = scaleY = 2.0. With imageWidth 1000 and
                    // imageHeight 0, the width is ignored and both scales fall back to 2.0.
                    val finalWidth = if (imageWidth > 0 && imageHeight > 0) imageWidth.toDouble() else pageWidth * 2.0
                    val finalHeight = if (imageWidth > 0 && imageHeight > 0) imageHeight.toDouble() else pageHeight * 2.0
                    val scaleX = if (imageWidth > 0 && imageHeight > 0) imageWidth.toDouble() / pageWidth else 2.0
                    val scaleY = if (imageWidth > 0 && imageHeight > 0) imageHeight.toDouble() / pageHeight else 2.0

            // A new extractor is made per call. Its lastCharacters are read below after
            // extractFromPage, so both calls must stay on this same instance, in this order.
            val extractor = PdfTextExtractor()
            val blocks = extractor.extractFromPage(pdDocument, pageIndex)

            val json = JSONObject().apply {
                put("success", true)
                // Unlike convertPage, the page index is echoed zero-based here.
                put("pageIndex", pageIndex)
                put("count", blocks.size)
                // pageWidth/pageHeight and width/height carry the same image-space size, while
                // pdfWidth/pdfHeight keep the untransformed points.
                put("pageWidth", finalWidth)
                put("pageHeight", finalHeight)
                put("width", finalWidth)
                put("height", finalHeight)
                put("pdfWidth", pageWidth)
                put("pdfHeight", pageHeight)
                put("scaleX", scaleX)
                put("scaleY", scaleY)
                put("rotation", rotation)
                put("coordinateSpace", "image")  // 已转换到图片坐标

                val array = JSONArray()
                blocks.forEach { block ->
                    val blockObj = JSONObject().apply {
                        put("text", block.text)
                        // getter 返回 PDF 坐标单位（点），这里直接缩放到图片像素
                        put("x", block.x * scaleX)
                        put("y", block.y * scaleY)
                        put("width", block.width * scaleX)
                        put("height", block.height * scaleY)
                        // Font size is scaled by the vertical factor only, so under non-uniform
                        // scaling it follows the image height.
                        put("fontSize", block.fontSize * scaleY)
                        put("fontFamily", block.fontFamily)
                        put("isBold", block.isBold)
                        put("isItalic", block.isItalic)
                        put("color", block.color)
                    }
                    array.put(blockObj)
                }
                put("textBlocks", array)

                    // 字符级信息
                    val rawChars = JSONArray()
                    // Character entries use the same factors as the blocks, so block and character
                    // coordinates can be compared directly; fontNameRaw appears only at this
                    // level.
                    extractor.lastCharacters.forEach { c ->
                        val co = JSONObject().apply {
                            put("char", c.ch)
                            put("x", c.x * scaleX)
                            put("y", c.y * scaleY)
                            put("width", c.width * scaleX)
                            put("height", c.height * scaleY)
                            put("fontSize", c.fontSize * scaleY)
                            put("fontFamily", c.fontFamily)
                            put("fontNameRaw", c.fontNameRaw)
                            put("isBold", c.isBold)
                            put("isItalic", c.isItalic)
                            put("color", c.color)
                        }
                        rawChars.put(co)
                    }
                    put("characters", rawChars)
            }

            return json.toString()
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "提取文本失败", e)
            return createErrorResponse("提取失败: ${e.message}")
        }
    }

    /** 清理空闲超过指定时间的文档 */
    @JvmStatic
    fun cleanIdleDocuments(maxIdleMinutes: Int = 30) {
        // Idle cleanup runs under the map lock so no open or close can interleave between choosing
        // entries and closing them.
        synchronized(documentCache) {
            val now = System.currentTimeMillis()
            // Converts minutes to milliseconds in Long, after the Int product maxIdleMinutes * 60.
            // The default 30 gives 1,800,000 ms. Zero closes every entry last touched before the
            // current millisecond, and a negative value closes all of them.
            val maxIdleTime = maxIdleMinutes * 60 * 1000L

            val toRemove = mutableMapOf<String, DocumentPair>()
            // Entries are collected first and closed afterwards, so the map is not changed while
            // it is being iterated.
            documentCache.forEach { (key, pair) ->
                if (now - pair.lastAccessTime > maxIdleTime) {
                    toRemove[key] = pair
                }
            }

            toRemove.keys.toList().forEach { key ->
                closeDocument(key)
            }

            if (toRemove.isNotEmpty()) {
                Log.d("PdfDocumentManager", "🧹 清理了 ${toRemove.size} 个空闲文档")
            }
        }
    }

    /** 获取当前打开的文档数量 */
    @JvmStatic
    fun getOpenDocumentCount(): Int = documentCache.size

    // ========== 书签/目录 ==========

    /**
     * 获取 PDF 书签（目录）
     */
    @JvmStatic
    fun getBookmarks(docId: String): String {
        // The access time is refreshed before the PDDocument check, so even a failing bookmark
        // request keeps the entry from idling out.
        val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
        
        // 更新最后访问时间
        synchronized(documentCache) {
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
        }

        val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取功能，无法获取书签")

        try {
            val catalog = pdDocument.documentCatalog
            // A document without an outline counts as a success with an empty list, not as an
            // error.
            val outline = catalog?.documentOutline

            if (outline == null) {
                return JSONObject().apply {
                    put("success", true)
                    put("hasBookmarks", false)
                    put("bookmarks", JSONArray())
                    put("totalBookmarks", 0)
                }.toString()
            }

            val bookmarks = JSONArray()
            var totalItems = 0

            // 递归解析书签
            var child = outline.firstChild
            // Walks the top-level outline items through their sibling links; parseOutlineItem
            // converts each one with its whole subtree at level 0. totalItems counts every node at
            // every depth. Example: two top-level items, the first with three children, give a
            // bookmarks length of 2 and a totalBookmarks of 5.
            while (child != null) {
                val (item, count) = parseOutlineItem(child, pdDocument, 0)
                bookmarks.put(item)
                totalItems += count
                child = child.nextSibling
            }

            return JSONObject().apply {
                put("success", true)
                put("hasBookmarks", bookmarks.length() > 0)
                put("bookmarks", bookmarks)
                put("totalBookmarks", totalItems)
            }.toString()
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "获取书签失败", e)
            return createErrorResponse("获取书签失败: ${e.message}")
        }
    }

    /**
     * 递归解析书签项
     */
    private fun parseOutlineItem(item: PDOutlineItem, pdDocument: PDDocument, level: Int): Pair<JSONObject, Int> {
        // Builds the item's JSON, then recurses into its children with level + 1. It returns the
        // object together with the number of nodes in this subtree, itself plus all descendants.
        // Recursion depth equals outline depth, one stack frame per level.
        val json = JSONObject().apply {
            // Items without a title get a fixed placeholder name.
            put("title", item.title ?: "未命名")
            put("level", level)
            
            // 尝试获取页码 - PDOutlineItem 有两种方式获取目标页
            try {
                // 方式1: 从 destination 获取
                val destination = item.destination
                // A direct destination wins, and the GoTo action is consulted only when the item
                // has none. A destination of any type other than a page destination leaves out the
                // page fields. When the destination holds no page object, its page number is
                // looked up instead, and a failure there falls to the catch below.
                if (destination != null) {
                    val destPage = when (destination) {
                        is PDPageDestination -> destination.page ?: pdDocument.getPage(destination.pageNumber)
                        else -> null
                    }
                    if (destPage != null) {
                        // The page object is turned into an index by searching the document's
                        // pages; a result of -1 (not found) leaves pageIndex and pageNumber out of
                        // the JSON.
                        val pageIndex = pdDocument.pages.indexOf(destPage)
                        if (pageIndex >= 0) {
                            put("pageIndex", pageIndex)
                            put("pageNumber", pageIndex + 1) // 显示用页码从1开始
                        }
                    }
                } else {
                    // 方式2: 从 GoTo action 获取
                    val action = item.action
                    // Only GoTo actions that point at a page destination yield a page; any other
                    // action type gives an item with no page fields.
                    if (action is PDActionGoTo) {
                        val actionDest = action.destination
                        if (actionDest is PDPageDestination) {
                            val destPage = actionDest.page ?: pdDocument.getPage(actionDest.pageNumber)
                            if (destPage != null) {
                                val pageIndex = pdDocument.pages.indexOf(destPage)
                                if (pageIndex >= 0) {
                                    put("pageIndex", pageIndex)
                                    put("pageNumber", pageIndex + 1)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Target errors are logged and swallowed so one bad bookmark does not fail the
                // whole outline; the title and level are still returned.
                Log.w("PdfDocumentManager", "解析书签目标失败: ${e.message}")
            }
        }

        var totalCount = 1 // 自己算一个

        // 递归处理子书签
        val children = JSONArray()
        var child = item.firstChild
        while (child != null) {
            val (childItem, childCount) = parseOutlineItem(child, pdDocument, level + 1)
            children.put(childItem)
            totalCount += childCount
            child = child.nextSibling
        }

        // The children key appears only when there is at least one child, so leaf items have no
        // children field.
        if (children.length() > 0) {
            json.put("children", children)
        }

        return Pair(json, totalCount)
    }

    /**
     * 清理指定目录下的 PNG 图片
     */
    @JvmStatic
    fun cleanupImages(outputDir: String, olderThanMinutes: Int = 0): Int {
        // Deletes files directly inside outputDir whose names end in .png, without descending into
        // subdirectories, and returns how many deletions succeeded. A missing path or a
        // non-directory returns 0. Matching is case-sensitive, so .PNG files are left alone.
        return try {
            val dir = File(outputDir)
            if (!dir.exists() || !dir.isDirectory) return 0

            val now = System.currentTimeMillis()
            // Example: olderThanMinutes 10 gives 600,000 ms, so a PNG last modified 11 minutes ago
            // is deleted and one from 9 minutes ago is kept.
            val maxAge = olderThanMinutes * 60 * 1000L
            var deletedCount = 0

            // listFiles returns null on an I/O error; the ?. call then deletes nothing and the
            // count stays 0.
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(".png")) {
                    // 如果指定了时间限制，只删除超过该时间的文件
                    // 如果 olderThanMinutes = 0，删除所有文件
                    val shouldDelete = if (olderThanMinutes == 0) {
                        true
                    } else {
                        now - file.lastModified() > maxAge
                    }
                    
                    if (shouldDelete) {
                        if (file.delete()) {
                            deletedCount++
                        }
                    }
                }
            }

            Log.d("PdfDocumentManager", "🧹 清理了 $deletedCount 个图片文件")
            deletedCount
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "清理图片失败", e)
            0
        }
    }

    /**
     * 创建错误响应
     * @param error 错误信息
     * @param isEncrypted 是否为加密错误
     */
    private fun createErrorResponse(error: String, isEncrypted: Boolean = false): String {
        // JSONObject escapes quotes and control characters, so exception messages can be passed in
        // as they are. Callers return this string directly, so error and success results come back
        // through the same String return.
        val json = JSONObject().apply {
            put("success", false)
            put("error", error)
            if (isEncrypted) {
                put("isEncrypted", true)
                put("needPassword", true)
            }
        }
        return json.toString()
    }

    // ========== 图片转 PDF (PdfDocument) ==========

    /**
     * 将多张图片合并为一个 PDF
     * @param imagePaths 图片路径列表
     * @param outputPath 输出 PDF 路径
     * @param options 选项
     *   - pageSize: "A3" | "A4" | "Letter"，其他值使用图片原始尺寸（默认 "A4"）
     *   - margin: 页边距，单位 pt（默认 0）
     *   - fitToPage: 是否适应页面（默认 true）— 图片缩放以完全显示在页面内
     * @return JSON 字符串，包含结果
     */
    @JvmStatic
    fun imagesToPdf(
        imagePaths: List<String>,
        outputPath: String,
        options: Map<String, Any> = emptyMap()
    ): String {
        try {
            // An empty list fails at once; a list whose images all fail to decode fails only after
            // the loop.
            if (imagePaths.isEmpty()) {
                return createErrorResponse("图片路径列表为空")
            }
            
            // 解析选项
            val pageSizeName = (options["pageSize"] as? String) ?: "A4"
            val margin = (options["margin"] as? Number)?.toFloat() ?: 0f
            val fitToPage = (options["fitToPage"] as? Boolean) ?: true
            
            // 标准纸张尺寸 (PDF 坐标系，单位 pt)
            val pageSize: PdfDocument.PageInfo? = when (pageSizeName.uppercase()) {
                "A3" -> PdfDocument.PageInfo.Builder(842, 1191, 1).create()
                "A4" -> PdfDocument.PageInfo.Builder(595, 842, 1).create()
                "LETTER" -> PdfDocument.PageInfo.Builder(612, 792, 1).create()
                "AUTO" -> null // 使用图片原始尺寸
                else -> null // 使用图片原始尺寸
            }
            
            // The fixed sizes chosen above are in points (1/72 inch) and carry page number 1.
            // Names match case-insensitively, and any other name, AUTO included, yields null, so
            // each page takes its image's size.
            val pdf = PdfDocument()
            var successCount = 0
            val failedPaths = mutableListOf<String>()
            
            // Images are decoded one at a time and recycled after drawing, so only one full bitmap
            // is held at once. Images that fail to decode are recorded and skipped, and later
            // images still go in.
            imagePaths.forEachIndexed { index, imagePath ->
                val bitmap = try {
                    BitmapFactory.decodeFile(imagePath)
                } catch (e: Exception) {
                    null
                }
                
                if (bitmap == null) {
                    failedPaths.add(imagePath)
                    return@forEachIndexed
                }
                
                try {
                    // 确定页面尺寸
                    val pageInfo = if (pageSize != null && fitToPage) {
                        // 使用指定纸张尺寸，图片缩放适应
                        pageSize
                    } else {
                        // 使用图片原始尺寸
                        PdfDocument.PageInfo.Builder(
                            bitmap.width + (2 * margin).toInt(),
                            bitmap.height + (2 * margin).toInt(),
                            index + 1
                        ).create()
                    }
                    
                    // A fixed paper size is used only when a size is named and fitToPage is true.
                    // Otherwise the page is the image size plus the margin on each side, so
                    // fitToPage false ignores pageSize. Example: a 1000 x 600 image with margin 10
                    // gives a 1020 x 620 page; margin 2.5 adds (5.0).toInt() = 5 per axis.
                    val page = pdf.startPage(pageInfo)
                    val canvas = page.canvas
                    
                    // 绘制背景（白色）
                    canvas.drawColor(Color.WHITE)
                    
                    val contentWidth = pageInfo.pageWidth - 2 * margin
                    val contentHeight = pageInfo.pageHeight - 2 * margin
                    
                    // 计算绘制矩形
                    val destRect = if (fitToPage && pageSize != null) {
                        // 缩放适应页面
                        val scaleX = contentWidth.toFloat() / bitmap.width
                        val scaleY = contentHeight.toFloat() / bitmap.height
                        // Example: a 1000 x 600 image on A4 (595 x 842) with margin 0 gives scaleX
                        // 0.595, scaleY about 1.403 and scale 0.595. That draws it at 595 x 357
                        // with top = (842 - 357) / 2 = 242.5. Images smaller than the content area
                        // are scaled up, since the minimum can exceed 1.
                        val scale = minOf(scaleX, scaleY) // 保持宽高比
                        
                        val scaledWidth = bitmap.width * scale
                        val scaledHeight = bitmap.height * scale
                        
                        // 居中
                        val left = margin + (contentWidth - scaledWidth) / 2
                        val top = margin + (contentHeight - scaledHeight) / 2
                        
                        RectF(left, top, left + scaledWidth, top + scaledHeight)
                    } else {
                        // 直接使用原始尺寸（带边距）
                        RectF(margin, margin, margin + bitmap.width, margin + bitmap.height)
                    }
                    
                    // The null source rectangle takes the whole bitmap and stretches it into
                    // destRect; the null paint uses default drawing settings.
                    canvas.drawBitmap(bitmap, null, destRect, null)
                    
                    // Each startPage must be matched by finishPage before the next page starts.
                    // The finally recycles the bitmap even if drawing throws, but such an
                    // exception reaches the outer catch and fails the whole conversion.
                    pdf.finishPage(page)
                    successCount++
                } finally {
                    bitmap.recycle()
                }
            }
            
            // Fails only when every image failed; a partial failure still writes the PDF and lists
            // the failed paths.
            if (successCount == 0) {
                pdf.close()
                return createErrorResponse("没有成功转换任何图片")
            }
            
            // 保存 PDF
            val outputFile = File(outputPath)
            // Parent directories are created as needed. writeTo streams every finished page, and
            // use closes the file stream even if writing throws.
            outputFile.parentFile?.mkdirs()
            
            FileOutputStream(outputFile).use { fos ->
                pdf.writeTo(fos)
            }
            pdf.close()
            
            return JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("pageCount", successCount)
                put("totalImages", imagePaths.size)
                put("failedCount", failedPaths.size)
                put("failedPaths", JSONArray(failedPaths))
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "图片转 PDF 失败", e)
            return createErrorResponse("创建 PDF 失败: ${e.message}")
        }
    }

    // ========== PDF 合并 ==========

    /**
     * 合并多个 PDF 文件
     * @param pdfPaths 待合并的 PDF 路径列表（按顺序）
     * @param outputPath 输出 PDF 路径
     * @return JSON 字符串
     */
    @JvmStatic
    fun mergePdfs(pdfPaths: List<String>, outputPath: String): String {
        try {
            // The check counts paths, not readable files, so two paths where one is missing still
            // produce a merged file from the other.
            if (pdfPaths.size < 2) {
                return createErrorResponse("至少需要两个 PDF 文件")
            }
            
            val mergedDoc = PDDocument()
            var totalPages = 0
            val sourceFiles = JSONArray()
            
            // Every source gets an entry in sourceFiles in input order. Missing or unreadable
            // files get success false with a reason and are skipped without stopping the merge.
            pdfPaths.forEach { path ->
                val file = File(path)
                if (!file.exists()) {
                    sourceFiles.put(JSONObject().apply {
                        put("path", path)
                        put("success", false)
                        put("error", "文件不存在")
                    })
                    return@forEach
                }
                
                val doc = try {
                    PDDocument.load(file)
                } catch (e: Exception) {
                    sourceFiles.put(JSONObject().apply {
                        put("path", path)
                        put("success", false)
                        put("error", e.message)
                    })
                    return@forEach
                }
                
                try {
                    val pageCount = doc.numberOfPages
                    for (i in 0 until pageCount) {
                        val page = doc.getPage(i)
                        // Pages are added as the loaded page objects, so the merged document
                        // refers to content held by the source documents. Those sources are not
                        // closed before mergedDoc is saved below.
                        mergedDoc.addPage(page)
                        totalPages++
                    }
                    sourceFiles.put(JSONObject().apply {
                        put("path", path)
                        put("success", true)
                        put("pageCount", pageCount)
                        // startPage and endPage are one-based positions in the merged file.
                        // Example: sources of 3 and 5 pages give ranges 1–3 and 4–8.
                        put("startPage", totalPages - pageCount + 1)
                        put("endPage", totalPages)
                    })
                } catch (e: Exception) {
                    sourceFiles.put(JSONObject().apply {
                        put("path", path)
                        put("success", false)
                        put("error", e.message)
                    })
                }
            }
            
            // Fails only when no page at all was merged, and the per-file list is not returned in
            // that case.
            if (totalPages == 0) {
                mergedDoc.close()
                return createErrorResponse("没有成功合并任何页面")
            }
            
            // 保存合并后的 PDF
            val outputFile = File(outputPath)
            outputFile.parentFile?.mkdirs()
            mergedDoc.save(outputFile)
            mergedDoc.close()
            
            return JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("totalPages", totalPages)
                put("sourceFiles", sourceFiles)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "合并 PDF 失败", e)
            return createErrorResponse("合并 PDF 失败: ${e.message}")
        }
    }

    // ========== PDF 拆分 ==========

    /**
     * 拆分 PDF 文件
     * @param pdfPath 源 PDF 路径
     * @param ranges 页码范围列表，每个范围是 [startPage, endPage]（从1开始，闭区间）
     * @param outputDir 输出目录
     * @return JSON 字符串，包含生成的文件路径列表
     */
    @JvmStatic
    fun splitPdf(pdfPath: String, ranges: List<List<Int>>, outputDir: String): String {
        try {
            val sourceFile = File(pdfPath)
            if (!sourceFile.exists()) {
                return createErrorResponse("PDF 文件不存在")
            }
            
            val sourceDoc = PDDocument.load(sourceFile)
            val totalPages = sourceDoc.numberOfPages
            
            val outputDirFile = File(outputDir)
            outputDirFile.mkdirs()
            
            val baseName = sourceFile.nameWithoutExtension
            val outputFiles = JSONArray()
            
            // Ranges with fewer than two numbers are skipped, and any numbers after the first two
            // are ignored.
            ranges.forEach { range ->
                if (range.size < 2) return@forEach
                
                // Each range is clamped to the document: a start below 1 becomes 1 and an end
                // above the page count becomes the count. Example: on a 10-page file, [0, 4]
                // becomes pages 1–4, [8, 15] becomes 8–10, and [12, 20] is skipped because its
                // start passes the end.
                val startPage = range[0].coerceAtLeast(1)
                val endPage = range[1].coerceAtMost(totalPages)
                
                if (startPage > endPage || startPage > totalPages) {
                    return@forEach
                }

                // As in mergePdfs, pages are added straight from sourceDoc, which is closed only
                // after every range has been saved.
                val newDoc = PDDocument()

                for (i in startPage..endPage) {
                    // PDFBox 页码从0开始，所以减1
                    val page = sourceDoc.getPage(i - 1)
                    newDoc.addPage(page)
                }

                if (newDoc.numberOfPages > 0) {
                    // Names are the base name plus the clamped range, so two ranges that clamp to
                    // the same pages write one file twice and appear twice in outputFiles.
                    val outputFileName = "${baseName}_${startPage}-${endPage}.pdf"
                    val outputFile = File(outputDirFile, outputFileName)
                    newDoc.save(outputFile)
                    newDoc.close()

                    outputFiles.put(JSONObject().apply {
                        put("path", outputFile.absolutePath)
                        put("startPage", startPage)
                        put("endPage", endPage)
                        // Counted from the clamped bounds, so [8, 15] on a 10-page file reports 3.
                        put("pageCount", endPage - startPage + 1)
                    })
                } else {
                    newDoc.close()
                }
            }
            
            sourceDoc.close()

            // When every range was skipped, no file was written and the call reports an error.
            if (outputFiles.length() == 0) {
                return createErrorResponse("没有成功拆分任何页面")
            }

            return JSONObject().apply {
                put("success", true)
                put("outputDir", outputDir)
                put("totalSourcePages", totalPages)
                put("outputFiles", outputFiles)
                put("fileCount", outputFiles.length())
            }.toString()

        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "拆分 PDF 失败", e)
            return createErrorResponse("拆分 PDF 失败: ${e.message}")
        }
    }

    /**
     * 拆分 PDF - 提取指定页码到新文件
     * @param pdfPath 源 PDF 路径
     * @param pageIndexes 要提取的页码索引列表（从0开始）
     * @param outputPath 输出 PDF 路径
     * @return JSON 字符串
     */
    @JvmStatic
    fun extractPages(pdfPath: String, pageIndexes: List<Int>, outputPath: String): String {
        try {
            val sourceFile = File(pdfPath)
            if (!sourceFile.exists()) {
                return createErrorResponse("PDF 文件不存在")
            }

            val sourceDoc = PDDocument.load(sourceFile)
            val totalPages = sourceDoc.numberOfPages
            val newDoc = PDDocument()
            val successPages = mutableListOf<Int>()

            // Indexes are zero-based and kept in the given order; out-of-range ones are dropped
            // without error.
            pageIndexes.forEach { index ->
                if (index >= 0 && index < totalPages) {
                    val page = sourceDoc.getPage(index)
                    newDoc.addPage(page)
                    successPages.add(index)
                }
            }

            // Both documents are closed on this path too, before the error is returned.
            if (newDoc.numberOfPages == 0) {
                newDoc.close()
                sourceDoc.close()
                return createErrorResponse("没有成功提取任何页面")
            }

            // 保存新 PDF
            val outputFile = File(outputPath)
            outputFile.parentFile?.mkdirs()
            // newDoc is saved before sourceDoc is closed, because its pages come from sourceDoc.
            newDoc.save(outputFile)
            newDoc.close()
            sourceDoc.close()
            
            return JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("extractedPages", JSONArray(successPages))
                put("pageCount", successPages.size)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "提取页面失败", e)
            return createErrorResponse("提取页面失败: ${e.message}")
        }
    }
    
    // ========== 批注功能 ==========
    
    /**
     * 添加高亮批注
     * @param docId 文档ID
     * @param pageIndex 页面索引（从0开始）
     * @param rectJson 矩形区域JSON {"x": 100, "y": 200, "width": 150, "height": 30, "coordinateSpace": "pdf|image", "scale": 2.0}
     * @param color 颜色（十六进制如 "#FFFF00"）
     * @return JSON 字符串
     */
    @JvmStatic
    fun addHighlight(docId: String, pageIndex: Int, rectJson: String, color: String): String {
        // The three markup entry points share addAnnotation and differ only in the subtype string
        // they pass.
        return addAnnotation(docId, pageIndex, rectJson, color, "highlight")
    }
    
    /**
     * 添加下划线批注
     */
    @JvmStatic
    fun addUnderline(docId: String, pageIndex: Int, rectJson: String, color: String): String {
        return addAnnotation(docId, pageIndex, rectJson, color, "underline")
    }
    
    /**
     * 添加删除线批注
     */
    @JvmStatic
    fun addStrikeOut(docId: String, pageIndex: Int, rectJson: String, color: String): String {
        return addAnnotation(docId, pageIndex, rectJson, color, "strikeOut")
    }
    
    /**
     * 添加矩形框批注
     * @param lineWidth 线条宽度（默认 2 磅）
     */
    @JvmStatic
    fun addRectangle(docId: String, pageIndex: Int, rectJson: String, color: String, lineWidth: Float = 2f): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")
            
            // Refreshes the idle timer by replacing the entry directly on the concurrent map.
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }
            
            val page = pdDocument.getPage(pageIndex)
            val pageHeight = page.mediaBox.height
            
            // 解析矩形区域
            val rect = parseRect(rectJson, pageHeight) ?: return createErrorResponse("矩形参数格式错误")
            
            // 创建矩形批注
            val square = PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE)
            // parseRect has already turned the input into PDF points with a bottom-left origin,
            // and a malformed input ended the call before anything touched the page.
            square.rectangle = rect
            square.color = parseColor(color)
            
            // 设置边框样式
            val borderStyle = PDBorderStyleDictionary()
            // Line width is in points.
            borderStyle.width = lineWidth
            square.borderStyle = borderStyle
            
            // IDs combine the kind, the page and the current millisecond. They are stored as the
            // annotation's name, which getAnnotations reports and removeAnnotation matches.
            val annotationId = "rect_${pageIndex}_${System.currentTimeMillis()}"
            square.annotationName = annotationId
            
            // Added only to the in-memory document; saveWithAnnotations writes it to disk.
            page.annotations.add(square)
            
            return JSONObject().apply {
                put("success", true)
                put("annotationId", annotationId)
                put("type", "rectangle")
                put("pageIndex", pageIndex)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "添加矩形注释失败", e)
            return createErrorResponse("添加矩形注释失败: ${e.message}")
        }
    }
    
    /**
     * 添加文字批注（Text 注释）
     * @param text 注释文字
     * @param fontSize 字体大小（默认 12）
     * @param color 文字颜色
     */
    @JvmStatic
    fun addFreeText(docId: String, pageIndex: Int, rectJson: String, text: String, fontSize: Float = 12f, color: String = "#000000"): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }
            
            val page = pdDocument.getPage(pageIndex)
            val pageHeight = page.mediaBox.height
            
            val rect = parseRect(rectJson, pageHeight) ?: return createErrorResponse("矩形参数格式错误")
            
            // 创建文字批注（使用 Text 注释代替 FreeText）
            val freeText = PDAnnotationText()
            freeText.rectangle = rect
            // The text is stored as the annotation's contents, which getAnnotations returns under
            // the contents key.
            freeText.contents = text
            freeText.color = parseColor(color)
            
            // 注意：字体大小需要通过 appearance stream 设置，这里未使用
            
            val annotationId = "text_${pageIndex}_${System.currentTimeMillis()}"
            freeText.annotationName = annotationId
            
            page.annotations.add(freeText)
            
            return JSONObject().apply {
                put("success", true)
                put("annotationId", annotationId)
                // Reported here as freeText, while getAnnotations classifies the same
                // PDAnnotationText as note.
                put("type", "freeText")
                put("pageIndex", pageIndex)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "添加文字批注失败", e)
            return createErrorResponse("添加文字批注失败: ${e.message}")
        }
    }
    
    /**
     * 获取页面上的所有批注
     * @param docId 文档ID
     * @param pageIndex 页面索引
     * @return JSON 字符串，包含批注列表
     */
    @JvmStatic
    fun getAnnotations(docId: String, pageIndex: Int): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }
            
            val page = pdDocument.getPage(pageIndex)
            val pageHeight = page.mediaBox.height
            // Each annotation gets two sets of bounds. bounds flips Y to a top-left origin in
            // points; pdfBounds keeps PDF's bottom-left origin. Neither is scaled to image pixels,
            // unlike parseRect's default input. Example: on an 842-point-high page, a rectangle
            // from y 700 to y 730 gives bounds.y 112 and pdfBounds.y 700.
            val annotations = JSONArray()
            
            page.annotations.forEach { annotation ->
                val rect = annotation.rectangle

                // PDFBox 坐标是从左下角开始，转换为 Android 坐标系（Y轴向下，原点在左上角）
                val androidY = pageHeight - rect.upperRightY

                val annoJson = JSONObject().apply {
                    // 优先使用保存的原始 ID，如果没有则生成新的
                    val originalId = annotation.annotationName
                    // Annotations without a name get a fresh random UUID on every call. Such an ID
                    // changes between calls and does not match anything in removeAnnotation, which
                    // compares names.
                    if (originalId != null) {
                        put("id", originalId)
                    } else {
                        put("id", java.util.UUID.randomUUID().toString())
                    }
                    put("type", getAnnotationType(annotation))
                    put("bounds", JSONObject().apply {
                        put("x", rect.lowerLeftX)
                        put("y", androidY)
                        put("width", rect.width)
                        put("height", rect.height)
                    })
                    // PDF原始坐标（不进行Y轴转换）
                    put("pdfBounds", JSONObject().apply {
                        put("x", rect.lowerLeftX)
                        put("y", rect.lowerLeftY)
                        put("width", rect.width)
                        put("height", rect.height)
                    })
                    // Colors go through colorToHex, so an annotation without a color is reported
                    // as black.
                    put("color", colorToHex(annotation.color))
                    val contents = annotation.contents
                    // contents is left out when it is null or empty.
                    if (!contents.isNullOrEmpty()) {
                        put("contents", contents)
                    }
                }
                annotations.put(annoJson)
            }
            
            return JSONObject().apply {
                put("success", true)
                put("pageIndex", pageIndex)
                put("count", annotations.length())
                put("annotations", annotations)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "获取注释失败", e)
            return createErrorResponse("获取注释失败: ${e.message}")
        }
    }

    /**
     * 删除指定批注
     * @param docId 文档ID
     * @param pageIndex 页面索引
     * @param annotationId 批注ID（批注名称）
     * @return JSON 字符串
     */
    @JvmStatic
    fun removeAnnotation(docId: String, pageIndex: Int, annotationId: String): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")

            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())

            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }

            val page = pdDocument.getPage(pageIndex)
            val iterator = page.annotations.iterator()
            var found = false

            // Only the first annotation whose name equals the ID is removed. Removal goes through
            // the list, not the iterator, and the loop stops right after it, so the iterator is
            // never advanced over the changed list.
            while (iterator.hasNext()) {
                val annotation = iterator.next()
                if (annotation.annotationName == annotationId) {
                    page.annotations.remove(annotation)
                    found = true
                    break
                }
            }

            // A missing ID is reported as an error result rather than as success with removed
            // false.
            return if (found) {
                JSONObject().apply {
                    put("success", true)
                    put("annotationId", annotationId)
                    put("removed", true)
                }.toString()
            } else {
                createErrorResponse("未找到注释: $annotationId")
            }

        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "删除注释失败", e)
            return createErrorResponse("删除注释失败: ${e.message}")
        }
    }

    /**
     * 清除页面所有批注
     */
    @JvmStatic
    fun clearAnnotations(docId: String, pageIndex: Int): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")

            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())

            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }

            val page = pdDocument.getPage(pageIndex)
            // The count is taken before clearing so the result can report how many were removed.
            val count = page.annotations.size
            page.annotations.clear()

            return JSONObject().apply {
                put("success", true)
                put("pageIndex", pageIndex)
                put("removedCount", count)
            }.toString()

        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "清除注释失败", e)
            return createErrorResponse("清除注释失败: ${e.message}")
        }
    }

    /**
     * 保存带有批注的 PDF
     * @param docId 文档ID
     * @param outputPath 输出路径
     * @return JSON 字符串
     */
    @JvmStatic
    fun saveWithAnnotations(docId: String, outputPath: String): String {
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            // 统计批注数量
            var annotationCount = 0
            // Counts the annotations on every page at save time, including those already in the
            // file, not only ones added through this object.
            for (i in 0 until pdDocument.numberOfPages) {
                annotationCount += pdDocument.getPage(i).annotations.size
            }
            
            // 保存 PDF
            val outputFile = File(outputPath)
            outputFile.parentFile?.mkdirs()
            // Saves the cached PDDocument, so rotations and watermarks applied to it are written
            // too. The document stays open and cached afterwards, so later edits can be made and
            // saved again.
            pdDocument.save(outputFile)
            
            return JSONObject().apply {
                put("success", true)
                put("outputPath", outputPath)
                put("pageCount", pdDocument.numberOfPages)
                put("totalAnnotations", annotationCount)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "保存 PDF 失败", e)
            return createErrorResponse("保存 PDF 失败: ${e.message}")
        }
    }
    
    // ========== 辅助方法 ==========
    
    private fun addAnnotation(
        docId: String, 
        pageIndex: Int, 
        rectJson: String, 
        color: String, 
        type: String
    ): String {
        // Validates the document and the page, converts the rectangle, builds a markup annotation
        // of the requested subtype and appends it to the page in memory. An unknown type string
        // returns an error before the page is changed.
        try {
            val pair = documentCache[docId] ?: return createErrorResponse("文档未打开: $docId")
            val pdDocument = pair.pdDocument ?: return createErrorResponse("文档未启用文本提取模式")
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return createErrorResponse("页面索引超出范围")
            }
            
            val page = pdDocument.getPage(pageIndex)
            val pageHeight = page.mediaBox.height
            
            // parseRect returns null for malformed JSON, which ends the call with an error before
            // anything is added.
            val rect = parseRect(rectJson, pageHeight) ?: return createErrorResponse("矩形参数格式错误")
            
            // 创建批注 - 使用 PDAnnotationTextMarkup 类（用于高亮、下划线、删除线）
            val annotation = when (type) {
                "highlight" -> PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT)
                "underline" -> PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_UNDERLINE)
                "strikeOut" -> PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_STRIKEOUT)
                else -> return createErrorResponse("不支持的注释类型: $type")
            }
            
            annotation.rectangle = rect
            annotation.color = parseColor(color)
            
            // 设置 quadPoints（文字标记注释需要）
            // quadPoints 格式: [x1,y1, x2,y2, x3,y3, x4,y4] 对应矩形的四个角
            val quadPoints = floatArrayOf(
                rect.lowerLeftX, rect.upperRightY,  // 左上
                rect.upperRightX, rect.upperRightY, // 右上
                rect.lowerLeftX, rect.lowerLeftY,   // 左下
                rect.upperRightX, rect.lowerLeftY   // 右下
            )
            // Example: a rectangle from (100, 612) to (250, 642) yields 100,642, 250,642, 100,612,
            // 250,612, so the quad covers the whole rectangle.
            annotation.quadPoints = quadPoints
            
            // The type string is the ID prefix, so IDs from the three markup kinds can be told
            // apart.
            val annotationId = "${type}_${pageIndex}_${System.currentTimeMillis()}"
            annotation.annotationName = annotationId
            
            page.annotations.add(annotation)
            
            return JSONObject().apply {
                put("success", true)
                put("annotationId", annotationId)
                put("type", type)
                put("pageIndex", pageIndex)
            }.toString()
            
        } catch (e: Exception) {
            Log.e("PdfDocumentManager", "添加注释失败", e)
            return createErrorResponse("添加注释失败: ${e.message}")
        }
    }
    
    /**
     * Reads x, y, width and height as required numbers; a missing or non-numeric field, or invalid
     * JSON, makes the call return null. Image space, the default, divides by scale and flips Y
     * from a top-left origin, while pdf space is taken as given. Example: x 200, y 100, width 300,
     * height 60 at scale 2 on an 842-point page gives x 100, width 150, height 30 and lower y 842
     * - 50 - 30 = 762.
     */
    private fun parseRect(rectJson: String, pageHeight: Float): PDRectangle? {
        return try {
            val json = JSONObject(rectJson)
            val x = json.getDouble("x").toFloat()
            val y = json.getDouble("y").toFloat()
            val width = json.getDouble("width").toFloat()
            val height = json.getDouble("height").toFloat()

            // 检查坐标空间：默认为图片像素坐标（用缩放倍数转换）
            // 如果传入的是 PDF 坐标（pdf），直接使用，不反转 Y 轴
            val coordinateSpace = json.optString("coordinateSpace", "image")
            // Scale defaults to 2.0, matching convertPage's default render. A scale of 0 makes the
            // float divisions below give infinity or NaN instead of throwing.
            val scale = json.optDouble("scale", 2.0).toFloat()

            if (coordinateSpace == "pdf") {
                // 已经是 PDF 坐标，直接使用
                PDRectangle(x, y, width, height)
            } else {
                // 图片像素坐标，先缩放回 PDF 单位，再转换 Y 轴
                val pdfX = x / scale
                val pdfY = y / scale
                val pdfW = width / scale
                val pdfH = height / scale

                // 图片坐标 (Y轴向下，原点在左上角) -> PDF坐标 (Y轴向上，原点在左下角)
                val pdfYConverted = pageHeight - pdfY - pdfH
                PDRectangle(pdfX, pdfYConverted, pdfW, pdfH)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Accepts six hex digits with or without a leading # and surrounding spaces. Any other length,
     * or a non-hex digit, falls back to yellow (1, 1, 0). Example: #FF8000 gives (1.0, about
     * 0.502, 0.0).
     */
    private fun parseColor(colorStr: String): PDColor {
        return try {
            // 解析 #RRGGBB 或 RRGGBB 格式
            val hex = colorStr.trim().let {
                if (it.startsWith("#")) it.substring(1) else it
            }
            if (hex.length == 6) {
                val r = hex.substring(0, 2).toInt(16) / 255f
                val g = hex.substring(2, 4).toInt(16) / 255f
                val b = hex.substring(4, 6).toInt(16) / 255f
                PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE)
            } else {
                // 默认黄色
                PDColor(floatArrayOf(1f, 1f, 0f), PDDeviceRGB.INSTANCE)
            }
        } catch (e: Exception) {
            PDColor(floatArrayOf(1f, 1f, 0f), PDDeviceRGB.INSTANCE)
        }
    }

    /**
     * Treats the first three components as RGB in the 0–1 range and truncates each after scaling,
     * so 0.9 becomes 229 (E5). A color with fewer than three components, such as a single gray
     * value, is reported as black.
     */
    private fun colorToHex(color: PDColor?): String {
        if (color == null) return "#000000"
        return try {
            val components = color.components
            if (components.size >= 3) {
                val r = (components[0] * 255).toInt()
                val g = (components[1] * 255).toInt()
                val b = (components[2] * 255).toInt()
                String.format("#%02X%02X%02X", r, g, b)
            } else {
                "#000000"
            }
        } catch (e: Exception) {
            "#000000"
        }
    }

    /**
     * Maps PDFBox classes and subtypes to the type strings used in results. The markup names match
     * those addAnnotation accepts, and unknown subtypes fall back to a family name.
     */
    private fun getAnnotationType(annotation: PDAnnotation): String {
        return when (annotation) {
            is PDAnnotationTextMarkup -> {
                when (annotation.subtype) {
                    PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT -> "highlight"
                    PDAnnotationTextMarkup.SUB_TYPE_UNDERLINE -> "underline"
                    PDAnnotationTextMarkup.SUB_TYPE_STRIKEOUT -> "strikeOut"
                    else -> "textMarkup"
                }
            }
            is PDAnnotationSquareCircle -> {
                when (annotation.subtype) {
                    PDAnnotationSquareCircle.SUB_TYPE_SQUARE -> "rectangle"
                    PDAnnotationSquareCircle.SUB_TYPE_CIRCLE -> "circle"
                    else -> "shape"
                }
            }
            is PDAnnotationText -> "note"
            else -> "unknown"
        }
    }
    
    // ========== PDF 元信息管理 ==========
    
    /**
     * 获取 PDF 元信息
     */
    @JvmStatic
    fun getPdfInfo(docId: String): String {
        return try {
            val pair = documentCache[docId] ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未打开: $docId")
            }.toString()
            
            val pdDocument = pair.pdDocument ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未启用文本提取模式")
            }.toString()
            
            // 更新最后访问时间
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            // Missing fields become empty strings in the result.
            val documentInfo = pdDocument.documentInformation
            
            // 格式化日期
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            // Dates are formatted in the device's default locale and time zone, and an absent date
            // becomes an empty string.
            val creationDate = documentInfo.creationDate?.time?.let { dateFormat.format(it) } ?: ""
            val modificationDate = documentInfo.modificationDate?.time?.let { dateFormat.format(it) } ?: ""
            
            JSONObject().apply {
                put("success", true)
                put("title", documentInfo.title ?: "")
                put("author", documentInfo.author ?: "")
                put("subject", documentInfo.subject ?: "")
                put("creator", documentInfo.creator ?: "")
                put("producer", documentInfo.producer ?: "")
                put("keywords", documentInfo.keywords ?: "")
                put("creationDate", creationDate)
                put("modificationDate", modificationDate)
                put("pageCount", pdDocument.numberOfPages)
                // Read from the PDDocument now rather than remembered from the time the document
                // was opened.
                put("isEncrypted", pdDocument.isEncrypted)
            }.toString()
            
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", "获取元信息失败: ${e.message}")
            }.toString()
        }
    }
    
    // ========== PDF 页面旋转 ==========
    
    /**
     * 旋转 PDF 页面
     * @param pageIndex 页面索引（从0开始）
     * @param degrees 旋转角度（结果规范化为 90 的倍数）
     */
    @JvmStatic
    fun rotatePage(docId: String, pageIndex: Int, degrees: Int): String {
        return try {
            val pair = documentCache[docId] ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未打开: $docId")
            }.toString()
            
            val pdDocument = pair.pdDocument ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未启用文本提取模式")
            }.toString()
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            if (pageIndex < 0 || pageIndex >= pdDocument.numberOfPages) {
                return JSONObject().apply {
                    put("success", false)
                    put("error", "页面索引超出范围: $pageIndex")
                }.toString()
            }
            
            val page = pdDocument.getPage(pageIndex)
            val currentRotation = page.rotation
            // Example: current 270 plus 180 gives 450 % 360 = 90. Current 0 plus -90 gives -90,
            // and (-90 + 360) % 360 = 270. Values that are not multiples of 90 are floored to one:
            // 0 + 45 gives 0 and 0 + 100 gives 90.
            val newRotation = (currentRotation + degrees) % 360
            
            // 规范化为 90 的倍数
            val normalizedRotation = ((newRotation + 360) % 360 / 90) * 90
            // Set only on the in-memory page, so the platform renderer keeps drawing the file as
            // it was opened until a saved copy is reopened.
            page.rotation = normalizedRotation
            
            JSONObject().apply {
                put("success", true)
                put("pageIndex", pageIndex)
                put("rotation", normalizedRotation)
            }.toString()
            
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", "旋转页面失败: ${e.message}")
            }.toString()
        }
    }
    
    /**
     * 旋转所有页面
     */
    @JvmStatic
    fun rotateAllPages(docId: String, degrees: Int): String {
        return try {
            val pair = documentCache[docId] ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未打开: $docId")
            }.toString()
            
            val pdDocument = pair.pdDocument ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未启用文本提取模式")
            }.toString()
            
            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())
            
            val pageCount = pdDocument.numberOfPages
            var successCount = 0
            
            // Same arithmetic as rotatePage, page by page. Each page starts from its own current
            // rotation, so pages with different rotations stay different.
            for (i in 0 until pageCount) {
                val page = pdDocument.getPage(i)
                val currentRotation = page.rotation
                val newRotation = (currentRotation + degrees) % 360
                val normalizedRotation = ((newRotation + 360) % 360 / 90) * 90
                page.rotation = normalizedRotation
                successCount++
            }
            
            JSONObject().apply {
                put("success", true)
                put("rotatedCount", successCount)
                put("totalPages", pageCount)
                // Echoes the requested degrees, not the normalized rotation that was stored.
                put("degrees", degrees)
            }.toString()
            
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", "旋转页面失败: ${e.message}")
            }.toString()
        }
    }
    
    // ========== PDF 水印 ==========
    
    /**
     * 为 PDF 添加文字水印（每页中心）
     * @param text 水印文字
     * @param optionsJson 水印选项
     *   - fontSize: 字体大小（默认 48）
     *   - color: 颜色（默认 #CCCCCC）
     *   - opacity: 透明度 0.0-1.0（默认 0.3）
     *   - rotation: 旋转角度（默认 -45）
     */
    @JvmStatic
    fun addTextWatermark(docId: String, text: String, optionsJson: String): String {
        return try {
            val pair = documentCache[docId] ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未打开: $docId")
            }.toString()
            
            val pdDocument = pair.pdDocument ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未启用文本提取模式")
            }.toString()

            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())

            // 解析选项
            val options = try {
                // Options that cannot be parsed fall back to an empty object, so every setting
                // takes its default.
                JSONObject(optionsJson)
            } catch (e: Exception) {
                JSONObject()
            }

            val fontSize = options.optDouble("fontSize", 48.0).toFloat()
            val colorHex = options.optString("color", "#CCCCCC")
            val opacity = options.optDouble("opacity", 0.3).toFloat()
            val rotation = options.optDouble("rotation", -45.0).toFloat()

            // 解析颜色
            val color = try {
                // Unlike parseColor, a short or non-hex string falls back to light gray (0.8)
                // instead of yellow, and any characters after the first six are ignored.
                val hex = colorHex.removePrefix("#")
                val r = hex.substring(0, 2).toInt(16) / 255f
                val g = hex.substring(2, 4).toInt(16) / 255f
                val b = hex.substring(4, 6).toInt(16) / 255f
                PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE)
            } catch (e: Exception) {
                PDColor(floatArrayOf(0.8f, 0.8f, 0.8f), PDDeviceRGB.INSTANCE)
            }

            val pageCount = pdDocument.numberOfPages
            var successCount = 0

            // 遍历每一页添加水印
            for (i in 0 until pageCount) {
                val page = pdDocument.getPage(i)
                // The watermark is appended after the page's existing content, so it is drawn on
                // top. The two true arguments compress the new stream and reset the graphics state
                // first, so transforms left by the page's own content do not move the watermark.
                val mediaBox = page.mediaBox

                // 创建内容流来绘制水印
                com.tom_roush.pdfbox.pdmodel.PDPageContentStream(
                    pdDocument,
                    page,
                    com.tom_roush.pdfbox.pdmodel.PDPageContentStream.AppendMode.APPEND,
                    true,
                    true
                ).use { contentStream ->
                    contentStream.saveGraphicsState()

                    // 设置透明度
                    val graphicsState = com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState()
                    // The extended graphics state applies the same alpha to fills, which draw the
                    // text, and to strokes.
                    graphicsState.nonStrokingAlphaConstant = opacity
                    graphicsState.strokingAlphaConstant = opacity
                    contentStream.setGraphicsStateParameters(graphicsState)

                    // 计算中心位置
                    val centerX = mediaBox.width / 2
                    // Half the media box size is the rotation pivot; example: a 595 x 842 box
                    // gives (297.5, 421).
                    val centerY = mediaBox.height / 2

                    // 设置字体和颜色
                    val font = PDType1Font.HELVETICA_BOLD
                    // The text must be encodable by this standard font. If showText throws, the
                    // outer catch turns it into an error, and pages already processed stay changed
                    // in memory.
                    contentStream.setFont(font, fontSize)
                    contentStream.setNonStrokingColor(color)

                    // 应用旋转矩阵
                    contentStream.transform(
                        com.tom_roush.pdfbox.util.Matrix.getRotateInstance(
                            Math.toRadians(rotation.toDouble()),
                            centerX,
                            centerY
                        )
                    )

                    // 计算文字宽度以居中
                    val textWidth = font.getStringWidth(text) / 1000 * fontSize

                    // 绘制文字
                    contentStream.beginText()
                    // getStringWidth is in 1/1000 text-space units, so dividing by 1000 and
                    // multiplying by the font size gives points. Shifting left by half centres the
                    // text horizontally on the pivot, with its baseline through the centre.
                    // Example: a string 2500 units wide at size 48 is 120 points, so it starts 60
                    // points left of centre.
                    contentStream.newLineAtOffset(-textWidth / 2, 0f)
                    contentStream.showText(text)
                    contentStream.endText()

                    // Restores the state saved above, and use then closes the stream before the
                    // next page.
                    contentStream.restoreGraphicsState()
                }

                successCount++
            }

            JSONObject().apply {
                put("success", true)
                put("processedPages", successCount)
                put("totalPages", pageCount)
                put("watermarkText", text)
            }.toString()

        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", "添加水印失败: ${e.message}")
            }.toString()
        }
    }
    
    /**
     * 移除 PDF 水印（删除名称以 watermark_ 开头的注释）
     * 注意：直接绘制到内容流中的水印无法移除
     */
    @JvmStatic
    fun removeWatermarks(docId: String): String {
        return try {
            val pair = documentCache[docId] ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未打开: $docId")
            }.toString()
            
            val pdDocument = pair.pdDocument ?: return JSONObject().apply {
                put("success", false)
                put("error", "文档未启用文本提取模式")
            }.toString()

            documentCache[docId] = pair.copy(lastAccessTime = System.currentTimeMillis())

            val pageCount = pdDocument.numberOfPages
            var removedCount = 0

            // 遍历每页，删除水印注释
            for (i in 0 until pageCount) {
                val page = pdDocument.getPage(i)

                // 查找并移除带有水印标记的注释
                val annotations = page.annotations
                // Matching is a plain case-sensitive prefix test; unnamed annotations are treated
                // as empty names and never match.
                val toRemove = annotations.filter { annotation ->
                    // 名称以 watermark_ 开头的注释视为水印
                    val name = annotation.annotationName ?: ""
                    name.startsWith("watermark_")
                }

                // Matches were collected into a separate list first, so removing them does not
                // change the list being filtered.
                toRemove.forEach { annotation ->
                    page.annotations.remove(annotation)
                    removedCount++
                }
            }

            JSONObject().apply {
                put("success", true)
                put("removedCount", removedCount)
                put("totalPages", pageCount)
                put("note", "注意：直接绘制的水印无法通过此方法移除")
            }.toString()

        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", "移除水印失败: ${e.message}")
            }.toString()
        }
    }
}
