/*
 * Exposes document operations as flat top-level functions that forward to bridge objects: PDF work
 * goes to PdfBoxWrapper, and DOCX, PPTX, XLSX, EPUB, AZW3 and HTML work go to their own bridges.
 * Results come back as JSON strings, either returned or passed to a success callback. Most parse
 * and write wrappers catch any Throwable and turn it into a JSON string with success false and an
 * error text. Most docId-based PDF functions do not catch, so their exceptions reach the caller.
 * Functions that take a docId work on a document opened by openPdfDocument until closePdfDocument
 * or closeAllPdfDocuments runs. The ByJs section at the end rebuilds options objects from their
 * JSON-object forms and delegates to the functions above.
 */
package uts.sdk.modules.fenbetorPdfImage

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.fenbetor.pdftoimagebox.Azw3ParserBridge
import io.fenbetor.pdftoimagebox.DocxCreatorBridge
import io.fenbetor.pdftoimagebox.DocxParserBridge
import io.fenbetor.pdftoimagebox.EpubParserBridge
import io.fenbetor.pdftoimagebox.HtmlToPdfBridge
import io.fenbetor.pdftoimagebox.PdfBoxWrapper
import io.fenbetor.pdftoimagebox.PptxParserBridge
import io.fenbetor.pdftoimagebox.XlsxParserBridge

// 初始化 PDFBox（使用 AAR 的初始化方法）
public fun initPDFBox() {
	// When no application context is available, initialisation is skipped with only a log line,
	// and the function returns normally, so callers cannot detect the skip from a return value.
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		console.log("⚠️ 无法获取应用上下文，PDFBox 初始化失败")
		return
	}
	
	console.log("🚀 开始初始化 PDFBox（使用 AAR）...")
	
	// The catch covers any Throwable, Error included, so initPDFBox never throws. It reports its
	// outcome only through console output.
	try {
		// 直接调用 AAR 的初始化方法
		PdfBoxWrapper.initPDFBox(appContext)
		
		// 检查是否初始化成功
		if (PdfBoxWrapper.isInitialized()) {
			console.log("✅ PDFBox 初始化成功")
		} else {
			console.log("❌ PDFBox 初始化失败")
		}
	} catch (e: Throwable) {
		console.log("❌ PDFBox 初始化异常:", e)
	}
}

// PDF布局解析函数
public fun pdftodoclayout(options: MyApiOptions): Unit {
	// Without a context, the error JSON goes to the success callback if one is set and the
	// function returns. With no callback, nothing at all happens.
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		val errorResult = JSON.stringify(
			_uO(
				"success" to false,
				"error" to "无法获取应用上下文"
			)
		)
		options.success?.invoke(errorResult)
		return
	}
	
	// 确保 PDFBox 已初始化
	if (!PdfBoxWrapper.isInitialized()) {
		console.log("⚠️ PDFBox 未初始化，正在初始化...")
		// This call sits outside the try below, so anything it throws reaches the caller instead
		// of being turned into an error JSON for the callback.
		PdfBoxWrapper.initPDFBox(appContext)
	}
	
	// 仅在有回调时执行解析
	if (options.success != null) {
		try {
			// options.params is passed on as the raw string, and the wrapper's result string goes
			// to the callback unchanged.
			val result = PdfBoxWrapper.parseLayoutFromJson(appContext, options.params)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			// The error text interpolates e.message. A throwable with no message yields text
			// ending in "null", for example "PDF 布局解析失败: null".
			val errorResult = JSON.stringify(
				_uO(
					"success" to false,
					"error" to "PDF 布局解析失败: ${e.message}"
				)
			)
			options.success!!.invoke(errorResult)
		}
	}
}

/**
 * On success the wrapper's string is returned as is. Any throwable becomes a JSON string with
 * success false and the message appended after the Chinese prefix.
 */
public fun getPageCount(pdfPath: String): String {
	try {
		return PdfBoxWrapper.getPageCount(pdfPath)
	} catch (e: Throwable) {
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "获取页数失败: ${e.message}"
			)
		)
	}
}

// 提取文本
public fun extractTextFromPage(pdfPath: String, pageIndex: Int): String {
	try {
		// pageIndex is forwarded without any range check here, so an out-of-range index is
		// handled, or thrown, by the wrapper and then caught below.
		return PdfBoxWrapper.extractTextFromPage(pdfPath, pageIndex)
	} catch (e: Throwable) {
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "提取文本失败: ${e.message}"
			)
		)
	}
}

