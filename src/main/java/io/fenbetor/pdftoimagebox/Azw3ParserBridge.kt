/*
 * Parses an AZW3 book into an ordered chapter list and writes edited chapter HTML back, returning
 * every outcome as a JSON string with a success flag. Each public entry point first looks up
 * MobiParserBridge by reflection and returns its string result unchanged. parseAzw3 and
 * writeTranslationsToAzw3 fall back to reading the file as a ZIP archive when that class or call
 * fails, while convertToEpub returns an error instead. The ZIP route finds the OPF package through
 * container.xml or any .opf entry, reads its manifest and spine, and lists HTML items in spine
 * order. The only shared state is the one-way flag that ensureMobiPackageVerified sets before
 * parseAzw3 calls the reflected class.
 */
package io.fenbetor.pdftoimagebox

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * AZW3/MOBI 解析桥接类
 * 优先使用 mobilib 库的 MobiParserBridge，如果不可用则使用 ZIP 方式作为后备方案
 * AZW3 (Kindle Format 8) 主要是 MOBI 格式的变体，优先使用专用的 MOBI 解析器
 */
object Azw3ParserBridge {
	
	/**
	 * Namespace URI matched by the manifest, item, spine and itemref lookups; elements outside
	 * this namespace are not found, so such an OPF yields no chapters.
	 */
	private const val NS_OPF = "http://www.idpf.org/2007/opf"
	private const val NS_DC = "http://purl.org/dc/elements/1.1/"
	private const val NS_NCX = "http://www.daisy.org/z3986/2005/ncx/"
	/**
	 * Namespace URI for the rootfile lookup in container.xml.
	 */
	private const val NS_CONTAINER = "urn:oasis:names:tc:opendocument:xmlns:container"
	private const val NS_XHTML = "http://www.w3.org/1999/xhtml"
	
	/**
	 * Set to true only after verifyPackage returns normally; a missing context or a failed call
	 * leaves it false, so the next parse attempts verification again.
	 */
	private var mobiPackageVerified = false
	
	/**
	 * 验证 MobiJni 的包名（如果存在）
	 * 这应该在第一次调用 mobilib 时执行
	 */
	private fun ensureMobiPackageVerified() {
		if (mobiPackageVerified) {
			return
		}
		
		// Any throwable, including a missing class or an exception from verifyPackage, is logged
		// and swallowed, so the caller goes on to the parse attempt whatever happens here.
		try {
			val context = UTSAndroid.getAppContext()
			if (context == null) {
				console.log("无法获取 Context，跳过 MobiJni 包名验证")
				return
			}
			
			// 反射调用 MobiJni.INSTANCE.verifyPackage(context)
			val mobiJniClazz = Class.forName("io.fenbetor.mobilib.MobiJni")
			// INSTANCE is read as a static field with a null receiver, the form a Kotlin object
			// takes under reflection, and verifyPackage is then invoked on that instance.
			val instance = mobiJniClazz.getDeclaredField("INSTANCE").get(null)
			val verifyPackageMethod = mobiJniClazz.getMethod("verifyPackage", Context::class.java)
			verifyPackageMethod.invoke(instance, context)
			
			mobiPackageVerified = true
			console.log("MobiJni 包名验证成功")
		} catch (e: Throwable) {
			console.log("MobiJni 包名验证失败: ${e.message}")
			e.printStackTrace()
		}
	}
	
