/*
 * Exposes PDFBox features to Android callers as static-callable functions, almost all of which
 * return a JSON string with a "success" flag instead of throwing. Two styles coexist: the
 * text-extraction functions load a PDDocument from a path, use it and close it within one call,
 * while the rest work on a docId obtained from openPdfDocument and kept by PdfDocumentManager
 * until closePdfDocument or closeAllPdfDocuments. Image conversion runs pdfToImage →
 * convertPagesOptimized → openPdfDocument, then convertSinglePage once per page on that single
 * docId. The object holds one shared extractor and a lazily created layout parser, and text
 * extraction needs initPDFBox to have run first.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android端 PDFBox 包装类（优化版）
 * 
 * 🎯 支持文档复用 + 文本提取 + 图片转换
 * ✅ 一次打开多次使用
 */
object PdfBoxWrapper {
    
    /**
     * Single instance held by the object, so every extractFromPage call from both text functions
     * goes through this same extractor.
     */
    private val extractor = PdfTextExtractor()
    /**
     * Built on the first parseLayout call with that call's Context; later calls reuse it even when
     * they pass a different Context.
     */
    private var layoutParser: PdfLayoutParser? = null  // 布局解析器（懒加载）
    
    /**
     * 初始化 PDFBox
     */
    @JvmStatic
    fun initPDFBox(context: Context) {
        // Must run before extractTextFromPage or extractTextFromPages, which return an error JSON
        // until isInitialized reports true; the docId-based functions do not check this flag.
        PdfTextExtractor.initPDFBox(context)
    }
    
    /**
     * 检查是否已初始化
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        // Reads the same flag the text-extraction functions test before touching any file.
        return PdfTextExtractor.isInitialized()
    }
    
    /**
     * 提取单页文本
     *
     * @param pdfPath PDF 文件路径
     * @param pageIndex 页面索引（0 基）
     * @return JSON 格式的文本块数组
     */
    @JvmStatic
    fun extractTextFromPage(pdfPath: String, pageIndex: Int): String {
        // Every failure, including exceptions from loading or extraction, ends as a JSON string,
        // so callers never receive an exception from this function.
        return try {
            // The initialization check comes before any file access, so an uninitialized call does
            // no I/O.
            if (!PdfTextExtractor.isInitialized()) {
                createErrorResponse("PDFBox 未初始化，请先调用 initPDFBox()")
            } else {
                // 使用 PDFBox 加载 PDF 文档
                val file = File(pdfPath)
                // Checked explicitly so a missing path gives a specific message instead of the
                // generic exception text that loading would produce.
                if (!file.exists()) {
                    createErrorResponse("PDF 文件不存在: $pdfPath")
                } else {
                    // No password is passed here, unlike openPdfDocument; any exception from load
                    // skips the inner finally and lands in the outer catch as "提取失败".
                    val document = PDDocument.load(file)

                    // Once load has succeeded, this try/finally closes the document on every path
                    // (range error, success or a throw from extraction) before the outer catch
                    // builds its error.
                    try {
                        // pageIndex is 0-based here, while the image and layout functions take
                        // 1-based page numbers; a 5-page file accepts 0..4, and 5 returns the
                        // range error with 总页数 5.
                        if (pageIndex < 0 || pageIndex >= document.numberOfPages) {
                            createErrorResponse("页面索引超出范围: $pageIndex (总页数: ${document.numberOfPages})")
                        } else {
                            // 调用 PdfTextExtractor 提取文本
                            val textBlocks = extractor.extractFromPage(document, pageIndex)

                            // 构建返回结果
                            JSONObject().apply {
                                put("success", true)
                                put("pageIndex", pageIndex)
                                // count always equals the number of entries written into
                                // textBlocks below.
                                put("count", textBlocks.size)
                                put("textBlocks", JSONArray().apply {
                                    for (block in textBlocks) {
                                        // Each block is written with the same ten keys used in
                                        // extractTextFromPages, so a change to one serializer
                                        // needs the same change in the other.
                                        put(JSONObject().apply {
                                            put("text", block.text)
                                            put("x", block.x)
                                            put("y", block.y)
                                            put("width", block.width)
                                            put("height", block.height)
                                            put("fontSize", block.fontSize)
                                            put("fontFamily", block.fontFamily)
                                            put("isBold", block.isBold)
                                            put("isItalic", block.isItalic)
                                            put("color", block.color)
                                        })
                                    }
                                })
                            }.toString()
                        }
                    } finally {
                        document.close()
                    }
                }
            }
        } catch (e: Exception) {
            // The message can be null, which yields the text "提取失败: null".
            e.printStackTrace()
            createErrorResponse("提取失败: ${e.message}")
        }
    }
    
