/*
 * Wraps the native MOBI library exposed through MobiJni behind entry points that always answer
 * with a JSON string and report failures as {"success": false, "error": ...} instead of throwing.
 * parseMobi opens a book (init, load, parse RAWML), writes each non-blank flow part to
 * chapter_N.html in a .mobi_temp folder and returns their paths with title and author.
 * saveTranslations takes edited HTML keyed by those chapter ids. For epub it converts the source
 * to a temporary EPUB and rewrites its zip entries; for mobi or azw3 it updates flow parts in
 * place and has the native side write the book. Each method that opens native handles releases
 * them in a finally block, freeing the RAWML handle before the data handle.
 */
package io.fenbetor.mobilib

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * MOBI/AZW3 解析器桥接类
 */
object MobiParserBridge {
    private const val TAG = "MobiParserBridge"

    /**
     * 解析 MOBI/AZW3 文件并返回 HTML 内容
     *
     * @param mobiPath MOBI/AZW3 文件路径
     * @return JSON 格式的 HTML 内容信息
     */
    @JvmStatic
    fun parseMobi(mobiPath: String): String {
        // An empty outputDir makes the overload below place .mobi_temp beside the source file.
        return parseMobi(mobiPath, "")
    }

    /**
     * 解析 MOBI/AZW3 文件并返回 HTML 内容
     *
     * @param mobiPath MOBI/AZW3 文件路径
     * @param outputDir 输出目录（可选），如果为空则使用源文件所在目录
     * @return JSON 格式的 HTML 内容信息
     */
    @JvmStatic
    fun parseMobi(mobiPath: String, outputDir: String): String {
        // Any exception, including one thrown by a native call or a file write, ends up in the
        // catch below as an error JSON; early returns inside the inner try still pass through its
        // finally.
        return try {
            val mobiFile = File(mobiPath)
            if (!mobiFile.exists()) {
                return createErrorResponse("文件不存在: $mobiPath")
            }

            // 检测文件类型（简单检测）
            val fileFormat = detectFileFormat(mobiFile)
            // Null comes back only when the extension is not one of the five known ones and native
            // detection also yields nothing or throws.
            if (fileFormat == null) {
                return createErrorResponse("不支持的文件格式。支持格式: azw3, mobi, azw, azw4, prc")
            }

            // 初始化 MOBI 数据结构
            val mobiDataPtr = MobiJni.nativeInit()
            // A zero handle means nothing was allocated, so this return happens before the try
            // whose finally frees native memory.
            if (mobiDataPtr == 0L) {
                return createErrorResponse("初始化 MOBI 数据失败")
            }

            // Kept at zero until parsing hands back a handle, so the finally frees RAWML only when
            // one exists.
            var rawmlPtr = 0L
            try {
                // 加载文件
                val loadResult = MobiJni.nativeLoadFile(mobiDataPtr, mobiPath)
                if (loadResult != 0) {
                    val errorMsg = "加载文件失败，错误码: $loadResult"
                    return createErrorResponse(errorMsg)
                }

                // 解析 RAWML（提取 HTML 内容）
                val rawmlPtrArray = longArrayOf(0L)
                // The one-element array is an out parameter: the native side stores the new RAWML
                // handle in slot 0.
                val parseResult = MobiJni.nativeParseRawml(mobiDataPtr, rawmlPtrArray)
                rawmlPtr = rawmlPtrArray[0]
                // A nonzero code and a zero handle both count as failure; if parsing failed but
                // still stored a handle, rawmlPtr is already set and the finally frees it.
                if (parseResult != 0 || rawmlPtr == 0L) {
                    val errorMsg = "解析文件失败，错误码: $parseResult 或 RAWML 指针无效"
                    return createErrorResponse(errorMsg)
                }

                // 获取 HTML 章节数量
                val flowPartsCount = MobiJni.nativeGetFlowPartsCount(mobiDataPtr, rawmlPtr)
                if (flowPartsCount == 0) {
                    return createErrorResponse("未找到 HTML 内容")
                }

                Log.d(TAG, "检测到 $flowPartsCount 个 HTML 章节")

                // Either value may be null, in which case the key is simply left out of metadata
                // below.
                val title = MobiJni.nativeGetTitle(mobiDataPtr)
                val author = MobiJni.nativeGetAuthor(mobiDataPtr)

                // 创建临时目录
                val tempDir = if (outputDir.isNotEmpty()) {
                    File(outputDir, ".mobi_temp")
                } else {
                    File(mobiFile.parent, ".mobi_temp")
                }
                // Each parse wipes the whole temp folder, so chapter files from an earlier parse
                // into the same folder are gone afterwards.
                if (tempDir.exists()) {
                    tempDir.deleteRecursively()
                }
                // The result of mkdirs is not checked; if the folder cannot be made, writeText
                // below throws and the outer catch reports it.
                tempDir.mkdirs()

                // 返回结果
                val result = JSONObject()
                result.put("success", true)
                result.put("format", fileFormat)

                // 直接使用 FlowParts 数组（所有 HTML 内容）
                val htmlFiles = JSONArray()

                // Blank parts are skipped but keep their index, so numbering can have gaps: five
                // parts with part 2 blank yield chapter_0, 1, 3, 4 and totalChapters 4.
                for (i in 0 until flowPartsCount) {
                    val partContent = MobiJni.nativeGetFlowPartContent(mobiDataPtr, rawmlPtr, i)
                    if (partContent == null || partContent.isBlank()) {
                        continue
                    }

                    // The index embedded here is what saveAsMobi and saveAsEpub later parse back
                    // out of the caller's keys, so the naming must stay in step with them.
                    val partFileName = "chapter_$i.html"
                    val partFile = File(tempDir, partFileName)
                    partFile.writeText(partContent, Charsets.UTF_8)

                    // 添加到 htmlFiles 数组
                    val htmlFileObj = JSONObject()
                    htmlFileObj.put("chapterIndex", i)
                    htmlFileObj.put("chapterId", "chapter_$i")
                    htmlFileObj.put("chapterPath", partFileName)
                    // chapterPath is relative to the temp folder, fullPath is absolute.
                    htmlFileObj.put("fullPath", partFile.absolutePath)
                    htmlFiles.put(htmlFileObj)
                }

                // Reached when every flow part was null or blank.
                if (htmlFiles.length() == 0) {
                    return createErrorResponse("无法提取 HTML 内容")
                }

                result.put("htmlFiles", htmlFiles)

                // 添加总章节数
                result.put("totalChapters", htmlFiles.length())

                // 元数据
                val metadata = JSONObject()
                if (title != null) metadata.put("title", title)
                if (author != null) metadata.put("author", author)
                result.put("metadata", metadata)

                // The string is built before the finally releases the native handles.
                return result.toString()

            } finally {
                // 清理资源（包括 rawmlPtr）
                if (rawmlPtr != 0L) {
                    // The RAWML handle is released before the data handle it was parsed from.
                    MobiJni.nativeFreeRawml(rawmlPtr)
                }
                MobiJni.nativeFree(mobiDataPtr)
            }

        } catch (e: Exception) {
            // createErrorResponse adds the exception class name and message as well.
            createErrorResponse("解析失败: ${e.message}", e)
        }
    }