	@JvmStatic
	fun parseAzw3(azw3Path: String, cacheDir: String = ""): String {
		// The outer catch only covers failures outside the nested attempt; every branch of the
		// nested catches returns on its own.
		try {
			val azw3File = File(azw3Path)
			if (!azw3File.exists()) {
				return createErrorResponse("文件不存在: $azw3Path")
			}

			// AZW3 (KF8) 主要是 MOBI 格式的变体
			// 优先使用 mobilib 库的 MobiParserBridge
			try {
				// 在调用 mobilib 的类之前，先验证 MobiJni 的包名（如果存在）
				ensureMobiPackageVerified()
				
				// 尝试调用 mobilib 库的 MobiParserBridge（需要 2 个参数）
				val mobiParserBridgeClass = Class.forName("io.fenbetor.mobilib.MobiParserBridge")
				// The lookup asks for parseMobi(String, String); if the class exists but has only
				// the one-argument form, NoSuchMethodException sends control to the
				// single-argument retry below.
				val parseMobiMethod = mobiParserBridgeClass.getMethod(
					"parseMobi",
					String::class.java,
					String::class.java
				)
				
				// Method.invoke wraps anything parseMobi throws in InvocationTargetException,
				// which lands in the final Throwable catch and switches to the ZIP route; a null
				// result also fails the cast and goes there. cacheDir is forwarded as given, an
				// empty string by default.
				val result = parseMobiMethod.invoke(null, azw3Path, cacheDir) as String
				console.log("MobiParserBridge.parseMobi 返回结果: $result")
				return result
				
			} catch (e: ClassNotFoundException) {
				// mobilib 不可用，使用后备方案（ZIP 方式）
				console.log("MobiParserBridge 不可用，尝试使用 ZIP 方式解析")
				return parseAzw3WithZip(azw3Path)
			} catch (e: java.lang.NoSuchMethodException) {
				// 如果两个参数的方法不存在，尝试单参数方法
				console.log("MobiParserBridge 没有两参数方法，尝试单参数方法")
				// The retry drops cacheDir; any failure in it, including a wrapped exception from
				// the call, falls back to the ZIP route.
				try {
					// 在调用 mobilib 的类之前，先验证 MobiJni 的包名（如果存在）
					ensureMobiPackageVerified()
					
					val mobiParserBridgeClass = Class.forName("io.fenbetor.mobilib.MobiParserBridge")
					val parseMobiMethod = mobiParserBridgeClass.getMethod("parseMobi", String::class.java)
					
					val result = parseMobiMethod.invoke(null, azw3Path) as String
					console.log("MobiParserBridge.parseMobi (单参数) 返回结果: $result")
					return result
				} catch (e2: Exception) {
					console.log("MobiParserBridge 调用失败: ${e2.message}")
					console.log("异常类型: ${e2.javaClass.simpleName}")
					e2.printStackTrace()
					// 回退到 ZIP 方式
					return parseAzw3WithZip(azw3Path)
				}
			} catch (e: Throwable) {
				// 记录详细的异常信息
				console.log("使用 MobiParserBridge 解析失败: ${e.message}，尝试使用 ZIP 方式")
				console.log("异常类型: ${e.javaClass.simpleName}")
				e.printStackTrace()
				// 如果 mobilib 调用失败，回退到 ZIP 方式
				return parseAzw3WithZip(azw3Path)
			}

		} catch (e: Exception) {
			return createErrorResponse("解析失败: ${e.message}", e)
		}
	}
	
	/**
	 * 使用 ZIP 方式解析 AZW3（后备方案）
	 */
	private fun parseAzw3WithZip(azw3Path: String): String {
		// The fallback accepts only names ending in .azw3 in any letter case and a nonzero length;
		// both checks return an error JSON before any ZIP reading.
		val azw3File = File(azw3Path)
		return try {
			// 验证文件扩展名
			if (!azw3File.name.endsWith(".azw3", ignoreCase = true)) {
				return createErrorResponse("不是有效的 AZW3 文件")
			}
			
			// 验证文件是否为空
			if (azw3File.length() == 0L) {
				return createErrorResponse("AZW3 文件为空")
			}
			
			// 从 AZW3 文件（实际上是 ZIP）中提取 HTML 文件列表
			val htmlFiles = extractHtmlFiles(azw3File)
			
			// Each chapter becomes an object holding its position in spine order; on this route
			// chapterPath and fullPath carry the same archive-relative path, e.g. index 0, id
			// "c1", both paths "OEBPS/c1.xhtml".
			val result = JSONObject().apply {
				put("success", true)
				put("totalChapters", htmlFiles.size)
				
				val filesArray = JSONArray()
				htmlFiles.forEachIndexed { index, (chapterId, chapterPath, fullPath) ->
					filesArray.put(JSONObject().apply {
						put("chapterIndex", index)
						put("chapterId", chapterId)
						put("chapterPath", chapterPath)
						put("fullPath", fullPath)
					})
				}
				put("htmlFiles", filesArray)
			}
			
			result.toString()
		} catch (e: Exception) {
			// 警告：AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式
			// 标准 Java ZIP 库无法直接解析，需要使用专门的 MOBI 解析库
			// 建议：使用 Calibre 将 AZW3 转换为 EPUB，然后使用 EPUB 解析功能
			
			// 尝试读取文件头以提供更详细的错误信息
			val fileHeader = try {
				getFileHeader(azw3File)
			} catch (e2: Exception) {
				"读取失败"
			}
			
			val fileSize = try { azw3File.length() } catch (e2: Exception) { 0L }
			
			return createErrorResponse(
				"解析 AZW3 文件失败: 无法解析 AZW3 文件。AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式，标准 Java ZIP 库无法直接解析。\n\n" +
				"解决方案：\n" +
				"1. 使用 Calibre 将 AZW3 转换为 EPUB 格式（推荐）\n" +
				"   - 下载 Calibre: https://calibre-ebook.com/\n" +
				"   - 导入 AZW3 文件\n" +
				"   - 右键选择「转换书籍」→ 选择 EPUB 格式\n" +
				"   - 转换后使用 EPUB 解析功能\n\n" +
				"2. 或者使用专门的 AZW3 解析工具\n" +
				"   - 参考: https://github.com/bfabiszewski/libmobi\n\n" +
				"文件信息：文件头: $fileHeader, 文件大小: $fileSize 字节。文件大小: $fileSize 字节, 路径: $azw3Path",
				e
			)
		}
	}
	