    /**
     * 获取 PDF 总页数
     *
     * @param pdfPath PDF 文件路径
     * @return JSON 格式的结果
     */
    @JvmStatic
    fun getPageCount(pdfPath: String): String {
        // Goes through openPdfDocument rather than loading the file itself, and returns the
        // resulting docId; this function never calls closePdfDocument, so that docId stays with
        // the caller to close or reuse.
        return try {
            // 复用 openPdfDocument 获取页数，统一处理错误
            val result = openPdfDocument(pdfPath)
            // Re-parses the JSON that openPdfDocument produced; on failure only its error text is
            // carried forward, so the isEncrypted and needPassword flags do not reach this
            // function's caller.
            val jsonObj = JSONObject(result)
            if (jsonObj.getBoolean("success")) {
                JSONObject().apply {
                    put("success", true)
                    put("pageCount", jsonObj.getInt("pageCount"))
                    put("docId", jsonObj.getString("docId"))
                }.toString()
            } else {
                // The fallback text is used only if the failed result has no "error" key.
                createErrorResponse(jsonObj.optString("error", "打开文档失败"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("获取页数失败: ${e.message}")
        }
    }
    
    /**
     * 批量提取多页
     *
     * @param pdfPath PDF 文件路径
     * @param startPage 开始页面（包含）
     * @param endPage 结束页面（包含），-1 表示到最后
     * @return JSON 格式的批量结果
     */
    @JvmStatic
    fun extractTextFromPages(pdfPath: String, startPage: Int, endPage: Int): String {
        // Same error handling and document lifetime as extractTextFromPage, but over an inclusive
        // 0-based page range.
        return try {
            if (!PdfTextExtractor.isInitialized()) {
                createErrorResponse("PDFBox 未初始化，请先调用 initPDFBox()")
            } else {
                val file = File(pdfPath)
                if (!file.exists()) {
                    createErrorResponse("PDF 文件不存在: $pdfPath")
                } else {
                    val document = PDDocument.load(file)

                    try {
                        // Computed once and reused for clamping and for the reply.
                        val totalPages = document.numberOfPages
                        // Only the lower bound of start is clamped; a start past the last page is
                        // caught by the comparison below.
                        val actualStart = startPage.coerceAtLeast(0)
                        // Any negative endPage means "to the last page". With 10 pages, start -3
                        // and end 20 give 0..9, and end -1 gives 9; with 0 pages actualEnd is -1,
                        // so the check below fails.
                        val actualEnd = if (endPage < 0) totalPages - 1 else endPage.coerceAtMost(totalPages - 1)

                        // Also covers start beyond the document, e.g. start 12 on 10 pages with
                        // end -1 gives 12 > 9.
                        if (actualStart > actualEnd) {
                            createErrorResponse("起始页面不能大于结束页面")
                        } else {
                            val pagesArray = JSONArray()

                            // 批量提取
                            for (pageIndex in actualStart..actualEnd) {
                                // An exception on any page propagates to the outer catch, so the
                                // batch returns only an error and none of the pages already
                                // extracted.
                                val textBlocks = extractor.extractFromPage(document, pageIndex)
                                val pageObj = JSONObject().apply {
                                    put("pageIndex", pageIndex)
                                    put("textBlocks", JSONArray().apply {
                                        for (block in textBlocks) {
                                            put(JSONObject().apply {
                                                put("text", block.text)
                                                put("x", block.x)
                                                put("y", block.y)
                                                put("width", block.width)
                                                put("height", block.height)
                                                put("fontSize", block.fontSize)
                                                put("fontFamily", block.fontFamily)
                                                put("isBold", block.isBold)
                                                put("isItalic", block.isItalic)
                                                put("color", block.color)
                                            })
                                        }
                                    })
                                    put("count", textBlocks.size)
                                }
                                pagesArray.put(pageObj)
                            }

                            JSONObject().apply {
                                put("success", true)
                                put("totalPages", totalPages)
                                // startPage and endPage report the clamped range actually covered,
                                // not the requested values.
                                put("startPage", actualStart)
                                put("endPage", actualEnd)
                                put("pages", pagesArray)
                            }.toString()
                        }
                    } finally {
                        document.close()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("批量提取失败: ${e.message}")
        }
    }

    /**
     * 转换 PDF 为图片
     *
     * @param context Android Context
     * @param pdfPath PDF 文件路径
     * @param outputDir 输出目录
     * @param scale 渲染缩放比例（默认2.0，高清）
     * @param startPage 开始页码（从 1 开始，默认 1）
     * @param endPage 结束页码（包含，默认 0 表示到最后一页）
     * @return JSON 格式的结果
     *
     * 🎯 使用文档复用，一次打开多次使用
     */
    @JvmStatic
    fun pdfToImage(
        context: Context,
        pdfPath: String,
        outputDir: String = "",
        scale: Double = 2.0,
        startPage: Int = 1,
        endPage: Int = 0
    ): String {
        // 直接调用优化版 convertPagesOptimized
        return convertPagesOptimized(context, pdfPath, outputDir, scale, startPage, endPage)
    }

    /**
     * 转换 PDF 为图片（带进度回调）
     *
     * @param context Android Context
     * @param pdfPath PDF 文件路径
     * @param outputDir 输出目录
     * @param scale 渲染缩放比例
     * @param startPage 开始页码（从 1 开始）
     * @param endPage 结束页码（包含，0 表示到最后一页）
     * @param progressCallback 进度回调函数 (currentPage, totalPages, imagePath)
     * @return JSON 格式的结果
     */
    @JvmStatic
    fun pdfToImageWithProgress(
        context: Context,
        pdfPath: String,
        outputDir: String,
        scale: Double,
        startPage: Int,
        endPage: Int,
        progressCallback: (Int, Int, String) -> Unit
    ): String {
        // Declared outside the try so the finally can close whatever was opened, even when a later
        // step throws.
        var docId: String? = null
        return try {
            // 先打开文档
            val openResult = JSONObject(openPdfDocument(pdfPath))
            if (!openResult.getBoolean("success")) {
                // Returning from inside the try still runs the finally, but docId is null at this
                // point, so nothing is closed; the open result passes through unchanged, including
                // isEncrypted and needPassword when present.
                return openResult.toString()
            }

            docId = openResult.getString("docId")
            val totalPages = openResult.getInt("pageCount")

            // 1-based page numbers. With 8 pages, start 0 and end 0 give 1..8, and end 20 also
            // gives 1..8; start 10 gives an empty loop and success false.
            val actualStartPage = startPage.coerceAtLeast(1)
            val actualEndPage = if (endPage > 0) endPage.coerceAtMost(totalPages) else totalPages

            val results = JSONArray()

            for (pageNum in actualStartPage..actualEndPage) {
                // Converts the 1-based page number to the 0-based index that convertSinglePage
                // expects.
                val pageResult = convertSinglePage(docId, pageNum - 1, outputDir, scale)
                val pageJson = JSONObject(pageResult)
                // Pages that fail are dropped without a callback or any entry in results. The
                // callback receives the 1-based page number and the document total, so a range of
                // 3..5 in 10 pages reports 3/10, 4/10 and 5/10.
                if (pageJson.getBoolean("success")) {
                    results.put(pageJson)
                    progressCallback(pageNum, totalPages, pageJson.getString("imagePath"))
                }
            }

            JSONObject().apply {
                // true as soon as any single page converted, even if the others failed.
                put("success", results.length() > 0)
                put("totalPages", totalPages)
                put("pages", results)
            }.toString()

        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("PDF 转图片失败: ${e.message}")
        } finally {
            // Closes the document on every exit, unlike convertPagesOptimized, which hands the
            // docId back open.
            docId?.let { closePdfDocument(it) }
        }
    }

    /**
     * 解析 PDF 布局
     *
     * @param context Android Context
     * @param pdfPath PDF 文件路径
     * @param startPage 开始页码（从 1 开始）
     * @param endPage 结束页码（包含，0 表示到最后一页）
     * @param scale 布局坐标缩放比例（限制在 0.1 ~ 10.0）
     * @return JSON 格式的布局数据
     */
    @JvmStatic
    fun parseLayout(
        context: Context,
        pdfPath: String,
        startPage: Int = 1,
        endPage: Int = 0,
        scale: Double = 1.0
    ): String {
        return try {
            // 初始化布局解析器
            if (layoutParser == null) {
                // Lazy creation ties the parser to the first Context seen.
                layoutParser = PdfLayoutParser(context)
            }

            // 构建解析选项
            val options = PdfLayoutParser.ParseOptions(
                pdfPath = pdfPath,
                startPage = startPage,
                endPage = endPage,
                scale = scale.coerceIn(0.1, 10.0)
            )

            // 执行布局解析
            val result = layoutParser!!.parseLayout(options)

            // 转换为 JSON
            layoutParser!!.resultToJson(result)

        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("PDF 布局解析失败: ${e.message}")
        }
    }

    /**
     * 从 JSON 参数转换 PDF 为图片
     *
     * @param context Android Context
     * @param optionsJson JSON 格式的配置参数
     * @return JSON 格式的结果
     *
     * 📝 配置参数示例：
     * {
     *   "file": "/path/to/input.pdf",
     *   "output": "/path/to/output/",
     *   "scale": 2.0,
     *   "startPage": 1,
     *   "endPage": 0
     * }
     */
    @JvmStatic
    fun pdfToImageFromJson(
        context: Context,
        optionsJson: String
    ): String {
        return try {
            val json = JSONObject(optionsJson)
            val file = json.optString("file", "")
            val output = json.optString("output", "")
            // Missing or non-numeric keys fall back to the defaults, so an exception here only
            // comes from optionsJson not being a valid JSON object.
            val scale = json.optDouble("scale", 2.0)
            val startPage = json.optInt("startPage", 1)
            val endPage = json.optInt("endPage", 0)

            // An empty path is rejected before any conversion; an absent "file" key also ends here
            // through the "" default.
            if (file.isEmpty()) {
                return createErrorResponse("PDF 文件路径不能为空")
            }

            // 调用主转换函数
            pdfToImage(context, file, output, scale, startPage, endPage)

        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("参数解析失败: ${e.message}")
        }
    }

    /**
     * 从 JSON 参数解析 PDF 布局
     *
     * @param context Android Context
     * @param optionsJson JSON 格式的配置参数
     * @return JSON 格式的布局数据
     *
     * 📝 配置参数示例：
     * {
     *   "file": "/path/to/input.pdf",
     *   "startPage": 1,
     *   "endPage": 0,
     *   "scale": 1.0
     * }
     */
    @JvmStatic
    fun parseLayoutFromJson(
        context: Context,
        optionsJson: String
    ): String {
        return try {
            val json = JSONObject(optionsJson)
            val file = json.optString("file", "")
            val startPage = json.optInt("startPage", 1)
            val endPage = json.optInt("endPage", 0)
            // The defaults match parseLayout's own parameter defaults.
            val scale = json.optDouble("scale", 1.0)

            if (file.isEmpty()) {
                return createErrorResponse("PDF 文件路径不能为空")
            }

            // 调用主解析函数
            parseLayout(context, file, startPage, endPage, scale)

        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("参数解析失败: ${e.message}")
        }
    }
    
    // ==================== 文档管理 ====================
    
    /**
     * 打开 PDF 文档（支持密码）
     *
     * @param pdfPath PDF 文件路径
     * @param needTextExtraction 是否需要文字提取
     * @param password 密码（加密PDF需要提供）
     * @return JSON 格式的结果 {"success": true, "docId": "...", "pageCount": 10, "isEncrypted": false}
     */
    @JvmStatic
    fun openPdfDocument(
        pdfPath: String,
        needTextExtraction: Boolean = false,
        password: String = ""
    ): String {
        return try {
            // Every open goes through PdfDocumentManager, which issues the docId that all the
            // docId-based functions expect.
            val docId = PdfDocumentManager.openDocument(pdfPath, needTextExtraction, password)
            JSONObject().apply {
                put("success", true)
                put("docId", docId)
                put("pageCount", PdfDocumentManager.getPageCount(docId))
                // Reported false on every success, including when a password opened an encrypted
                // file; true appears only in the need-password error branch.
                put("isEncrypted", false)
            }.toString()
        } catch (e: Exception) {
            // 检查是否是加密相关错误
            val errorMsg = e.message ?: ""
            // Classifies by substring of the exception message, with the English words matched
            // case-insensitively. A message such as "Incorrect password" gives isEncrypted and
            // needPassword true; a null message becomes "", matches nothing and gives the generic
            // error without those keys.
            if (errorMsg.contains("加密") || errorMsg.contains("密码") || 
                errorMsg.contains("encrypt", ignoreCase = true) || 
                errorMsg.contains("password", ignoreCase = true)) {
                JSONObject().apply {
                    put("success", false)
                    put("error", errorMsg)
                    put("isEncrypted", true)
                    put("needPassword", true)
                }.toString()
            } else {
                createErrorResponse("打开文档失败: ${e.message}")
            }
        }
    }
    
    /**
     * 关闭 PDF 文档
     */
    @JvmStatic
    fun closePdfDocument(docId: String) {
        // Callers that kept a docId from getPageCount or convertPagesOptimized close it through
        // here.
        PdfDocumentManager.closeDocument(docId)
    }
    
    /**
     * 关闭所有 PDF 文档
     */
    @JvmStatic
    fun closeAllPdfDocuments() {
        PdfDocumentManager.closeAllDocuments()
    }
    
    /**
     * 清理 PDF 相关的缓存图片
     */
    @JvmStatic
    fun cleanupPdfImages(outputDir: String, olderThanMinutes: Int = 0): Int {
        // Returns the manager's Int directly rather than a JSON string, and has no exception
        // handling of its own.
        return PdfDocumentManager.cleanupImages(outputDir, olderThanMinutes)
    }
    
    /**
     * 获取当前打开的文档数量
     */
    @JvmStatic
    fun getOpenDocumentCount(): Int {
        return PdfDocumentManager.getOpenDocumentCount()
    }
    
    /**
     * 获取 PDF 书签目录
     */
    @JvmStatic
    fun getBookmarks(docId: String): String {
        // No try/catch here, so any exception from the manager reaches the caller.
        return PdfDocumentManager.getBookmarks(docId)
    }
    
    // ==================== 图片与文档转换 ====================
    
    /**
     * 图片列表 → PDF
     */
    @JvmStatic
    fun imagesToPdf(
        imagePathsJson: String,
        outputPath: String,
        optionsJson: String = "{}"
    ): String {
        return try {
            // A malformed imagePathsJson throws here, and the outer catch returns it as "图片转 PDF
            // 失败".
            val paths = JSONArray(imagePathsJson)
            val imagePaths = mutableListOf<String>()
            for (i in 0 until paths.length()) {
                imagePaths.add(paths.getString(i))
            }
            
            // 解析 options
            val optionsMap = mutableMapOf<String, Any>()
            // Invalid optionsJson is ignored and leaves the map empty, so conversion still runs.
            // Values keep their org.json types (for example Integer, Double, String or nested
            // JSONObject).
            try {
                val opts = JSONObject(optionsJson)
                for (key in opts.keys()) {
                    optionsMap[key] = opts.get(key)
                }
            } catch (_: Exception) {}
            
            PdfDocumentManager.imagesToPdf(imagePaths, outputPath, optionsMap)
        } catch (e: Exception) {
            // Unlike the earlier functions, no stack trace is printed here; only the message is
            // returned.
            createErrorResponse("图片转 PDF 失败: ${e.message}")
        }
    }
    
    /**
     * 合并多个 PDF 文件
     * @param pdfPathsJson JSON 数组格式的 PDF 路径列表
     * @param outputPath 输出 PDF 路径
     */
    @JvmStatic
    fun mergePdfs(pdfPathsJson: String, outputPath: String): String {
        return try {
            val paths = JSONArray(pdfPathsJson)
            val pdfPaths = mutableListOf<String>()
            for (i in 0 until paths.length()) {
                pdfPaths.add(paths.getString(i))
            }
            PdfDocumentManager.mergePdfs(pdfPaths, outputPath)
        } catch (e: Exception) {
            createErrorResponse("合并 PDF 失败: ${e.message}")
        }
    }
    
    /**
     * 拆分 PDF 文档
     * @param pdfPath 源 PDF 路径
     * @param rangesJson JSON 数组格式的页面范围 [[1,3], [4,6]] 或 "all"
     * @param outputDir 输出目录
     */
    @JvmStatic
    fun splitPdf(pdfPath: String, rangesJson: String, outputDir: String): String {
        return try {
            val ranges: MutableList<List<Int>>
            // Both the quoted JSON form and the bare word are rejected before any JSON parsing is
            // attempted.
            if (rangesJson == "\"all\"" || rangesJson == "all") {
                // Android 端的 splitPdf 暂不支持 "all" 模式，返回错误
                return createErrorResponse("Android 端暂不支持 'all' 参数，请传入具体范围")
            } else {
                val rangeArray = JSONArray(rangesJson)
                ranges = mutableListOf()
                for (i in 0 until rangeArray.length()) {
                    val range = rangeArray.getJSONArray(i)
                    // Only the first two numbers of each inner array are read and extra ones are
                    // ignored; an inner array that is too short or not numeric throws and becomes
                    // "拆分 PDF 失败".
                    ranges.add(listOf(range.getInt(0), range.getInt(1)))
                }
            }
            PdfDocumentManager.splitPdf(pdfPath, ranges, outputDir)
        } catch (e: Exception) {
            createErrorResponse("拆分 PDF 失败: ${e.message}")
        }
    }
    
    /**
     * 提取 PDF 指定页面到新文件
     */
    @JvmStatic
    fun extractPages(pdfPath: String, pageIndexesJson: String, outputPath: String): String {
        return try {
            // The indexes go to the manager as given; no range or duplicate check is done here.
            val indexes = JSONArray(pageIndexesJson)
            val pageIndexes = mutableListOf<Int>()
            for (i in 0 until indexes.length()) {
                pageIndexes.add(indexes.getInt(i))
            }
            PdfDocumentManager.extractPages(pdfPath, pageIndexes, outputPath)
        } catch (e: Exception) {
            createErrorResponse("提取页面失败: ${e.message}")
        }
    }
    
    /**
     * 转换单个页面
     */
    @JvmStatic
    fun convertSinglePage(
        docId: String,
        pageIndex: Int,
        outputDir: String,
        scale: Double = 2.0
    ): String {
        return try {
            // Wrapping the manager call means a thrown error still comes back as JSON with success
            // false, which the page loops depend on when they call getBoolean("success") on each
            // result.
            PdfDocumentManager.convertPage(docId, pageIndex, File(outputDir), scale)
        } catch (e: Exception) {
            createErrorResponse("转换页面失败: ${e.message}")
        }
    }
    
    /**
     * 提取单页文本（使用已打开的文档）
     */
    @JvmStatic
    fun extractSinglePageText(
        docId: String,
        pageIndex: Int,
        imageWidth: Int = 0,
        imageHeight: Int = 0
    ): String {
        // No try/catch, so exceptions from the manager reach the caller, unlike convertSinglePage;
        // a width or height of 0 is passed through unchanged.
        return PdfDocumentManager.extractPageText(docId, pageIndex, imageWidth, imageHeight)
    }
    
    /**
     * 批量转换所有页面（优化版）
     * 
     * 🎯 一次打开，多次使用，避免重复解析
     * 
     * @param context Android Context
     * @param pdfPath PDF 文件路径
     * @param outputDir 输出目录
     * @param scale 缩放比例
     * @param startPage 开始页码（从 1 开始）
     * @param endPage 结束页码（包含，0 表示到最后一页）
     */
    @JvmStatic
    fun convertPagesOptimized(
        context: Context,
        pdfPath: String,
        outputDir: String,
        scale: Double = 2.0,
        startPage: Int = 1,
        endPage: Int = 0
    ): String {
        return try {
            // 🎯 关键优化：一次打开文档
            val openResult = JSONObject(openPdfDocument(pdfPath))
            if (!openResult.getBoolean("success")) {
                // A failed open passes through unchanged, including the password flags.
                return openResult.toString()
            }
            
            val docId = openResult.getString("docId")
            val totalPages = openResult.getInt("pageCount")
            
            val actualStartPage = startPage.coerceAtLeast(1)
            // Same 1-based clamping as pdfToImageWithProgress: end 0 or below means the last page,
            // and a start above the total gives an empty loop.
            val actualEndPage = if (endPage > 0) endPage.coerceAtMost(totalPages) else totalPages
            
            val results = JSONArray()
            
            // 遍历指定页面范围，使用同一个 docId
            for (i in actualStartPage..actualEndPage) {
                val pageResult = convertSinglePage(docId, i - 1, outputDir, scale)
                val resultJson = JSONObject(pageResult)
                // Failed pages are left out without any record, so positions in "pages" need not
                // match page numbers.
                if (resultJson.getBoolean("success")) {
                    results.put(resultJson)
                }
            }
            
            // 不自动关闭文档，由用户手动管理
            JSONObject().apply {
                put("success", results.length() > 0)
                put("totalPages", totalPages)
                // The document is never closed here; the docId is returned so the caller can close
                // it with closePdfDocument, and the catch branch does not return one.
                put("docId", docId)
                put("pages", results)
            }.toString()
            
        } catch (e: Exception) {
            e.printStackTrace()
            createErrorResponse("批量转换失败: ${e.message}")
        }
    }
    
    /**
     * 创建错误响应
     */
    private fun createErrorResponse(errorMessage: String): String {
        // Every error built here has exactly success false and error; only openPdfDocument's
        // password branch adds more keys.
        return JSONObject().apply {
            put("success", false)
            put("error", errorMessage)
        }.toString()
    }
    
    // ==================== PDF注释功能（批注添加） ====================
    
    /**
     * 添加高亮注释
     */
    @JvmStatic
    fun addHighlight(
        docId: String,
        pageIndex: Int,
        rectJson: String,
        color: String
    ): String {
        // Like the other annotation functions, rectJson and color are passed on unparsed, and
        // there is no try/catch here, so any exception from the manager reaches the caller.
        return PdfDocumentManager.addHighlight(docId, pageIndex, rectJson, color)
    }
    
    /**
     * 添加下划线注释
     */
    @JvmStatic
    fun addUnderline(
        docId: String,
        pageIndex: Int,
        rectJson: String,
        color: String
    ): String {
        return PdfDocumentManager.addUnderline(docId, pageIndex, rectJson, color)
    }
    
    /**
     * 添加删除线注释
     */
    @JvmStatic
    fun addStrikeOut(
        docId: String,
        pageIndex: Int,
        rectJson: String,
        color: String
    ): String {
        return PdfDocumentManager.addStrikeOut(docId, pageIndex, rectJson, color)
    }
    
    /**
     * 添加矩形框注释
     */
    @JvmStatic
    fun addRectangle(
        docId: String,
        pageIndex: Int,
        rectJson: String,
        color: String,
        lineWidth: Number = 2f
    ): String {
        // Number accepts an Int or a Double from the caller and narrows it to Float, e.g. 3 → 3.0f
        // and 2.5 → 2.5f.
        return PdfDocumentManager.addRectangle(docId, pageIndex, rectJson, color, lineWidth.toFloat())
    }
    
    /**
     * 添加文本框注释（FreeText）
     */
    @JvmStatic
    fun addFreeText(
        docId: String,
        pageIndex: Int,
        rectJson: String,
        text: String,
        fontSize: Number = 12f,
        color: String = "#000000"
    ): String {
        // fontSize is narrowed to Float in the same way, and color defaults to "#000000" when
        // omitted.
        return PdfDocumentManager.addFreeText(docId, pageIndex, rectJson, text, fontSize.toFloat(), color)
    }
    
    /**
     * 获取页面注释列表
     */
    @JvmStatic
    fun getAnnotations(docId: String, pageIndex: Int): String {
        return PdfDocumentManager.getAnnotations(docId, pageIndex)
    }
    
    /**
     * 删除指定注释
     */
    @JvmStatic
    fun removeAnnotation(
        docId: String,
        pageIndex: Int,
        annotationId: String
    ): String {
        return PdfDocumentManager.removeAnnotation(docId, pageIndex, annotationId)
    }
    
    /**
     * 清除页面所有注释
     */
    @JvmStatic
    fun clearAnnotations(docId: String, pageIndex: Int): String {
        return PdfDocumentManager.clearAnnotations(docId, pageIndex)
    }
    
    /**
     * 保存带注释的PDF
     */
    @JvmStatic
    fun saveWithAnnotations(docId: String, outputPath: String): String {
        // Writes through the docId, so the document must still be open, i.e. not yet passed to
        // closePdfDocument.
        return PdfDocumentManager.saveWithAnnotations(docId, outputPath)
    }
    
    // ==================== 页面操作功能 ====================
    
    /**
     * 获取 PDF 文档信息
     */
    @JvmStatic
    fun getPdfInfo(docId: String): String {
        return PdfDocumentManager.getPdfInfo(docId)
    }
    
    /**
     * 旋转指定页面
     */
    @JvmStatic
    fun rotatePage(docId: String, pageIndex: Int, degrees: Int): String {
        // degrees is passed on unchecked; any rules on allowed values belong to the manager.
        return PdfDocumentManager.rotatePage(docId, pageIndex, degrees)
    }
    
    /**
     * 旋转所有页面
     */
    @JvmStatic
    fun rotateAllPages(docId: String, degrees: Int): String {
        return PdfDocumentManager.rotateAllPages(docId, degrees)
    }
    
    /**
     * 添加文字水印
     * @param docId 文档 ID
     * @param text 水印文字
     * @param optionsJson JSON 配置参数
     */
    @JvmStatic
    fun addTextWatermark(docId: String, text: String, optionsJson: String): String {
        // optionsJson is passed on as a raw string, unlike imagesToPdf, which parses its options
        // into a map before calling the manager.
        return PdfDocumentManager.addTextWatermark(docId, text, optionsJson)
    }
    
    /**
     * 移除所有水印
     */
    @JvmStatic
    fun removeWatermarks(docId: String): String {
        return PdfDocumentManager.removeWatermarks(docId)
    }
    
}