// ==================== PDF 文档管理函数 ====================

// 打开 PDF 文档并返回文档 ID（支持密码）
public fun openPdfDocument(pdfPath: String, needTextExtraction: Boolean = false, password: String = ""): String {
	// The returned string carries the document ID used by every docId function below. There is no
	// try here, so exceptions propagate, and the default arguments are forwarded exactly as given.
	return PdfBoxWrapper.openPdfDocument(pdfPath, needTextExtraction, password)
}

// 关闭 PDF 文档
public fun closePdfDocument(docId: String): Unit {
	// docId must be one returned by openPdfDocument. Closing ends its use by the conversion,
	// annotation, rotation and watermark functions.
	PdfBoxWrapper.closePdfDocument(docId)
}

// 关闭所有 PDF 文档
public fun closeAllPdfDocuments(): Unit {

	// Closes every document the wrapper holds, which invalidates all docIds handed out so far.
	PdfBoxWrapper.closeAllPdfDocuments()

}

public fun cleanupPdfImages(outputDir: String, olderThanMinutes: Int = 0): Int {
	// The Int returned by the wrapper is passed through unchanged. The default olderThanMinutes of
	// 0 is forwarded, and its meaning is decided by the wrapper.
	return PdfBoxWrapper.cleanupPdfImages(outputDir, olderThanMinutes)
}

// 获取当前打开的文档数量
public fun getOpenDocumentCount(): Int {

	// Reports the wrapper's count of open documents, which openPdfDocument and the close functions
	// change.
	return PdfBoxWrapper.getOpenDocumentCount()

}

// ==================== 书签，这个用于目录 ====================

public fun getBookmarks(docId: String): String {
	// Works on an open document through its docId, not on a file path, and forwards the result
	// string unchanged.
	return PdfBoxWrapper.getBookmarks(docId)
}

// ==================== imagesToPdf 函数 ====================

/**
 * 图片转 PDF 功能
 * 
 * @param imagePathsJson 图片路径 JSON 数组
 * @param outputPath 输出 PDF 路径
 * @param optionsJson 转换选项（JSON 字符串，默认 "{}"）
 * @return String - 结果 JSON 字符串
 */
public fun imagesToPdf(imagePathsJson: String, outputPath: String, optionsJson: String = "{}"): String {
	// Unlike the office-format wrappers, this call is not wrapped in try, so a failure surfaces as
	// an exception rather than an error JSON.
	return PdfBoxWrapper.imagesToPdf(imagePathsJson, outputPath, optionsJson)
}

// ==================== PDF 合并与拆分函数 ====================

// 合并多个 PDF 文件
public fun mergePdfs(pdfPathsJson: String, outputPath: String): String {
	// pdfPathsJson is a JSON string passed on unparsed. Any exception propagates to the caller.
	return PdfBoxWrapper.mergePdfs(pdfPathsJson, outputPath)
}

// 按页码范围拆分 PDF
public fun splitPdf(pdfPath: String, rangesJson: String, outputDir: String): String {
	// rangesJson is forwarded as a JSON string, and the output files go under outputDir.
	return PdfBoxWrapper.splitPdf(pdfPath, rangesJson, outputDir)
}

// 提取指定页生成新 PDF
public fun extractPages(pdfPath: String, pageIndexesJson: String, outputPath: String): String {
	// pageIndexesJson is forwarded unparsed, and the selected pages are written to the single
	// outputPath.
	return PdfBoxWrapper.extractPages(pdfPath, pageIndexesJson, outputPath)
}

// 使用已打开的文档转换单页
public fun convertSinglePage(docId: String, pageIndex: Int, outputDir: String, scale: Double = 2.0): String {
	// Renders one page of an already opened document. scale defaults to 2.0 and is forwarded
	// unchanged.
	return PdfBoxWrapper.convertSinglePage(docId, pageIndex, outputDir, scale)
}

// 使用已打开的文档提取单页文字
public fun extractSinglePageText(docId: String, pageIndex: Int): String {
	// Reads the text of one page through the docId without reopening the file.
	return PdfBoxWrapper.extractSinglePageText(docId, pageIndex)
}