	/**
	 * 获取文件头信息（用于调试）
	 */
	private fun getFileHeader(file: File): String {
		return try {
			// At most 16 bytes are read in one call, each printed as two uppercase hex digits,
			// e.g. bytes 0x0A and 0xFF give "0A FF"; an empty file makes read return -1 and yields
			// the fallback text.
			val buffer = ByteArray(16)
			file.inputStream().use { input ->
				val readCount = input.read(buffer)
				if (readCount > 0) {
					buffer.take(readCount).joinToString(" ") { "%02X".format(it) }
				} else {
					"未知"
				}
			}
		} catch (e: Exception) {
			"读取失败"
		}
	}
	
	/**
	 * 从 AZW3 文件提取 HTML 文件列表
	 */
	private fun extractHtmlFiles(azw3File: File): List<Triple<String, String, String>> {
		// Chapters are collected as (id, path, path) triples in spine order.
		val htmlFiles = mutableListOf<Triple<String, String, String>>()
		
		// 首先尝试使用标准 ZipFile 读取
		try {
			// ZipFile needs a readable central directory; a file that is not a ZIP archive throws
			// ZipException, which selects the stream-based route below. The return inside use is a
			// non-local return from extractHtmlFiles and closes the archive first.
			ZipFile(azw3File).use { zipFile ->
				// 查找 OPF 文件
				val opfPath = findOpfPath(zipFile) ?: throw Exception("找不到 OPF 文件")
				val chapters = loadChaptersFromOpf(zipFile, opfPath)
				
				chapters.forEach { (id, path) ->
					htmlFiles.add(Triple(id, path, path))
				}
				
				return htmlFiles
			}
		} catch (e: ZipException) {
			// 如果标准 ZipFile 失败，尝试使用 ZipInputStream 直接读取
			try {
				// Failures of the stream route are rewrapped here with size and absolute path; the
				// sibling catch below does not see them.
				extractHtmlFilesWithZipInputStream(azw3File, htmlFiles)
				return htmlFiles
			} catch (e2: Exception) {
				// 警告：AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式
				// 标准 Java ZIP 库无法直接解析，需要使用专门的 MOBI 解析库
				// 建议：使用 Calibre 将 AZW3 转换为 EPUB，然后使用 EPUB 解析功能
				val detailedError = "文件大小: ${azw3File.length()} 字节, 路径: ${azw3File.absolutePath}"
				throw Exception("解析 AZW3 文件失败: ${e2.message}。$detailedError", e2)
			}
		} catch (e: Exception) {
			// 其他错误
			val detailedError = "文件大小: ${azw3File.length()} 字节, 路径: ${azw3File.absolutePath}"
			throw Exception("解析 AZW3 文件失败: ${e.message}。$detailedError", e)
		}
	}
	