    /**
     * 将校对后的内容保存为指定格式
     *
     * @param mobiPath 源 MOBI/AZW3 文件路径
     * @param outputPath 输出文件路径
     * @param format 输出格式: "epub", "mobi", "azw3"
     * @param htmlContentsJson HTML 内容映射：`{"htmlContents": {...}}`
     * @return JSON 格式的返回结果 `{"success": true, "outputPath": "..."}` 或 `{"success": false, "error": "..."}`
     */
    @JvmStatic
    fun saveTranslations(
        mobiPath: String,
        outputPath: String,
        format: String,
        htmlContentsJson: String
    ): String {
        return try {
            val mobiFile = File(mobiPath)
            if (!mobiFile.exists()) {
                return createErrorResponse("源文件不存在: $mobiPath")
            }

            // Format matching ignores case; "azw3" and "mobi" share one path.
            when (format.lowercase()) {
                "epub" -> saveAsEpub(mobiPath, outputPath, htmlContentsJson)
                "azw3", "mobi" -> saveAsMobi(mobiPath, outputPath, htmlContentsJson)
                else -> createErrorResponse("不支持的输出格式: $format。支持格式: epub, mobi, azw3")
            }
        } catch (e: Exception) {
            // A malformed htmlContentsJson or one lacking "htmlContents" throws a JSONException
            // inside the save methods and is reported here.
            createErrorResponse("保存失败: ${e.message}", e)
        }
    }