// 多页转换
public fun convertPagesOptimized(
	pdfPath: String,
	outputDir: String,
	scale: Double = 2.0,
	startPage: Int = 1,
	endPage: Int = 0
): String {
	// This is the only path-based PDF conversion here that needs the application context. Without
	// a context it returns an error JSON instead of calling the wrapper.
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "无法获取应用上下文"
			)
		)
	}
	// startPage 1 and endPage 0 are forwarded as given. How endPage 0 is read is up to the
	// wrapper.
	return PdfBoxWrapper.convertPagesOptimized(appContext, pdfPath, outputDir, scale, startPage, endPage)
}

// 解析 Word 文档
public fun parseDocx(docxPath: String): String {
	try {
		return DocxParserBridge.parseDocx(docxPath)
	} catch (e: Throwable) {
		// The throwable is logged, but the returned error text is fixed and does not include
		// e.message, unlike getPageCount.
		console.log(e)
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "DOCX 解析失败: "
			)
		)
	}
}

/**
 * Runs only when a success callback is set. The parse happens on the calling thread, and the
 * callback fires before this function returns.
 */
public fun parseDocxAsync(options: MyApiOptions): Unit {
	if (options.success != null) {
		try {
			// If params is not a JSON object, this cast throws and the generic failure JSON is
			// sent from the catch block.
			val optJson = JSON.parse(options.params) as UTSJSONObject
			// A missing or non-string docxPath makes this cast throw, so it is reported through
			// the catch block. Only an actual empty string reaches the explicit missing-parameter
			// branch below.
			val docxPath = optJson.get("docxPath") as String
			if (docxPath.isEmpty()) {
				val errResult = JSON.stringify(_uO("success" to false, "error" to "缺少 docxPath 参数"))
				// The return after sending the error keeps the parser from running, so the
				// callback fires exactly once.
				options.success!!.invoke(errResult)
				return
			}
			val result = DocxParserBridge.parseDocx(docxPath)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			console.log(e)
			val errResult = JSON.stringify(_uO("success" to false, "error" to "DOCX 解析失败: "))
			options.success!!.invoke(errResult)
		}
	}
}

// 将翻译写回 DOCX
public fun writeTranslationsToDocx(docxPath: String, outputPath: String, translationsJson: String): String {

	try {
		// On failure the error is neither logged nor given the exception message, so the cause is
		// lost. The result string is returned unchanged on success.
		return DocxParserBridge.writeTranslationsToDocx(docxPath, outputPath, translationsJson)
	} catch (e: Throwable) {
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "写回 DOCX 失败: "
			)
		)
	}
}

// ==================== Word 文档创建功能 ====================

// 从内容块创建 DOCX 文档
public fun createDocxFromBlocks(outputPath: String, blocksJson: String): String {

	try {
		// blocksJson is forwarded unparsed. Any throwable becomes a fixed error JSON without the
		// exception message.
		return DocxCreatorBridge.createDocxFromBlocks(outputPath, blocksJson)
	} catch (e: Throwable) {
		return JSON.stringify(
			_uO(
				"success" to false,
				"error" to "创建 DOCX 失败: "
			)
		)
	}

}

// ==================== PPTX 解析与写回功能 ====================

public fun parsePptx(pptxPath: String): String {
	try {
		// This follows the same pattern as parseDocx but does not log the throwable.
		return PptxParserBridge.parsePptx(pptxPath)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "PPTX 解析失败: "))
	}
}

/**
 * This mirrors parseDocxAsync with the key pptxPath: a missing key throws into the catch block,
 * and an empty value gets the missing-parameter reply.
 */
public fun parsePptxAsync(options: MyApiOptions): Unit {
	if (options.success != null) {
		try {
			val optJson = JSON.parse(options.params) as UTSJSONObject
			val pptxPath = optJson.get("pptxPath") as String
			if (pptxPath.isEmpty()) {
				val errResult = JSON.stringify(_uO("success" to false, "error" to "缺少 pptxPath 参数"))
				options.success!!.invoke(errResult)
				return
			}
			val result = PptxParserBridge.parsePptx(pptxPath)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			console.log(e)
			val errResult = JSON.stringify(_uO("success" to false, "error" to "PPTX 解析失败: "))
			options.success!!.invoke(errResult)
		}
	}
}