	/**
	 * 使用 ZipInputStream 直接读取 AZW3 文件（处理 KF8 格式）
	 * 使用多种方法尝试读取 KF8 格式（可能是 ZIP 或 MOBI 格式）
	 */
	private fun extractHtmlFilesWithZipInputStream(azw3File: File, htmlFiles: MutableList<Triple<String, String, String>>) {
		// 首先尝试读取文件头，检查文件是否是 ZIP 格式
		val fileHeader = ByteArray(1024) // 读取前1KB用于检测
		// A single read fills at most 1024 bytes and may return fewer; fewer than 4 bytes,
		// including -1 for an empty file, is rejected because the signature checks below index up
		// to byte 3.
		val headerSize = azw3File.inputStream().use {
			val read = it.read(fileHeader)
			if (read < 4) throw Exception("文件太小，无法读取文件头")
			read
		}
		
		val headerHex = fileHeader.take(16).joinToString(" ") { "%02X".format(it) }
		console.log("Azw3Parser: 文件头（前16字节）: $headerHex")
		
		// 检查 ZIP 文件头（在前1KB中搜索）
		var zipHeaderOffset = -1
		// Looks for the two ZIP signature bytes followed by 0x03, 0x05 or 0x07, and requires four
		// bytes to be available from the match; the first hit gives the offset where archive data
		// begins.
		for (i in 0 until headerSize - 1) {
			if (fileHeader[i] == 0x50.toByte() && fileHeader[i + 1] == 0x4B.toByte() && i + 3 < headerSize) {
				val third = fileHeader[i + 2].toInt() and 0xFF
				if (third == 0x03 || third == 0x05 || third == 0x07) {
					zipHeaderOffset = i
					console.log("Azw3Parser: 在偏移 $i 处找到 ZIP 文件头")
					break
				}
			}
		}
		
		// 检查 MOBI 文件头
		val isMobiFormat = fileHeader[0] == 0x42.toByte() && fileHeader[1] == 0x4F.toByte() &&
			fileHeader[2] == 0x4F.toByte() && fileHeader[3] == 0x4B.toByte()
		
		// The whole-file search runs only when neither signature appears in the first block.
		if (zipHeaderOffset == -1 && !isMobiFormat) {
			// 如果在前1KB中没找到，搜索整个文件
			console.log("Azw3Parser: 在前1024字节中未找到 ZIP 头，尝试搜索整个文件...")
			zipHeaderOffset = findZipHeaderInFile(azw3File)
		}
		
		if (zipHeaderOffset == -1 && !isMobiFormat) {
			throw Exception(
				"文件中未找到 ZIP 文件头。文件头: $headerHex。" +
				"AZW3 文件可能需要使用专门的解析库（如 KindleUnpack）来解析。" +
				"建议：1) 使用 Calibre 将 AZW3 转换为 EPUB 格式 2) 或使用专门的 AZW3 解析库"
			)
		}
		
		// This check comes after the ZIP search, so a MOBI header ends the route with an error
		// even when a ZIP signature was found.
		if (isMobiFormat) {
			throw Exception(
				"检测到 MOBI 格式文件头。AZW3 文件可能使用了 MOBI 格式而不是 ZIP 格式。" +
				"标准 Java ZIP 库无法解析此类文件。建议：1) 使用 Calibre 将 AZW3 转换为 EPUB 格式 2) 或使用专门的 MOBI/AZW3 解析库（如 KindleUnpack）"
			)
		}
		
		// 尝试多种方式读取
		val entryContents = mutableMapOf<String, ByteArray>() // 先读取所有内容到内存
		val allFiles = mutableListOf<String>()
		var tempFile: File? = null
		
		try {
			// At offset 0 the original file is opened directly; a positive offset copies every
			// byte from that offset onward into a temporary file in the source's folder so the
			// archive starts at byte 0, e.g. offset 60 drops the first 60 bytes. The finally block
			// deletes the copy whether reading succeeds or throws.
			if (zipHeaderOffset > 0) {
				// 跳过前面的非ZIP数据，创建临时ZIP文件
				console.log("Azw3Parser: 跳过前 ${zipHeaderOffset} 字节，创建临时 ZIP 文件")
				tempFile = File.createTempFile("azw3_zip_", ".zip", azw3File.parentFile)
				
				azw3File.inputStream().use { input ->
					input.skip(zipHeaderOffset.toLong())
					tempFile.outputStream().use { output ->
						input.copyTo(output)
					}
				}
				
				console.log("Azw3Parser: 临时 ZIP 文件大小: ${tempFile.length()} 字节")
				
				// 尝试使用标准 ZipFile 读取
				try {
					// ZipFile relies on the central directory, while ZipInputStream walks local
					// entry headers from the front, so the stream reader is the second attempt on
					// the same copy.
					ZipFile(tempFile).use { zf ->
						readZipEntries(zf, allFiles, entryContents)
					}
				} catch (e: Exception) {
					console.log("Azw3Parser: ZipFile 失败，尝试 ZipInputStream: ${e.message}")
					// 如果 ZipFile 失败，尝试 ZipInputStream
					readZipInputStream(tempFile, allFiles, entryContents)
				}
			} else {
				// 直接使用 ZipFile
				ZipFile(azw3File).use { zf ->
					readZipEntries(zf, allFiles, entryContents)
				}
			}
			
			// An archive that yields no entries is reported as unreadable.
			if (allFiles.isEmpty()) {
				// 警告：如果无法读取 ZIP 文件列表，可能是 AZW3 (KF8) 格式的限制
				val detailedError = "文件头: $headerHex, 文件大小: ${azw3File.length()} 字节"
				throw Exception("无法解析 AZW3 文件。AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式，标准 Java ZIP 库无法直接解析。\n\n" +
					"解决方案：\n" +
					"1. 使用 Calibre 将 AZW3 转换为 EPUB 格式（推荐）\n" +
					"   - 下载 Calibre: https://calibre-ebook.com/\n" +
					"   - 导入 AZW3 文件\n" +
					"   - 右键选择「转换书籍」→ 选择 EPUB 格式\n" +
					"   - 转换后使用 EPUB 解析功能\n\n" +
					"2. 或者使用专门的 AZW3 解析工具\n" +
					"   - 参考: https://github.com/bfabiszewski/libmobi\n\n" +
					"文件信息：$detailedError")
			}
			
			// 调试：输出 ZIP 文件内容列表
			val contentList = allFiles.joinToString("\n")
			console.log("Azw3Parser: ZIP 文件内容列表:\n$contentList")
			
			// 查找容器文件（可能在不同的位置）
			val containerPaths = listOf(
				"META-INF/container.xml",
				"container.xml",
				"META-INF/container.xml",
				"OEBPS/META-INF/container.xml"
			)
			
			// The first listed path present among the entries read is used; names must match
			// exactly, letter case included.
			val containerContent = containerPaths.firstNotNullOfOrNull { path ->
				entryContents[path]
			}
			
			if (containerContent == null) {
				// 尝试查找其他可能的OPF文件
				val opfPaths = allFiles.filter { 
					it.endsWith(".opf", ignoreCase = true) || 
					it.contains("content.opf", ignoreCase = true) || 
					it.contains("package.opf", ignoreCase = true) 
				}
				
				if (opfPaths.isEmpty()) {
					// The error lists at most 20 entry names and appends "..." when there are
					// more.
					val allFilesList = allFiles.take(20).joinToString(", ")
					val moreFiles = if (allFiles.size > 20) "..." else ""
					throw Exception(
						"找不到 container.xml 或 OPF 文件。" +
						"ZIP 文件包含的文件: $allFilesList$moreFiles"
					)
				}
				
				// 直接使用找到的第一个OPF文件
				val opfPath = opfPaths[0]
				val opfContent = entryContents[opfPath]
					?: throw Exception("找不到 OPF 文件: $opfPath")
				
				val chapters = loadChaptersFromOpfContent(opfContent, opfPath)
				chapters.forEach { (id, path) ->
					htmlFiles.add(Triple(id, path, path))
				}
			} else {
				// The full-path from container.xml must name an entry exactly as stored, or the
				// lookup below fails and lists the first 20 names.
				val opfPath = findOpfPathFromContent(containerContent)
					?: throw Exception("无法从 container.xml 中找到 OPF 文件路径")
				
				val opfContent = entryContents[opfPath]
					?: throw Exception("找不到 OPF 文件: $opfPath。可用文件: ${allFiles.take(20).joinToString(", ")}")
				
				val chapters = loadChaptersFromOpfContent(opfContent, opfPath)
				chapters.forEach { (id, path) ->
					htmlFiles.add(Triple(id, path, path))
				}
			}
		} finally {
			// 清理临时文件
			tempFile?.delete()
		}
	}
	
