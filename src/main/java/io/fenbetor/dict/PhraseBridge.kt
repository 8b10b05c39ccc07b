/*
 * Loads a phrase table once from the app asset phrase.bin: a 4-byte little-endian version header,
 * then a body that is XOR-decoded with a repeating key, zlib-inflated and parsed as a JSON array
 * of records. buildIndexes turns the parsed list into three lookup maps: by id, by lowercased full
 * name, and by lowercased word to phrase ids. Each internal lookup calls ensureLoaded first, reads
 * a map, and returns its string result through withContext on Dispatchers.Main. queryPhrase only
 * launches a closure on the IO-backed scope.
 */
package io.fenbetor.dict

import android.content.Context
import io.dcloud.uts.console
import java.util.zip.Inflater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 短语桥接对象 — 提供短语查询能力。
 *
 * 数据来自自定义二进制数据文件（phrase.bin：短语表），
 * 查询结果以竖线分隔的记录字符串返回。
 */
object PhraseBridge {

    // ========== 数据模型 ==========

    data class PhraseRecord(
        val id: Int,
        val name: String,
        val type: Int,
        val explains: String?
    ) {
        /**
         * Builds "id|type|name|explains" and writes a null explains as empty, so id 7, type 2,
         * name "by the way" with no explains gives "7|2|by the way|".
         */
        fun toRawString(): String {
            val sb = StringBuilder()
            sb.append(id).append('|')
            sb.append(type).append('|')
            sb.append(name).append('|')
            sb.append(explains ?: "")
            return sb.toString()
        }
    }

    /**
     * These fields stay null until ensureLoaded fills them, and every lookup reads them only after
     * that call.
     */
    private var phrases: List<PhraseRecord>? = null
    private var phraseMap: Map<Int, PhraseRecord>? = null
    private var nameIndex: Map<String, PhraseRecord>? = null
    private var wordIndex: Map<String, List<Int>>? = null
    private var version = 0
    private var isLoaded = false

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later queries can still
     * start.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * xorDecrypt applies these bytes cyclically across the whole payload.
     */
    private val XOR_KEY = "YOUR_XOR_KEY_HERE".toByteArray(Charsets.UTF_8)

    // ========== 异步查询入口 ==========

    /**
     * 查询短语 — 在后台异步执行，结果通过回调返回。
     */
    fun queryPhrase(context: Context, params: String, callback: (String) -> Unit) {
        loadScope.launch(block = PhraseBridgeQueryPhraseClosure(params, context, callback))
    }

    internal suspend fun getPhraseByIdInternal(context: Context, id: String, callback: (String) -> Unit) {
        try {
            ensureLoaded(context)
            // A value that is not an integer, such as "12a", takes the early return and never
            // reaches phraseMap.
            val intId = id.toIntOrNull()
            if (intId == null) {
                withContext(Dispatchers.Main, PhraseBridgeGetPhraseByIdInternalClosure2(callback))
                return
            }
            // "_" is the reply for an id that is not in the table.
            val result = phraseMap?.get(intId)?.toRawString() ?: "_"
            withContext(Dispatchers.Main, PhraseBridgeGetPhraseByIdInternalClosure3(callback, result))
        } catch (e: Exception) {
            console.error("[PhraseBridge] getPhraseByIdInternal 错误: ${e.message}")
            withContext(Dispatchers.Main, PhraseBridgeGetPhraseByIdInternalClosure4(callback))
        }
    }

    internal suspend fun findPhraseInternal(context: Context, phrase: String, callback: (String) -> Unit) {
        try {
            ensureLoaded(context)
            // The query is trimmed and lowercased here, but stored names are only lowercased, so a
            // stored name with outer spaces can never match.
            val lowerName = phrase.trim().lowercase()
            val result = nameIndex?.get(lowerName)?.toRawString() ?: "_"
            withContext(Dispatchers.Main, PhraseBridgeFindPhraseInternalClosure2(callback, result))
        } catch (e: Exception) {
            console.error("[PhraseBridge] findPhraseInternal 错误: ${e.message}")
            withContext(Dispatchers.Main, PhraseBridgeFindPhraseInternalClosure3(callback))
        }
    }