public fun writeTranslationsToPptx(pptxPath: String, outputPath: String, translationsJson: String): String {

	try {
		// translationsJson is forwarded as a string. Failures return a fixed error JSON.
		return PptxParserBridge.writeTranslationsToPptx(pptxPath, outputPath, translationsJson)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "写回 PPTX 失败: "))
	}

}

// ==================== XLSX 解析与写回功能 ====================

public fun parseXlsx(xlsxPath: String): String {
	try {
		// Same catch-all pattern as parsePptx, with the XLSX error text.
		return XlsxParserBridge.parseXlsx(xlsxPath)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "XLSX 解析失败: "))
	}
}

/**
 * This mirrors parseDocxAsync but reads the key xlsxPath from params.
 */
public fun parseXlsxAsync(options: MyApiOptions): Unit {
	if (options.success != null) {
		try {
			val optJson = JSON.parse(options.params) as UTSJSONObject
			val xlsxPath = optJson.get("xlsxPath") as String
			if (xlsxPath.isEmpty()) {
				val errResult = JSON.stringify(_uO("success" to false, "error" to "缺少 xlsxPath 参数"))
				options.success!!.invoke(errResult)
				return
			}
			val result = XlsxParserBridge.parseXlsx(xlsxPath)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			console.log(e)
			val errResult = JSON.stringify(_uO("success" to false, "error" to "XLSX 解析失败: "))
			options.success!!.invoke(errResult)
		}
	}
}

public fun writeTranslationsToXlsx(xlsxPath: String, outputPath: String, translationsJson: String): String {

	try {
		// Failures are not logged and return a fixed error JSON.
		return XlsxParserBridge.writeTranslationsToXlsx(xlsxPath, outputPath, translationsJson)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "写回 XLSX 失败: "))
	}

}

// ==================== EPUB 解析与写回功能 ====================

public fun parseEpub(epubPath: String): String {

	try {
		// The context is needed only for its cache directory. When it is null, an empty string is
		// passed and the bridge decides what that means.
		val appContext = UTSAndroid.getAppContext()
		val cacheDir = if (appContext != null) appContext.cacheDir.absolutePath else ""
		return EpubParserBridge.parseEpub(epubPath, cacheDir)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "EPUB 解析失败: "))
	}

}

/**
 * This mirrors parseDocxAsync with the key epubPath. The cache directory is looked up only after
 * the path check passes.
 */
public fun parseEpubAsync(options: MyApiOptions): Unit {
	if (options.success != null) {
		try {
			val optJson = JSON.parse(options.params) as UTSJSONObject
			val epubPath = optJson.get("epubPath") as String
			if (epubPath.isEmpty()) {
				val errResult = JSON.stringify(_uO("success" to false, "error" to "缺少 epubPath 参数"))
				options.success!!.invoke(errResult)
				return
			}
			val appContext = UTSAndroid.getAppContext()
			val cacheDir = if (appContext != null) appContext.cacheDir.absolutePath else ""
			val result = EpubParserBridge.parseEpub(epubPath, cacheDir)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			console.log(e)
			val errResult = JSON.stringify(_uO("success" to false, "error" to "EPUB 解析失败: "))
			options.success!!.invoke(errResult)
		}
	}
}

public fun writeTranslationsToEpub(epubPath: String, outputPath: String, htmlContentsJson: String): String {

	try {
		// htmlContentsJson is forwarded unparsed as the content to write into the output EPUB.
		return EpubParserBridge.writeTranslationsToEpub(epubPath, outputPath, htmlContentsJson)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "写回 EPUB 失败: "))
	}

}

// ==================== AZW3 解析与写回功能 ====================

public fun parseAzw3(azw3Path: String): String {

	try {
		// Same cache-directory lookup as parseEpub, with an empty string passed when no context
		// exists.
		val appContext = UTSAndroid.getAppContext()
		val cacheDir = if (appContext != null) appContext.cacheDir.absolutePath else ""
		return Azw3ParserBridge.parseAzw3(azw3Path, cacheDir)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "AZW3 解析失败: "))
	}

}

/**
 * This mirrors parseEpubAsync with the key azw3Path, the same cache-directory fallback and a
 * single callback per call.
 */