	/**
	 * 从 ZipFile 读取所有条目
	 */
	private fun readZipEntries(zipFile: ZipFile, allFiles: MutableList<String>, entryContents: MutableMap<String, ByteArray>) {
		var entryCount = 0
		// Every entry is read fully into memory and keyed by name; a repeated name overwrites the
		// earlier bytes but appears twice in allFiles.
		for (entry in zipFile.entries()) {
			entryCount++
			allFiles.add(entry.name)
			// 读取文件内容到内存
			zipFile.getInputStream(entry).use { inputStream ->
				val content = inputStream.readBytes()
				entryContents[entry.name] = content
			}
		}
		console.log("Azw3Parser: 成功读取 $entryCount 个 ZIP 条目")
	}
	
	/**
	 * 从文件中查找 ZIP 文件头
	 */
	private fun findZipHeaderInFile(azw3File: File): Int {
		// Reads in 8 KB blocks and returns the absolute file offset of the first signature, or -1
		// when none is found before end of file.
		val buffer = ByteArray(8192) // 每次读取 8KB
		var position = 0
		
		azw3File.inputStream().use { input ->
			var bytesRead = input.read(buffer)
			// A block of one byte or less ends the loop; at end of file read returns -1, and the
			// +1 below turns that into 0.
			while (bytesRead > 1) {
				val last = bytesRead - 1
				// 在当前缓冲区中查找 ZIP 文件头
				for (i in 0 until last) {
					if (buffer[i] == 0x50.toByte() && buffer[i + 1] == 0x4B.toByte()) {
						// A match also needs the fourth byte inside the block, so i can be at most
						// bytesRead - 4.
						if (i + 3 < bytesRead) {
							val third = buffer[i + 2].toInt() and 0xFF
							if (third == 0x03 || third == 0x05 || third == 0x07) {
								console.log("Azw3Parser: 在偏移 ${position + i} 处找到 ZIP 文件头")
								return position + i
							}
						}
					}
				}
				
				// 保留最后一个字节到缓冲区开头以处理跨缓冲区的情况
				if (bytesRead > 0) {
					// The last byte moves to index 0 and the next read fills from index 1, so
					// buffer index 0 maps to file offset position; e.g. after a full first block
					// last is 8191, position becomes 8191 and buffer[0] holds file byte 8191.
					buffer[0] = buffer[last]
				}
				position += last
				bytesRead = input.read(buffer, 1, buffer.size - 1) + 1
			}
		}
		
		return -1
	}
	
	/**
	 * 使用 ZipInputStream 读取 ZIP 条目（可能处理 KF8 格式）
	 */
	private fun readZipInputStream(zipFile: File, allFiles: MutableList<String>, entryContents: MutableMap<String, ByteArray>) {
		var entryCount = 0
		// Entries come in local-header order; readBytes stops at the end of the current entry, and
		// closeEntry moves past it before nextEntry.
		ZipInputStream(zipFile.inputStream()).use { zipInput ->
			var entry = zipInput.nextEntry
			while (entry != null) {
				entryCount++
				allFiles.add(entry.name)
				
				// 读取文件内容到内存
				val content = zipInput.readBytes()
				entryContents[entry.name] = content
				
				zipInput.closeEntry()
				entry = zipInput.nextEntry
			}
		}
		console.log("Azw3Parser: ZipInputStream 成功读取 $entryCount 个 ZIP 条目")
	}
	
	/**
	 * 从 container.xml 内容查找 OPF 文件路径
	 */
	private fun findOpfPathFromContent(containerContent: ByteArray): String? {
		// Takes the first rootfile in the container namespace; DOM returns an empty string, not
		// null, for a missing full-path attribute, so null comes back only when there is no
		// rootfile at all.
		val factory = DocumentBuilderFactory.newInstance()
		factory.isNamespaceAware = true
		disableExternalEntities(factory)
		val builder = factory.newDocumentBuilder()
		
		containerContent.inputStream().use { stream ->
			val doc = builder.parse(stream)
			val rootfiles = doc.getElementsByTagNameNS(NS_CONTAINER, "rootfile")
			if (rootfiles.length > 0) {
				val rootfile = rootfiles.item(0) as Element
				return rootfile.getAttribute("full-path")
			}
		}
		
		return null
	}
	