    internal suspend fun findPhrasesByWordInternal(context: Context, word: String, callback: (String) -> Unit) {
        try {
            ensureLoaded(context)
            val lowerWord = word.trim().lowercase()
            val ids = wordIndex?.get(lowerWord)
            // Matching ids are joined by spaces, so [3, 17] becomes "3 17". An unknown word gives
            // an empty string.
            val result = if (ids.isNullOrEmpty()) ""
                else ids.joinToString(" ")
            withContext(Dispatchers.Main, PhraseBridgeFindPhrasesByWordInternalClosure2(callback, result))
        } catch (e: Exception) {
            console.error("[PhraseBridge] findPhrasesByWordInternal 错误: ${e.message}")
            withContext(Dispatchers.Main, PhraseBridgeFindPhrasesByWordInternalClosure3(callback))
        }
    }

    // ========== 数据加载 ==========

    internal suspend fun ensureLoaded(context: Context) {
        // This is double-checked loading. The unlocked test is the fast path, and the recheck
        // under the lock stops a second thread from parsing again after the first finishes.
        if (isLoaded) return
        synchronized(this) {
            if (isLoaded) return
            console.log("[PhraseBridge] 开始加载 phrase.bin")
            // A file shorter than 4 bytes makes the header reads throw, and the calling lookup's
            // catch handles it. Header bytes 0x02 0x01 0x00 0x00 give version 258.
            val rawData = readAssetFile(context, "phrase.bin")

            // 前 4 字节为小端序版本号
            version = (rawData[0].toInt() and 0xFF) or
                    ((rawData[1].toInt() and 0xFF) shl 8) or
                    ((rawData[2].toInt() and 0xFF) shl 16) or
                    ((rawData[3].toInt() and 0xFF) shl 24)
            console.log("[PhraseBridge] 版本号: $version")

            // The XOR must be undone before inflating, because the inflater needs the plain zlib
            // stream.
            val encrypted = rawData.copyOfRange(4, rawData.size)
            val decompressed = zlibDecompress(xorDecrypt(encrypted))
            val jsonStr = String(decompressed, Charsets.UTF_8)
            console.log("[PhraseBridge] JSON 长度: ${jsonStr.length}")

            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<PhraseRecord>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    PhraseRecord(
                        id = obj.getInt("id"),
                        name = obj.getString("n"),
                        type = obj.getInt("t"),
                        explains = obj.optString("e", null)
                    )
                )
            }
            phrases = list
            buildIndexes()
            // This flag is set only after the indexes exist, so a parse failure leaves it false
            // and the next call retries the load.
            isLoaded = true
            console.log("[PhraseBridge] 加载完成: ${list.size} 个短语")
        }
    }

    private fun buildIndexes() {
        val idMap = mutableMapOf<Int, PhraseRecord>()
        val nameMap = mutableMapOf<String, PhraseRecord>()
        val wordMap = mutableMapOf<String, MutableList<Int>>()

        // A repeated id or name overwrites the earlier entry in idMap and nameMap, while wordMap
        // keeps adding ids.
        phrases?.forEach { phrase ->
            idMap[phrase.id] = phrase
            val lowerName = phrase.name.lowercase()
            nameMap[lowerName] = phrase

            // 为短语中的每个单词建立反向索引
            val words = lowerName.split(Regex("\\s+"))
            // "a piece of cake" indexes "piece", "of" and "cake" but skips "a". A word that
            // appears twice in one phrase adds that id twice.
            words.forEach { word ->
                if (word.length >= 2) { // 忽略单字符词
                    wordMap.getOrPut(word) { mutableListOf() }.add(phrase.id)
                }
            }
        }

        phraseMap = idMap
        nameIndex = nameMap
        wordIndex = wordMap
        console.log("[PhraseBridge] 索引构建完成: phraseMap=${idMap.size}, nameIndex=${nameMap.size}, wordIndex=${wordMap.size}")
    }

    // ========== 解密辅助 ==========

    private fun readAssetFile(context: Context, fileName: String): ByteArray {
        return context.assets.open(fileName).readBytes()
    }

    /**
     * With a key of length k, byte i is XORed with key[i % k]. The output has the same length as
     * the input.
     */
    private fun xorDecrypt(data: ByteArray): ByteArray {
        val keyLen = XOR_KEY.size
        return ByteArray(data.size) { i ->
            (data[i].toInt() xor XOR_KEY[i % keyLen].toInt()).toByte()
        }
    }

    private fun zlibDecompress(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val output = mutableListOf<Byte>()
        val buffer = ByteArray(8192)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            // A zero count means the inflater needs more input or a dictionary, so the loop stops
            // and returns whatever bytes were produced so far.
            if (count == 0) break
            output.addAll(buffer.take(count))
        }
        // end releases the inflater's native memory, and the inflater is not used after this.
        inflater.end()
        return output.toByteArray()
    }
}