    /**
     * 保存为 EPUB 格式
     */
    private fun saveAsEpub(
        mobiPath: String,
        outputPath: String,
        htmlContentsJson: String
    ): String {
        // getJSONObject throws if the "htmlContents" key is missing or not an object.
        val htmlContentsWrapper = JSONObject(htmlContentsJson)
        val htmlContents = htmlContentsWrapper.getJSONObject("htmlContents")
        // The temporary EPUB sits next to the output file and is named with the current
        // millisecond time.
        val tempEpub = File(File(outputPath).parent, "temp_${System.currentTimeMillis()}.epub")

        // 初始化 MOBI 数据
        val mobiDataPtr = MobiJni.nativeInit()
        if (mobiDataPtr == 0L) {
            return createErrorResponse("初始化 MOBI 数据失败")
        }

        var rawmlPtr = 0L
        try {

            val loadResult = MobiJni.nativeLoadFile(mobiDataPtr, mobiPath)
            if (loadResult != 0) {
                return createErrorResponse("加载文件失败，错误码: $loadResult")
            }

            // Parse rawml first
            val rawmlPtrArray = longArrayOf(0L)
            val parseResult = MobiJni.nativeParseRawml(mobiDataPtr, rawmlPtrArray)
            rawmlPtr = rawmlPtrArray[0]
            if (parseResult != 0 || rawmlPtr == 0L) {
                return createErrorResponse("解析文件失败，错误码: $parseResult 或 RAWML 指针无效")
            }
            Log.d(TAG, "RAWML 解析成功，rawmlPtr: $rawmlPtr")

            // Convert to EPUB first
            val convertResult = MobiJni.nativeConvertToEpub(mobiDataPtr, tempEpub.absolutePath)
            // The conversion reads from the loaded data handle and writes the complete EPUB to the
            // temporary path.
            if (convertResult != 0) {
                return createErrorResponse("转换为 EPUB 失败，错误码: $convertResult")
            }

            // Use htmlContents replacement to write translated content
            // Convert htmlContents from {"chapter_0": "content"} to {"OEBPS/part00000.html": "content"}
            val convertedHtmlContents = JSONObject()
            // Keys are mapped to the converter's part names: "chapter_3" or "chapter_3.html"
            // becomes 3 and then "OEBPS/part00003.html"; a key whose remainder is not an integer
            // is skipped.
            for (key in htmlContents.keys()) {
                val content = htmlContents.getString(key)
                val partIndex = key.replace("chapter_", "").replace(".html", "").toIntOrNull() ?: continue
                val partName = String.format("OEBPS/part%05d.html", partIndex)
                convertedHtmlContents.put(partName, content)
            }

            val htmlReplacements = JSONObject()
            htmlReplacements.put("htmlContents", convertedHtmlContents)

            // The replacement map is serialised again because writeTranslationsToEpubInternal
            // takes the same JSON shape as its input.
            val writeResult = writeTranslationsToEpubInternal(
                tempEpub.absolutePath,
                outputPath,
                htmlReplacements.toString()
            )

            // Clean up temporary EPUB file
            tempEpub.delete()

            // The temporary EPUB has already been deleted whether the rewrite succeeded or not.
            return writeResult
        } finally {
            // 清理 MOBI 解析器资源
            if (rawmlPtr != 0L) {
                MobiJni.nativeFreeRawml(rawmlPtr)
            }
            MobiJni.nativeFree(mobiDataPtr)
        }
    }