	/**
	 * 从 OPF 文件加载章节列表
	 */
	private fun loadChaptersFromOpfContent(opfContent: ByteArray, opfPath: String): List<Triple<String, String, String>> {
		val chapters = mutableListOf<Triple<String, String, String>>()
		// Hrefs are resolved against the OPF's folder: "OEBPS/content.opf" gives "OEBPS", and a
		// root-level "content.opf" gives an empty folder.
		val opfDir = opfPath.substringBeforeLast("/", "")
		
		opfContent.inputStream().use { stream ->
			val factory = DocumentBuilderFactory.newInstance()
			factory.isNamespaceAware = true
			disableExternalEntities(factory)
			val builder = factory.newDocumentBuilder()
			val doc = builder.parse(stream)
		
			// 读取 manifest（包含所有资源列表）
			val manifest = mutableMapOf<String, String>()
			// Only the first manifest is read, and only its items in the OPF namespace.
			val manifestElements = doc.getElementsByTagNameNS(NS_OPF, "manifest")
			if (manifestElements.length > 0) {
				val manifestEl = manifestElements.item(0) as Element
				val items = manifestEl.getElementsByTagNameNS(NS_OPF, "item")
				for (i in 0 until items.length) {
					val item = items.item(i) as Element
					val id = item.getAttribute("id")
					val href = item.getAttribute("href")
					val mediaType = item.getAttribute("media-type")
					
					// 只处理 HTML 文件
					if (mediaType == "application/xhtml+xml" || mediaType == "text/html" ||
						href.endsWith(".xhtml", ignoreCase = true) || href.endsWith(".html", ignoreCase = true)) {
						// 修复文件名以匹配ZIP内部文件
						val fixedHref = when {
							// A leading slash is taken as relative to the archive root; otherwise
							// the href is joined to the OPF folder, e.g. "Text/ch1.xhtml" under
							// "OEBPS" becomes "OEBPS/Text/ch1.xhtml".
							href.startsWith("/") -> href.substring(1) // 移除开头的斜杠
							opfDir.isNotEmpty() -> {
								// 确保路径正确连接
								"$opfDir/$href"
							}
							else -> href
						}
						// Items qualify by media type or by an .xhtml or .html suffix; a repeated
						// id keeps the last href.
						manifest[id] = fixedHref
					}
				}
			}
			
			// 读取 spine（定义阅读顺序）
			val spineElements = doc.getElementsByTagNameNS(NS_OPF, "spine")
			// The spine sets chapter order; idrefs naming non-HTML or unknown items are skipped,
			// and an itemref listed twice yields two chapters.
			if (spineElements.length > 0) {
				val spineEl = spineElements.item(0) as Element
				val itemRefs = spineEl.getElementsByTagNameNS(NS_OPF, "itemref")
				for (i in 0 until itemRefs.length) {
					val itemRef = itemRefs.item(i) as Element
					val idref = itemRef.getAttribute("idref")
					manifest[idref]?.let { href ->
						chapters.add(Triple(idref, href, href))
					}
				}
			}
		}
		
		return chapters
	}
	
