/*
 * Lazily parses the dict.bin asset into a map from cppId to its position in local_words, then
 * answers batch queries. Requested ids are grouped into shards of 5000 positions, and each shard
 * asset needed is loaded once into a cache: XOR with a repeating key, zlib inflate, then parse the
 * "id|text" lines. Results come back as one string per requested id, in request order. The
 * singleton keeps the map and the cache for the life of the process, so later calls reuse them.
 */
package io.fenbetor.dict

import android.content.Context
import io.dcloud.uts.console
import org.json.JSONArray
import org.json.JSONObject

/**
 * 纯 Kotlin 单例：词典数据查询
 */
class WordDataBridge private constructor() {

	companion object {
		@Volatile
		private var instance: WordDataBridge? = null

		fun getInstance(): WordDataBridge {
			// Double-checked locking: the volatile read skips the lock once the instance exists,
			// and the second check inside stops two racing threads from each creating one.
			return instance ?: synchronized(this) {
				instance ?: WordDataBridge().also { instance = it }
			}
		}

		private const val LOCAL_SHARD_SIZE = 5000 // 常用词数据分片大小
	}

	// ========== 常用词索引映射表 ==========
	private var localWordsArray: IntArray? = null // dict.bin 中的 local_words 数组（cppId 列表）
	/**
	 * Non-null only after dict.bin has been parsed successfully, so it doubles as the loaded flag.
	 */
	private var cppIdToLocalIndex: Map<Int, Int>? = null // cppId -> 在 local_words 数组中的索引

	/**
	 * Maps shard index to (cppId -> text). A shard whose asset failed to load is never added, so a
	 * later call tries it again.
	 */
	private val shardCache = mutableMapOf<Int, Map<Int, String>>()
	private val loadLock = Any()

	// ========== 初始化/加载 ==========
	private fun ensureDictBinLoaded(context: Context) {
		if (cppIdToLocalIndex != null) return

		synchronized(loadLock) {
			if (cppIdToLocalIndex != null) return

			try {
				console.log("[WordDataBridge] 开始加载 dict.bin")
				val inputStream = context.assets.open("dict.bin")
				val bytes = inputStream.readBytes()
				inputStream.close()

				// Only the JSON layout is accepted; any first byte other than '{' is rejected
				// before parsing.
				if (bytes[0].toInt() and 0xFF != '{'.code) {
					throw Exception("不支持旧格式的 dict.bin")
				}

				val dictStr = String(bytes, Charsets.UTF_8)
				val rootObj = JSONObject(dictStr)
				val localWordsArr = rootObj.getJSONArray("local_words")

				// 构建 cppId -> 索引 映射
				val arr = IntArray(localWordsArr.length())
				val map = mutableMapOf<Int, Int>()
				for (i in 0 until localWordsArr.length()) {
					arr[i] = localWordsArr.getInt(i)
					// If an id repeats in local_words, its later position overwrites the earlier
					// one.
					map[arr[i]] = i
				}
				localWordsArray = arr
				cppIdToLocalIndex = map

				console.log("[WordDataBridge] dict.bin 加载完成: ${localWordsArr.length()} 个常用词")
			} catch (e: Exception) {
				console.log("[WordDataBridge] 加载 dict.bin 失败: ${e.message}")
				// Rethrown so the caller's catch builds the error response. The map stays null, so
				// the next call retries the load.
				throw e
			}
		}
	}

