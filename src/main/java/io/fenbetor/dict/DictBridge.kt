/*
 * Exposes a dictionary to callers through static methods that report their results via callbacks.
 * Each query method first calls triggerInitIfNeeded. It copies w.bin from assets into filesDir
 * once, then asks DictModule to load it, and the module's callback updates the shared
 * isInitialized and isInitializing flags. Until isInitialized is true, queries answer with
 * placeholders instead of calling DictModule. decompressShardAsync needs no loaded dictionary: it
 * decodes a shard with DictShardDecoder on a new thread and posts a JSON result to the main
 * looper.
 */
package io.fenbetor.dict

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import io.fenbetor.dictlib.DictModule

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

/**
 * 词典模块 JavaBridge
 * 负责词典的初始化加载、索引查询、前缀搜索与分片解码。
 */
object DictBridge {
    private var isInitialized = false
    private var isInitializing = false
    /**
     * Set only once, to the application context of the first caller; later calls leave it
     * unchanged.
     */
    private var context: Context? = null

    private fun ensureContext(ctx: Context) {
        if (context == null) context = ctx.applicationContext
    }

    private fun triggerInitIfNeeded(ctx: Context) {
        ensureContext(ctx)
        // isInitializing blocks a second load while the first is pending. A failed load clears
        // both flags, so the next query starts another attempt.
        if (isInitialized || isInitializing) return
        isInitializing = true

        // 从 assets 复制 w.bin 到私有目录（首次使用时）
        val wFile = File(ctx.filesDir, "w.bin")
        // The copy runs only when the file is absent, so an existing w.bin is reused as it is.
        if (!wFile.exists()) {
            try {
                ctx.assets.open("w.bin").use { input ->
                    FileOutputStream(wFile).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                Log.e("DictBridge", "复制 w.bin 失败", e)
                // Removes a partly written copy; otherwise the exists check above would skip
                // copying on the next attempt and load a truncated file.
                wFile.delete()
                isInitializing = false
                return
            }
        }

        // 构造参数传给 DictModule
        val params = JSONObject().apply {
            put("dictFilePath", wFile.absolutePath)
            put("cacheFilePath", File(ctx.filesDir, "dict_cache_v3.bin").absolutePath)
        }
        Log.d("DictBridge", "📚 开始加载词典: ${wFile.absolutePath}")

        // The flags change only inside this callback. Code 0 means loaded; any other code, or a
        // result that cannot be parsed, leaves isInitialized false, so a later query triggers a
        // new load.
        DictModule.getInstance().loadDict(ctx, params.toString()) { resultJson ->
            try {
                val result = JSONObject(resultJson)
                if (result.getInt("code") == 0) {
                    Log.d("DictBridge", "✅ 词典加载成功，大小: ${result.getInt("dictSize")}")
                    isInitialized = true
                } else {
                    Log.e("DictBridge", "❌ 词典加载失败: ${result.getString("message")}")
                    isInitialized = false
                }
            } catch (e: Exception) {
                Log.e("DictBridge", "❌ 解析加载结果失败", e)
                isInitialized = false
            }
            isInitializing = false
        }
    }

    /**
     * 查询单个词的分片索引
     */
    @JvmStatic
    fun getWordIndex(context: Context, word: String, callback: (String) -> Unit) {
        triggerInitIfNeeded(context)
        // A query that arrives before the load callback has set isInitialized gets the placeholder
        // "_".
        if (!isInitialized) {
            callback("_")
            return
        }
        val index = DictModule.getInstance().getWordIndex(word)
        callback(index)
    }

    /**
     * 批量查询分片索引
     * 参数格式：{"words": ["词1", "词2"]}
     */
    @JvmStatic
    fun getWordIndexBatch(context: Context, paramsJson: String, callback: (String) -> Unit) {
        try {
            val json = JSONObject(paramsJson)
            val wordsArray = json.getJSONArray("words")
            val words = mutableListOf<String>()
            for (i in 0 until wordsArray.length()) {
                words.add(wordsArray.getString(i))
            }

            triggerInitIfNeeded(context)
            if (!isInitialized) {
                // Returns one "_" per requested word, separated by spaces; for example, three
                // words give "_ _ _". The words are parsed before this point so that their count
                // is known.
                callback(words.map { "_" }.joinToString(" "))
                return
            }

            // DictModule receives all the words as one string, separated by spaces.
            val wordStr = words.joinToString(" ")
            val result = DictModule.getInstance().getWordIndexBatch(wordStr)
            callback(result)
        } catch (e: Exception) {
            Log.e("DictBridge", "getWordIndexBatch 解析失败", e)
            // Malformed JSON or a missing "words" array yields a single "_", whatever the number
            // of words.
            callback("_")
        }
    }

    /**
     * 前缀搜索
     * 参数格式：{"prefix": "zhong", "maxResults": 20}
     */
    @JvmStatic
    fun prefixSearch(context: Context, paramsJson: String, callback: (String) -> Unit) {
        try {
            val json = JSONObject(paramsJson)
            val prefix = json.getString("prefix")
            // Falls back to 20 when the field is absent.
            val maxResults = json.optInt("maxResults", 20)

            triggerInitIfNeeded(context)
            if (!isInitialized) {
                callback("")
                return
            }

            val result = DictModule.getInstance().prefixSearch(prefix, maxResults)
            callback(result)
        } catch (e: Exception) {
            Log.e("DictBridge", "prefixSearch 解析失败", e)
            callback("")
        }
    }

    /**
     * 异步解码分片数据
     * 参数格式：{"path": "/path/to/shard"} 或 {"data": "base64..."}
     */
    @JvmStatic
    fun decompressShardAsync(params: String, callback: (String) -> Unit) {
        // 后台线程执行
        Thread {
            try {
                val json = JSONObject(params)
                var result: DictShardDecoder.DecodeResult

                // When both "path" and "data" are present, "path" wins.
                if (json.has("path")) {
                    val path = json.getString("path")
                    result = DictShardDecoder.decodeFile(path)
                } else if (json.has("data")) {
                    val base64 = json.getString("data")
                    // Input that is not valid Base64 throws IllegalArgumentException, which the
                    // catch below turns into an error result.
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    result = DictShardDecoder.decodeBytes(bytes)
                } else {
                    result = DictShardDecoder.DecodeResult(false, error = "缺少 'path' 或 'data' 参数")
                }

                val resultJson = JSONObject().apply {
                    put("success", result.success)
                    if (result.success) {
                        put("version", result.version)
                        put("text", result.text)
                    } else {
                        // Uses a generic message when the decoder gave no error text.
                        put("error", result.error ?: "解压失败")
                    }
                }
                // 返回 UI 线程
                Handler(Looper.getMainLooper()).post {
                    callback(resultJson.toString())
                }
            } catch (e: Exception) {
                val errJson = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "解压失败")
                }
                // Parse and decode exceptions also reach the callback on the main thread, with
                // success set to false.
                Handler(Looper.getMainLooper()).post {
                    callback(errJson.toString())
                }
            }
        }.start()
    }
}