	/**
	 * 将翻译结果写回 AZW3 文件
	 * 优先使用 mobilib 库的 MobiParserBridge，如果不可用则使用 ZIP 方式作为后备方案
	 * @param azw3Path 原始 AZW3 文件路径
	 * @param outputPath 输出文件路径
	 * @param htmlContentsJson 修改后的 HTML 内容 JSON 字符串，格式：{ "htmlContents": { "路径": "内容" } }
	 * @return JSON 字符串，包含成功状态或错误信息
	 */
	@JvmStatic
	fun writeTranslationsToAzw3(
		azw3Path: String,
		outputPath: String,
		htmlContentsJson: String
	): String {
		try {
			val azw3File = File(azw3Path)
			if (!azw3File.exists()) {
				return createErrorResponse("源文件不存在: $azw3Path")
			}
			
			// 解析传入的 JSON 数据
			val jsonRoot = JSONObject(htmlContentsJson)
			// Malformed JSON has already thrown into the outer catch; a missing key returns an
			// error here, and a value that is not an object makes the next getJSONObject throw
			// into the same catch.
			if (!jsonRoot.has("htmlContents")) {
				return createErrorResponse("HTML 内容 JSON 格式错误，需要包含 htmlContents 字段")
			}
			// 校验 htmlContents 是否为 JSON 对象
			jsonRoot.getJSONObject("htmlContents")
			// The format defaults to "mobi" and is lower-cased before being passed on; the ZIP
			// fallback does not use it.
			val targetFormat = jsonRoot.optString("format", "mobi").lowercase()
			
			// 优先尝试使用 mobilib 库的 MobiParserBridge.saveTranslations
			try {
				
				// 尝试调用 mobilib 库的 saveTranslations（4 个参数）
				val mobiParserBridgeClass = Class.forName("io.fenbetor.mobilib.MobiParserBridge")
				// saveTranslations(source, output, format, json) receives the caller's JSON text
				// unchanged, and its string result is returned as-is.
				val saveTranslationsMethod = mobiParserBridgeClass.getMethod(
					"saveTranslations",
					String::class.java,
					String::class.java,
					String::class.java,
					String::class.java
				)
				
				val result = saveTranslationsMethod.invoke(
					null,
					azw3Path,
					outputPath,
					targetFormat,
					htmlContentsJson
				) as String
				
				return result
				
			} catch (e: ClassNotFoundException) {
				// mobilib 不可用，使用后备方案（ZIP 方式）
				console.log("MobiParserBridge 不可用，尝试使用 ZIP 方式写回")
				return writeTranslationsToAzw3WithZip(azw3Path, outputPath, htmlContentsJson)
			} catch (e: Exception) {
				// 记录详细的异常信息
				val errorMsg = e.cause?.message ?: e.message
				// Method.invoke wraps a failure from inside the call, so the cause carries the
				// useful message; a lookup failure has no cause and logs its own message. Either
				// way the ZIP route is tried next.
				console.log("使用 MobiParserBridge 写回失败: $errorMsg，尝试使用 ZIP 方式")
				return writeTranslationsToAzw3WithZip(azw3Path, outputPath, htmlContentsJson)
			}
			
		} catch (e: Exception) {
			return createErrorResponse("写回 AZW3 失败: ${e.message}", e)
		}
	}
	
	/**
	 * 使用 ZIP 方式写回 AZW3（后备方案）
	 */
	private fun writeTranslationsToAzw3WithZip(
		azw3Path: String,
		outputPath: String,
		htmlContentsJson: String
	): String {
		try {
			val azw3File = File(azw3Path)
			
			// 解析传入的 JSON 数据
			val htmlContents = JSONObject(htmlContentsJson).getJSONObject("htmlContents")
			
			// 读取原始 AZW3 文件（实际上是 ZIP 格式）
			ZipFile(azw3File).use { zipFile ->
				// 创建输出 AZW3 文件（实际上是 ZIP 格式）
				FileOutputStream(outputPath).use { outputStream ->
					ZipOutputStream(outputStream).use { zipOutput ->
						// 复制所有条目
						val entries = zipFile.entries()
						// Entries are rewritten in source order: one whose exact name is a key in
						// htmlContents gets that string as UTF-8 bytes, and every other entry is
						// copied byte for byte; keys that match no entry are ignored.
						while (entries.hasMoreElements()) {
							val entry = entries.nextElement()
							val entryPath = entry.name
							
							// 检查是否需要替换 HTML 内容
							if (htmlContents.has(entryPath)) {
								// 使用翻译后的内容
								val translatedContent = htmlContents.getString(entryPath)
								// A new ZipEntry carries only the name, so ZipOutputStream's
								// defaults replace the source entry's time and compression
								// settings.
								zipOutput.putNextEntry(ZipEntry(entryPath))
								zipOutput.write(translatedContent.toByteArray(Charsets.UTF_8))
								zipOutput.closeEntry()
							} else {
								// 复制原始内容
								zipFile.getInputStream(entry).use { inputStream ->
									zipOutput.putNextEntry(ZipEntry(entryPath))
									inputStream.copyTo(zipOutput)
									zipOutput.closeEntry()
								}
							}
						}
					}
				}
			}
			
			val result = JSONObject().apply {
				put("success", true)
				put("outputPath", outputPath)
			}
			
			return result.toString()
		} catch (e: Exception) {
			// 注意：AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式
			// 标准 ZIP 库无法直接处理，需要使用专门的 MOBI 解析库
			return createErrorResponse(
				"写回 AZW3 失败: 无法使用 ZIP 方式写回。AZW3 (KF8) 是 MOBI 格式的变体，不是纯 ZIP 格式，标准 Java ZIP 库无法直接处理。\n\n" +
				"解决方案：请确保 MobiParserBridge 可用，或使用 Calibre 将 AZW3 转换为 EPUB 格式。",
				e
			)
		}
	}
	
	/**
	 * 从 container.xml 中查找 OPF 文件路径
	 */
	private fun findOpfPath(zipFile: ZipFile): String? {
		val containerPath = "META-INF/container.xml"
		// Only the standard container location is consulted here; without it null is returned and
		// extractHtmlFiles raises its not-found error.
		val containerEntry = zipFile.getEntry(containerPath) ?: return null
		
		zipFile.getInputStream(containerEntry).use { stream ->
			val factory = DocumentBuilderFactory.newInstance()
			factory.isNamespaceAware = true
			disableExternalEntities(factory)
			val builder = factory.newDocumentBuilder()
			val doc = builder.parse(stream)
			
			val rootfiles = doc.getElementsByTagNameNS(NS_CONTAINER, "rootfile")
			if (rootfiles.length > 0) {
				val rootfile = rootfiles.item(0) as Element
				return rootfile.getAttribute("full-path")
			}
		}
		
		return null
	}
	
