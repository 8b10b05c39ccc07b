package uts.sdk.modules.fenbetorDict

import io.dcloud.uts.UTSAndroid
import io.fenbetor.dict.DictBridge
import io.fenbetor.dict.NerBridge
import io.fenbetor.dict.PhraseBridge
import io.fenbetor.dict.WordDataBridge
import io.fenbetor.dict.WordSegmenter

/**
 * 按路径查询词组索引
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "word": "你好",
 *   "tags": ["decompressed"]
 * }
 *
 * callback 入参: {"index": number}
 * -1 表示未找到
 */
val getWordIndex: (options: MyApiOptions) -> Unit = getWordIndex@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("_")
        return@getWordIndex
    }

    DictBridge.getWordIndex(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * 按路径批量查询词组索引
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "words": ["你好", "世界"],
 *   "tags": ["decompressed"]
 * }
 *
 * callback 入参: {"results": {"你好": number, "世界": number}}
 * -1 表示未找到
 */
val getWordIndexBatch: (options: MyApiOptions) -> Unit = getWordIndexBatch@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("_")
        return@getWordIndexBatch
    }

    DictBridge.getWordIndexBatch(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * 按路径前缀检索词组
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "word": "你",
 *   "limit": 30,
 *   "tags": ["decompressed"]
 * }
 *
 * callback 入参: {"words": ["你好", "你们", ...]}
 */
val prefixSearch: (options: MyApiOptions) -> Unit = prefixSearch@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("")
        return@prefixSearch
    }

    DictBridge.prefixSearch(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * 使用路径版本分段接口
 *
 * options.params 为 JSON 字符串，包含字典根路径（如 "/storage/emulated/0/Android/data/com.example.app/files/uni-app/dict/"）、
 * 要分段的文本、标签列表（如 ["decompressed"]）与最大结果数。
 *
 * callback 入参为分段结果 JSON 字符串，格式：
 *         {"tokens":[{"word":"你","start":0,"end":1,"index":35454},...],"totalTokens":5,"coverage":0.8}
 * 上下文为空时回调 {"error": "Context is null"}
 */
val segmentWords: (options: MyApiOptions) -> Unit = segmentWords@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("{\"error\": \"Context is null\"}")
        return@segmentWords
    }

    WordSegmenter.segmentWithPath(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * 查询词组数据
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "word": "你好",
 *   "tags": ["decompressed"]
 * }
 *
 * callback 入参: {"word": "你好", "pinyin": "nǐ hǎo", "english": "hello", "gradeLevel": "1", "frequency": 8000}
 */
val queryPhrase: (options: MyApiOptions) -> Unit = queryPhrase@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("{\"error\": \"Context is null\"}")
        return@queryPhrase
    }

    PhraseBridge.queryPhrase(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * NER 实体识别查询
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "word": "北京"
 * }
 *
 * callback 入参: {"found": true, "word": "北京"}
 * 或 {"found": false, "word": "北京"}
 */
val queryNer: (options: MyApiOptions) -> Unit = queryNer@{ options ->
    val context = UTSAndroid.uniActivity
    if (context == null) {
        options.callback?.invoke("{\"error\": \"Context is null\"}")
        return@queryNer
    }

    NerBridge.getInstance().queryNer(context, options.params) { result ->
        options.callback?.invoke(result)
    }
}

/**
 * 异步解压单个分片的 shard.json.gz
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "shardKey": "candidate_corrections"
 * }
 *
 * callback 入参: {"success": true, "shardKey": "...", "sourcePath": "...", "targetPath": "..."} 或 {"success": false, "error": "..."}
 */
fun decompressShardAsync(options: MyApiOptions) {
    try {
        DictBridge.decompressShardAsync(options.params) { result ->
            options.callback?.invoke(result)
        }
    } catch (e: Throwable) {
        options.callback?.invoke("{\"success\": false, \"error\": \"解压失败: ${e.message}\"}")
    }
}

/**
 * 批量获取词组字面信息（word + pinyin + pinyinNumber + english + gradeLevel + traditional）
 *
 * params JSON: {
 *   "dictRootPath": "/path/to/dict/",
 *   "words": ["你好", "世界", "吃"]
 * }
 *
 * 返回: {"results":[{"word":"你好","pinyin":"nǐ hǎo","pinyinNumber":"ni3 hao3","english":"hello","gradeLevel":"1","frequency":8000,"traditional":""},...]}
 * 上下文为空时返回 {"results": []}
 *
 * @param params JSON 字符串参数
 * @return 批量词组数据 JSON 字符串
 */
fun queryLiteDataBatchSync(params: String): String {
    val context = UTSAndroid.uniActivity
    if (context == null) {
        return "{\"results\": []}"
    }

    return WordDataBridge.getInstance().queryLiteDataBatchSync(context, params)
}

// =============================================================================
// JS 注册适配层：以 UTSCallback 为入参
// =============================================================================

fun getWordIndexByJs(options: MyApiOptionsJSONObject) {
    getWordIndex(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun getWordIndexBatchByJs(options: MyApiOptionsJSONObject) {
    getWordIndexBatch(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun prefixSearchByJs(options: MyApiOptionsJSONObject) {
    prefixSearch(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun decompressShardAsyncByJs(options: MyApiOptionsJSONObject) {
    decompressShardAsync(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun segmentWordsByJs(options: MyApiOptionsJSONObject) {
    segmentWords(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun queryPhraseByJs(options: MyApiOptionsJSONObject) {
    queryPhrase(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun queryNerByJs(options: MyApiOptionsJSONObject) {
    queryNer(MyApiOptions(options.params) { result -> options.callback?.invoke(result) })
}

fun queryLiteDataBatchSyncByJs(params: String): String {
    return queryLiteDataBatchSync(params)
}