    /**
     * 使用 htmlContents replacement 方式将校对结果写回 EPUB 文件
     */
    private fun writeTranslationsToEpubInternal(
        epubPath: String,
        outputPath: String,
        htmlContentsJson: String
    ): String {
        // Any I/O or JSON failure during the rewrite is returned as an error JSON, not thrown to
        // saveAsEpub.
        try {
            val epubFile = File(epubPath)
            if (!epubFile.exists()) {
                return createErrorResponse("临时 EPUB 文件不存在: $epubPath")
            }

            val htmlContentsWrapper = JSONObject(htmlContentsJson)
            val htmlContents = htmlContentsWrapper.getJSONObject("htmlContents")

            // Decompress EPUB and create new EPUB by replacing HTML files
            ZipFile(epubFile).use { epub ->
                val entries = epub.entries()
                // The output file is created or overwritten; entries are copied in their original
                // order, so the position of mimetype is preserved.
                FileOutputStream(outputPath).use { fileOut ->
                    ZipOutputStream(fileOut).use { out ->
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            val entryName = entry.name

                            // Check if this entry should be replaced
                            if (htmlContents.has(entryName)) {
                                // Use replaced content
                                val replacedContent = htmlContents.getString(entryName)
                                // A replaced entry keeps its exact name and uses the default
                                // compression; replacement keys that match no existing entry add
                                // nothing.
                                out.putNextEntry(ZipEntry(entryName))
                                out.write(replacedContent.toByteArray(Charsets.UTF_8))
                                out.closeEntry()
                            } else {
                                // Copy original entry
                                epub.getInputStream(entry).use { input ->
                                    out.putNextEntry(ZipEntry(entryName).apply {
                                        // EPUB 要求 mimetype 不压缩存储
                                        if (entryName == "mimetype") { method = ZipEntry.STORED; size = entry.size; crc = entry.crc }
                                    })
                                    // For the STORED mimetype entry, ZipOutputStream needs size
                                    // and CRC set before putNextEntry, so they are copied from the
                                    // source; every other copied entry is compressed again.
                                    input.copyTo(out)
                                    out.closeEntry()
                                }
                            }
                        }
                    }
                }
            }

            val result = JSONObject()
            result.put("success", true)
            result.put("outputPath", outputPath)
            return result.toString()
        } catch (e: Exception) {
            return createErrorResponse("EPUB 写回失败: ${e.message}", e)
        }
    }

    /**
     * 保存为 MOBI/AZW3 格式
     */
    private fun saveAsMobi(
        mobiPath: String,
        outputPath: String,
        htmlContentsJson: String
    ): String {
        val htmlContentsWrapper = JSONObject(htmlContentsJson)
        // As in saveAsEpub, a missing "htmlContents" key throws here and saveTranslations reports
        // it.
        val htmlContents = htmlContentsWrapper.getJSONObject("htmlContents")

        // 初始化 MOBI 数据
        val mobiDataPtr = MobiJni.nativeInit()
        if (mobiDataPtr == 0L) {
            return createErrorResponse("初始化 MOBI 数据失败")
        }

        var rawmlPtr = 0L
        try {
            // 加载文件
            val loadResult = MobiJni.nativeLoadFile(mobiDataPtr, mobiPath)
            if (loadResult != 0) {
                return createErrorResponse("加载文件失败，错误码: $loadResult")
            }

            // 解析 RAWML
            val rawmlPtrArray = longArrayOf(0L)
            val parseResult = MobiJni.nativeParseRawml(mobiDataPtr, rawmlPtrArray)
            rawmlPtr = rawmlPtrArray[0]
            if (parseResult != 0 || rawmlPtr == 0L) {
                return createErrorResponse("解析文件失败，错误码: $parseResult 或 RAWML 指针无效")
            }

            // 获取当前 flow parts 数量
            val flowPartsCount = MobiJni.nativeGetFlowPartsCount(mobiDataPtr, rawmlPtr)
            // Without any flow part no chapter index could pass the range check below.
            if (flowPartsCount == 0) {
                return createErrorResponse("未找到 HTML 内容")
            }

            Log.d(TAG, "开始更新 $flowPartsCount 个 flow parts")

            // 遍历 htmlContents，更新对应的 flow parts
            var updatedCount = 0
            val keys = htmlContents.keys()
            while (keys.hasNext()) {
                val chapterId = keys.next()
                val htmlContent = htmlContents.getString(chapterId)

                // 从 chapterId 提取章节索引（假设格式为 "chapter_0", "chapter_1" 等）
                val chapterIndex = chapterId.replace("chapter_", "").replace(".html", "").toIntOrNull()
                // With flowPartsCount 5 only 0 to 4 are accepted; "chapter_5" or "intro" is logged
                // and skipped rather than failing the save.
                if (chapterIndex == null || chapterIndex < 0 || chapterIndex >= flowPartsCount) {
                    Log.w(TAG, "无效的章节索引: $chapterId")
                    continue
                }

                // 更新对应的 flow part
                val updateResult = MobiJni.nativeUpdateFlowPartContent(rawmlPtr, chapterIndex, htmlContent)
                // Zero is the native success code; a failed part is only logged so the remaining
                // parts are still tried.
                if (updateResult == 0) {
                    updatedCount++
                    Log.d(TAG, "更新 flow part $chapterIndex 成功")
                } else {
                    Log.w(TAG, "更新 flow part $chapterIndex 失败，错误码: $updateResult")
                }
            }

            // When no part was updated, nothing is written to outputPath.
            if (updatedCount == 0) {
                return createErrorResponse("没有成功更新任何 flow part")
            }

            Log.d(TAG, "成功更新 $updatedCount 个 flow parts，开始写入文件")

            // 写入文件
            val writeResult = MobiJni.nativeWriteMobiFile(mobiDataPtr, outputPath)
            // The native writer serialises the data handle, which is expected to carry the updated
            // flow parts.
            if (writeResult != 0) {
                return createErrorResponse("写入 MOBI 文件失败，错误码: $writeResult")
            }

            val result = JSONObject()
            result.put("success", true)
            result.put("outputPath", outputPath)
            // Counts only parts whose native update returned zero, not every key sent in.
            result.put("updatedChapters", updatedCount)
            return result.toString()
        } finally {
            // 清理资源
            if (rawmlPtr != 0L) {
                MobiJni.nativeFreeRawml(rawmlPtr)
            }
            MobiJni.nativeFree(mobiDataPtr)
        }
    }

    /**
     * 保存校对后的内容到 MOBI 文件
     *
     * @param mobiPath 原始 MOBI/AZW3 文件路径
     * @param outputPath 输出文件路径
     * @param htmlContentsJson 校对后的 HTML 内容 JSON
     * @return JSON 格式的返回结果 `{"success": true, "outputPath": "..."}`
     */
    @JvmStatic
    fun writeTranslationsToMobi(
        mobiPath: String,
        outputPath: String,
        htmlContentsJson: String
    ): String {
        // Always goes through the mobi branch, so the azw3 and mobi outputs share one code path.
        return saveTranslations(mobiPath, outputPath, "mobi", htmlContentsJson)
    }

    /**
     * 检测文件格式
     */
    private fun detectFileFormat(file: File): String? {
        // 简单检测：检查文件扩展名
        val fileName = file.name.lowercase()
        // The extension is checked first, and only names with other extensions reach the native
        // detector.
        return when {
            fileName.endsWith(".azw3") -> "azw3"
            fileName.endsWith(".mobi") -> "mobi"
            fileName.endsWith(".azw") -> "azw"
            fileName.endsWith(".azw4") -> "azw4"
            fileName.endsWith(".prc") -> "prc"
            else -> {
                // 交由原生层检测
                try {
                    // Whatever string the native detector returns is used as the format; an
                    // exception yields null, which parseMobi reports as unsupported.
                    MobiJni.nativeDetectFormat(file.absolutePath)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String, exception: Exception? = null): String {
        // With an exception, its simple class name is added and detail is its message, or empty
        // when the message is null.
        val result = JSONObject()
        result.put("success", false)
        result.put("error", message)
        if (exception != null) {
            result.put("exception", exception.javaClass.simpleName)
            result.put("detail", exception.message ?: "")
        }
        return result.toString()
    }
}