	/**
	 * 从 OPF 文件中加载章节列表
	 */
	private fun loadChaptersFromOpf(zipFile: ZipFile, opfPath: String): List<Triple<String, String, String>> {
		// A rootfile path that names no entry yields an empty list, so parseAzw3WithZip still
		// reports success with zero chapters.
		val opfEntry = zipFile.getEntry(opfPath) ?: return emptyList()
		val opfContent = zipFile.getInputStream(opfEntry).use { it.readBytes() }
		return loadChaptersFromOpfContent(opfContent, opfPath)
	}
	
	/**
	 * 将 AZW3 文件转换为 EPUB 格式
	 * 使用 mobilib 的 MOBI 转换功能
	 */
	@JvmStatic
	fun convertToEpub(azw3Path: String, outputPath: String): String {
		try {
			val azw3File = File(azw3Path)
			if (!azw3File.exists()) {
				return createErrorResponse("源文件不存在: $azw3Path")
			}

			// AZW3 (KF8) 主要是 MOBI 格式的变体
			// 优先使用 mobilib 库的 MobiParserBridge
			try {
				// 首先解析 AZW3 文件获取结构信息
				val mobiParserBridgeClass = Class.forName("io.fenbetor.mobilib.MobiParserBridge")
				// Uses the single-argument parseMobi, unlike the two-argument call tried first in
				// parseAzw3.
				val parseMobiMethod = mobiParserBridgeClass.getMethod("parseMobi", String::class.java)
				
				val parseResult = parseMobiMethod.invoke(null, azw3Path) as String
				val parseJson = JSONObject(parseResult)
				
				// 获取所有章节内容（解析失败时内容为空）
				val htmlContents = JSONObject()
				// Text is collected only from a successful parse: each entry with a non-empty
				// chapterPath and fullPath whose fullPath file exists is read as UTF-8 and keyed
				// by chapterPath. Otherwise htmlContents stays empty and the save still runs.
				if (parseJson.optBoolean("success", false)) {
					val htmlFiles = parseJson.optJSONArray("htmlFiles")
					if (htmlFiles != null) {
						for (i in 0 until htmlFiles.length()) {
							val file = htmlFiles.getJSONObject(i)
							val chapterPath = file.optString("chapterPath", "")
							val fullPath = file.optString("fullPath", "")
							
							if (chapterPath.isNotEmpty() && fullPath.isNotEmpty()) {
								val htmlFile = File(fullPath)
								if (htmlFile.exists()) {
									val content = htmlFile.readText(Charsets.UTF_8)
									htmlContents.put(chapterPath, content)
								}
							}
						}
					}
				}
				
				// 使用 mobilib 的 saveTranslations 方法转换为 EPUB
				val saveTranslationsMethod = mobiParserBridgeClass.getMethod(
					"saveTranslations",
					String::class.java,
					String::class.java,
					String::class.java,
					String::class.java
				)
				
				val jsonRoot = JSONObject().apply {
					put("htmlContents", htmlContents)
				}
				val htmlContentsJson = jsonRoot.toString()
				
				// "epub" is passed as the format, and the result string is returned unchanged.
				val result = saveTranslationsMethod.invoke(
					null,
					azw3Path,
					outputPath,
					"epub",
					htmlContentsJson
				) as String
				
				return result
				
			} catch (e: ClassNotFoundException) {
				// Conversion has no ZIP fallback, so a missing class ends with an error JSON.
				return createErrorResponse("AZW3 转 EPUB 功能需要 mobilib 库。请确保 mobilib-release.aar 已包含在项目中。")
			} catch (e: Exception) {
				// 记录详细的异常信息
				val errorMsg = e.cause?.message ?: e.message
				return createErrorResponse("转换失败: $errorMsg")
			}
			
		} catch (e: Exception) {
			return createErrorResponse("转换失败: ${e.message}", e)
		}
	}
	
	/**
	 * 关闭 XML 外部实体与外部 DTD 的加载，解析器不支持的特性忽略
	 */
	private fun disableExternalEntities(factory: DocumentBuilderFactory) {
		// Each feature is set on its own, so one name the parser rejects does not stop the others
		// from being applied.
		listOf(
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		).forEach { feature ->
			try {
				factory.setFeature(feature, false)
			} catch (e: Exception) {
				// 当前解析器不支持该特性
			}
		}
	}
	
	/**
	 * 创建错误响应 JSON
	 */
	private fun createErrorResponse(message: String, exception: Exception? = null): String {
		// Produces e.g. {"success":false,"error":"...","exception":"ZipException","detail":"..."};
		// the exception fields are left out when no exception is given, and detail is left out
		// when its message is null.
		val error = JSONObject().apply {
			put("success", false)
			put("error", message)
			exception?.let {
				put("exception", it::class.java.simpleName)
				it.message?.let { msg -> put("detail", msg) }
			}
		}
		return error.toString()
	}
}