public fun parseAzw3Async(options: MyApiOptions): Unit {
	if (options.success != null) {
		try {
			val optJson = JSON.parse(options.params) as UTSJSONObject
			val azw3Path = optJson.get("azw3Path") as String
			if (azw3Path.isEmpty()) {
				val errResult = JSON.stringify(_uO("success" to false, "error" to "缺少 azw3Path 参数"))
				options.success!!.invoke(errResult)
				return
			}
			val appContext = UTSAndroid.getAppContext()
			val cacheDir = if (appContext != null) appContext.cacheDir.absolutePath else ""
			val result = Azw3ParserBridge.parseAzw3(azw3Path, cacheDir)
			options.success!!.invoke(result)
		} catch (e: Throwable) {
			console.log(e)
			val errResult = JSON.stringify(_uO("success" to false, "error" to "AZW3 解析失败: "))
			options.success!!.invoke(errResult)
		}
	}
}

public fun writeTranslationsToAzw3(azw3Path: String, outputPath: String, htmlContentsJson: String): String {

	try {
		// Failures return a fixed error JSON, and the exception text is dropped.
		return Azw3ParserBridge.writeTranslationsToAzw3(azw3Path, outputPath, htmlContentsJson)
	} catch (e: Throwable) {
		return JSON.stringify(_uO("success" to false, "error" to "写回 AZW3 失败: "))
	}

}

// ==================== AZW3 转 EPUB ====================

public fun convertAzw3ToEpub(azw3Path: String, outputPath: String): String {
	try {
		return Azw3ParserBridge.convertToEpub(azw3Path, outputPath)
	} catch (e: Throwable) {
		// Unlike the other AZW3 wrappers, this error text appends e.message, which reads "null"
		// when the throwable carries no message.
		return JSON.stringify(_uO("success" to false, "error" to "转换失败: ${e.message}"))
	}
}

// ==================== 注释与批注功能 ====================

// 添加高亮注释
public fun addHighlight(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	// None of the annotation functions catch exceptions. Each works on the in-memory document
	// behind docId, and the changes reach a file only through saveWithAnnotations.
	return PdfBoxWrapper.addHighlight(docId, pageIndex, rectJson, color)

}

// 添加下划线注释
public fun addUnderline(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	// rectJson and color are forwarded as strings without validation here.
	return PdfBoxWrapper.addUnderline(docId, pageIndex, rectJson, color)

}

// 添加删除线注释
public fun addStrikeOut(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	// The arguments pass through unchanged, in the same way as addHighlight.
	return PdfBoxWrapper.addStrikeOut(docId, pageIndex, rectJson, color)

}

// 添加矩形/区域标注
public fun addRectangle(docId: String, pageIndex: Int, rectJson: String, color: String, lineWidth: Number): String {

	// lineWidth is taken as Number, so both integer and floating values from callers are accepted
	// and forwarded as is.
	return PdfBoxWrapper.addRectangle(docId, pageIndex, rectJson, color, lineWidth)

}

// 添加文字批注
public fun addFreeText(docId: String, pageIndex: Int, rectJson: String, text: String, fontSize: Number, color: String = "#000000"): String {

	// The default color "#000000" applies only when callers omit it. fontSize, like lineWidth, is
	// a Number.
	return PdfBoxWrapper.addFreeText(docId, pageIndex, rectJson, text, fontSize, color)

}

// 获取页面已有的注释列表
public fun getAnnotations(docId: String, pageIndex: Int): String {

	// Returns the wrapper's listing for a single page of the open document.
	return PdfBoxWrapper.getAnnotations(docId, pageIndex)

}

// 删除指定注释
public fun removeAnnotation(docId: String, pageIndex: Int, annotationId: String): String {

	// annotationId is expected to identify an annotation on that page, presumably as reported by
	// getAnnotations.
	return PdfBoxWrapper.removeAnnotation(docId, pageIndex, annotationId)

}

// 清除页面所有注释
public fun clearAnnotations(docId: String, pageIndex: Int): String {

	// Clears only the annotations of the given page, not of the whole document.
	return PdfBoxWrapper.clearAnnotations(docId, pageIndex)

}