	// ========== 批量同步查询 ==========
	/**
	 * 批量同步查询精简数据
	 *
	 * @param params JSON: {cppIds: [id1, id2, ...]}
	 * @returns JSON: {results: [content1, content2, ...]}
	 *
	 * 返回格式说明：
	 * - 未找到：返回 ""
	 */
	fun queryLiteDataBatchSync(context: Context, params: String): String {
		return try {
			ensureDictBinLoaded(context)
			val map = cppIdToLocalIndex ?: return "{\"results\": []}"

			val json = JSONObject(params)
			val cppIdsArray = json.getJSONArray("cppIds")
			val results = arrayOfNulls<String>(cppIdsArray.length())

			// 按分片分组
			val shardGroups = mutableMapOf<Int, MutableList<Pair<Int, Int>>>()

			for (i in 0 until cppIdsArray.length()) {
				val cppId = cppIdsArray.getInt(i)
				val local_index = map[cppId]
				if (local_index != null) {
					// Example: position 12345 / 5000 gives shard 2, which is read from
					// dict_lite_02.bin.
					val shardIdx = local_index / LOCAL_SHARD_SIZE
					if (!shardGroups.containsKey(shardIdx)) {
						shardGroups[shardIdx] = mutableListOf()
					}
					shardGroups[shardIdx]?.add(Pair<Int, Int>(i, cppId))
				} else {
					// Ids absent from local_words get "" at once and never touch a shard.
					results[i] = ""
				}
			}

			// 加载所有需要的分片
			for (shardIdx in shardGroups.keys) {
				if (!shardCache.containsKey(shardIdx)) {
					loadLocalShard(context, shardIdx)
				}
			}

			// 查询本地分片
			for ((shardIdx, group) in shardGroups) {
				val shard = shardCache[shardIdx]
				for ((origIdx, cppId) in group) {
					// A shard that is missing and an id missing from its shard both yield "", so
					// every result slot holds a string.
					val content = shard?.get(cppId) ?: ""
					results[origIdx] = content
				}
			}

			val resultsArr = JSONArray()
			for (i in 0 until results.size) {
				resultsArr.put(results[i])
			}
			val resultJson = JSONObject()
			resultJson.put("results", resultsArr)
			resultJson.toString()

		} catch (e: Exception) {
			console.log("[WordDataBridge] queryLiteDataBatchSync 错误: ${e.message}")
			"{\"results\": [], \"error\": ${JSONObject.quote(e.message.toString())}}"
		}
	}

	// ========== 常用词分片加载 ==========
	private fun loadLocalShard(context: Context, shardIdx: Int) {
		if (shardCache.containsKey(shardIdx)) return
		try {
			// padStart gives two digits, so shard 3 reads dict_lite_03.bin and shard 12 reads
			// dict_lite_12.bin.
			val shardFilename = "dict_lite_${shardIdx.toString().padStart(2, '0')}.bin"
			console.log("[WordDataBridge] 加载分片: $shardFilename")

			val inputStream = context.assets.open(shardFilename)
			val obfuscated = inputStream.readBytes()
			inputStream.close()

			val compressed = xorDecrypt(obfuscated)
			val decompressed = zlibDecompress(compressed)
			val content = String(decompressed, Charsets.UTF_8)

			val shardMap = mutableMapOf<Int, String>()
			var lineCount = 0

			for (line in content.split('\n')) {
				if (line.isEmpty()) continue
				val separatorIdx = line.indexOf('|')
				// Lines with no '|', or with '|' at the start, are skipped. Text after the first
				// '|' is kept whole, even if it contains more '|' characters.
				if (separatorIdx > 0) {
					val localIdStr = line.substring(0, separatorIdx)
					val localId = localIdStr.toIntOrNull()
					if (localId != null) {
						shardMap[localId] = line.substring(separatorIdx + 1)
						lineCount++
					}
				}
			}

			shardCache[shardIdx] = shardMap
			console.log("[WordDataBridge] 分片加载完成: $shardFilename, 单词数: $lineCount")

		} catch (e: Exception) {
			console.log("[WordDataBridge] 加载分片 $shardIdx 失败: ${e.message}")
		}
	}

	// ========== XOR 脱密 ==========
	private val XOR_KEY: ByteArray = "REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8)

	private fun xorDecrypt(data: ByteArray): ByteArray {
		val result = ByteArray(data.size)
		for (i in data.indices) {
			// The key repeats every XOR_KEY.size bytes, and applying the same XOR twice restores
			// the input.
			result[i] = (data[i].toInt() xor XOR_KEY[i % XOR_KEY.size].toInt()).toByte()
		}
		return result
	}

	// ========== zlib 解压 ==========
	private fun zlibDecompress(data: ByteArray): ByteArray {
		val decompressor = java.util.zip.Inflater()
		decompressor.setInput(data)
		val baos = java.io.ByteArrayOutputStream()
		val buffer = ByteArray(8192)
		// Output is gathered in 8192-byte chunks until the inflater reports the end of the stream.
		while (!decompressor.finished()) {
			val count = decompressor.inflate(buffer)
			baos.write(buffer, 0, count)
		}
		decompressor.end()
		return baos.toByteArray()
	}
}