// 保存带注释的 PDF
public fun saveWithAnnotations(docId: String, outputPath: String): String {

	// Writes the annotated document to outputPath. The docId stays open until closePdfDocument is
	// called.
	return PdfBoxWrapper.saveWithAnnotations(docId, outputPath)

}

// ==================== HTML 转图片功能 ====================

/**
 * HTML 转图片
 * 
 * @param options 包含 htmlContent（HTML 字符串）、outputPath（输出图片路径）、
 *                options（JSON 选项，默认 "{}"）和 success（异步回调）
 */
public fun htmlToImage(options: HtmlToImageOptions): Unit {
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		// JSON.stringify is typed as nullable here. If it yields null, the literal "{}" is sent to
		// the callback instead.
		options.success?.invoke(JSON.stringify(_uO(
			"success" to false,
			"error" to "无法获取上下文"
		)) ?: "{}")
		return
	}
	
	if (options.success != null) {
		// The bridge delivers its result through the trailing lambda, whose timing the bridge
		// controls. A null options.options is replaced by "{}" before the call.
		HtmlToPdfBridge.htmlToImage(appContext, options.htmlContent, options.outputPath, options.options ?: "{}") { result ->
			options.success?.invoke(result)
		}
	}
}

/**
 * HTML 批量转图片
 * 
 * @param options 包含 htmlContents（HTML 内容列表）、outputDir（输出目录）、
 *                options（JSON 选项，默认 "{}"）和 success（异步回调）
 */
public fun htmlBatchToImages(options: HtmlBatchToImagesOptions): Unit {
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		options.success?.invoke(JSON.stringify(_uO(
			"success" to false,
			"error" to "无法获取上下文"
		)) ?: "{}")
		return
	}
	
	if (options.success != null) {
		// 将 htmlContents 转换为 JSON 字符串
		val htmlListJson = JSON.stringify(options.htmlContents) ?: "[]"
		HtmlToPdfBridge.htmlBatchToImages(appContext, htmlListJson, options.outputDir, options.options ?: "{}") { result ->
			options.success?.invoke(result)
		}
	}
}

/**
 * 清理 HTML 渲染资源
 */
public fun cleanupHtmlToPdf(): Unit {

	// Forwards to the HTML bridge's cleanup and takes no arguments, so whatever it frees is global
	// to that bridge.
	HtmlToPdfBridge.cleanup()

}

/**
 * 获取 PDF 文档信息
 * 
 * @param docId 文档 ID
 * @return JSON 字符串
 */
public fun getPdfInfo(docId: String): String {
	// Reads information from the open document identified by docId, without reopening the file.
	return PdfBoxWrapper.getPdfInfo(docId)
}


// ==================== PDF 旋转功能 ====================

/**
 * 旋转指定页
 * 
 * @param docId 文档 ID
 * @param pageIndex 页码索引
 * @param degrees 旋转角度
 * @return JSON 字符串
 */
public fun rotatePage(docId: String, pageIndex: Int, degrees: Int): String {
	// degrees is forwarded unchanged. Which values are accepted is decided by the wrapper, not
	// checked here.
	return PdfBoxWrapper.rotatePage(docId, pageIndex, degrees)
}

/**
 * 旋转所有页
 * 
 * @param docId 文档 ID
 * @param degrees 旋转角度
 * @return JSON 字符串
 */
public fun rotateAllPages(docId: String, degrees: Int): String {
	// The same rotation is applied through the wrapper to every page of the document.
	return PdfBoxWrapper.rotateAllPages(docId, degrees)
}

public fun addTextWatermark(docId: String, text: String, optionsJson: String = "{}"): String {
	// optionsJson defaults to "{}" and is passed on unparsed.
	return PdfBoxWrapper.addTextWatermark(docId, text, optionsJson)
}

public fun removeWatermarks(docId: String): String {

	// Acts on the open document. As with the annotation functions, the change stays in memory
	// until the document is saved.
	return PdfBoxWrapper.removeWatermarks(docId)



}

// ==================== 兼容层：JS 调用入口 ====================

public fun initPDFBoxByJs(): Unit {

	// Each ByJs function from here on only delegates. Their default arguments repeat the defaults
	// above and must be kept in step with them.
	initPDFBox()

}

public fun pdftodoclayoutByJs(options: MyApiOptionsJSONObject): Unit {

	// The callback handed on is a non-null lambda even when the JS side gave none. In that case
	// the parse still runs and the lambda drops the result through the ?. call.
	pdftodoclayout(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun getPageCountByJs(pdfPath: String): String {

	return getPageCount(pdfPath)

}

public fun extractTextFromPageByJs(pdfPath: String, pageIndex: Int): String {

	return extractTextFromPage(pdfPath, pageIndex)

}

/**
 * Repeats openPdfDocument's defaults. Changing one without the other gives JS and native callers
 * different behaviour.
 */
public fun openPdfDocumentByJs(pdfPath: String, needTextExtraction: Boolean = false, password: String = ""): String {

	return openPdfDocument(pdfPath, needTextExtraction, password)

}

public fun closePdfDocumentByJs(docId: String): Unit {

	closePdfDocument(docId)

}

public fun closeAllPdfDocumentsByJs(): Unit {

	closeAllPdfDocuments()

}

public fun cleanupPdfImagesByJs(outputDir: String, olderThanMinutes: Int = 0): Int {

	return cleanupPdfImages(outputDir, olderThanMinutes)

}

public fun getOpenDocumentCountByJs(): Int {

	return getOpenDocumentCount()

}

public fun getBookmarksByJs(docId: String): String {

	return getBookmarks(docId)

}

public fun imagesToPdfByJs(imagePathsJson: String, outputPath: String, optionsJson: String = "{}"): String {

	return imagesToPdf(imagePathsJson, outputPath, optionsJson)

}

public fun mergePdfsByJs(pdfPathsJson: String, outputPath: String): String {

	return mergePdfs(pdfPathsJson, outputPath)

}

public fun splitPdfByJs(pdfPath: String, rangesJson: String, outputDir: String): String {

	return splitPdf(pdfPath, rangesJson, outputDir)

}

public fun extractPagesByJs(pdfPath: String, pageIndexesJson: String, outputPath: String): String {

	return extractPages(pdfPath, pageIndexesJson, outputPath)

}

public fun convertSinglePageByJs(docId: String, pageIndex: Int, outputDir: String, scale: Double = 2.0): String {

	return convertSinglePage(docId, pageIndex, outputDir, scale)

}

public fun extractSinglePageTextByJs(docId: String, pageIndex: Int): String {

	return extractSinglePageText(docId, pageIndex)

}

/**
 * Forwards all five arguments in order, so the startPage and endPage defaults match
 * convertPagesOptimized.
 */
public fun convertPagesOptimizedByJs(pdfPath: String, outputDir: String, scale: Double = 2.0, startPage: Int = 1, endPage: Int = 0): String {

	return convertPagesOptimized(pdfPath, outputDir, scale, startPage, endPage)

}

public fun parseDocxByJs(docxPath: String): String {

	return parseDocx(docxPath)

}

public fun parseDocxAsyncByJs(options: MyApiOptionsJSONObject): Unit {

	// Same rebuild as pdftodoclayoutByJs. Because the callback passed on is never null, the DOCX
	// parse runs even when no JS callback exists.
	parseDocxAsync(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun writeTranslationsToDocxByJs(docxPath: String, outputPath: String, translationsJson: String): String {

	return writeTranslationsToDocx(docxPath, outputPath, translationsJson)

}

public fun createDocxFromBlocksByJs(outputPath: String, blocksJson: String): String {

	return createDocxFromBlocks(outputPath, blocksJson)

}

public fun parsePptxByJs(pptxPath: String): String {

	return parsePptx(pptxPath)

}

public fun parsePptxAsyncByJs(options: MyApiOptionsJSONObject): Unit {

	// The PPTX async path is wrapped the same way, with the JS callback invoked through ?. inside
	// the lambda.
	parsePptxAsync(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun writeTranslationsToPptxByJs(pptxPath: String, outputPath: String, translationsJson: String): String {

	return writeTranslationsToPptx(pptxPath, outputPath, translationsJson)

}

public fun parseXlsxByJs(xlsxPath: String): String {

	return parseXlsx(xlsxPath)

}

public fun parseXlsxAsyncByJs(options: MyApiOptionsJSONObject): Unit {

	// The XLSX async path is wrapped the same way, so its parse always executes.
	parseXlsxAsync(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun writeTranslationsToXlsxByJs(xlsxPath: String, outputPath: String, translationsJson: String): String {

	return writeTranslationsToXlsx(xlsxPath, outputPath, translationsJson)

}

public fun parseEpubByJs(epubPath: String): String {

	return parseEpub(epubPath)

}

public fun parseEpubAsyncByJs(options: MyApiOptionsJSONObject): Unit {

	// The EPUB async path is wrapped the same way, including the cache-directory lookup inside
	// parseEpubAsync.
	parseEpubAsync(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun writeTranslationsToEpubByJs(epubPath: String, outputPath: String, htmlContentsJson: String): String {

	return writeTranslationsToEpub(epubPath, outputPath, htmlContentsJson)

}

public fun parseAzw3ByJs(azw3Path: String): String {

	return parseAzw3(azw3Path)

}

public fun parseAzw3AsyncByJs(options: MyApiOptionsJSONObject): Unit {

	// The AZW3 async path is wrapped the same way.
	parseAzw3Async(MyApiOptions(
		options.params,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun writeTranslationsToAzw3ByJs(azw3Path: String, outputPath: String, htmlContentsJson: String): String {

	return writeTranslationsToAzw3(azw3Path, outputPath, htmlContentsJson)

}

public fun convertAzw3ToEpubByJs(azw3Path: String, outputPath: String): String {

	return convertAzw3ToEpub(azw3Path, outputPath)

}

public fun addHighlightByJs(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	return addHighlight(docId, pageIndex, rectJson, color)

}

public fun addUnderlineByJs(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	return addUnderline(docId, pageIndex, rectJson, color)

}

public fun addStrikeOutByJs(docId: String, pageIndex: Int, rectJson: String, color: String): String {

	return addStrikeOut(docId, pageIndex, rectJson, color)

}

public fun addRectangleByJs(docId: String, pageIndex: Int, rectJson: String, color: String, lineWidth: Number): String {

	return addRectangle(docId, pageIndex, rectJson, color, lineWidth)

}

public fun addFreeTextByJs(docId: String, pageIndex: Int, rectJson: String, text: String, fontSize: Number, color: String = "#000000"): String {

	return addFreeText(docId, pageIndex, rectJson, text, fontSize, color)

}

public fun getAnnotationsByJs(docId: String, pageIndex: Int): String {

	return getAnnotations(docId, pageIndex)

}

public fun removeAnnotationByJs(docId: String, pageIndex: Int, annotationId: String): String {

	return removeAnnotation(docId, pageIndex, annotationId)

}

public fun clearAnnotationsByJs(docId: String, pageIndex: Int): String {

	return clearAnnotations(docId, pageIndex)

}

public fun saveWithAnnotationsByJs(docId: String, outputPath: String): String {

	return saveWithAnnotations(docId, outputPath)

}

public fun htmlToImageByJs(options: HtmlToImageOptionsJSONObject): Unit {

	// options.options may be null here. htmlToImage replaces a null with "{}" before calling the
	// bridge.
	htmlToImage(HtmlToImageOptions(
		options.htmlContent,
		options.outputPath,
		options.options,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun htmlBatchToImagesByJs(options: HtmlBatchToImagesOptionsJSONObject): Unit {

	// htmlContents is passed as the list itself and is only serialized to JSON inside
	// htmlBatchToImages.
	htmlBatchToImages(HtmlBatchToImagesOptions(
		options.htmlContents,
		options.outputDir,
		options.options,
		{ result: String ->
			options.success?.invoke(result)
		}
	))

}

public fun cleanupHtmlToPdfByJs(): Unit {

	// Delegates to the global HTML bridge cleanup, so it affects every HTML conversion, not just
	// one request.
	cleanupHtmlToPdf()

}

public fun getPdfInfoByJs(docId: String): String {

	return getPdfInfo(docId)

}

public fun rotatePageByJs(docId: String, pageIndex: Int, degrees: Int): String {

	return rotatePage(docId, pageIndex, degrees)

}

public fun rotateAllPagesByJs(docId: String, degrees: Int): String {

	return rotateAllPages(docId, degrees)

}

public fun addTextWatermarkByJs(docId: String, text: String, optionsJson: String = "{}"): String {

	return addTextWatermark(docId, text, optionsJson)

}

public fun removeWatermarksByJs(docId: String): String {

	return removeWatermarks(docId)

}
