/*
 * Loads a compressed word-frequency dictionary from app assets once, then splits runs of letters
 * and digits into likely English words by maximizing the summed log10 probability of each word
 * given the one before it. ensureLoaded must finish before performSegmentation or
 * performSmartSegmentation runs, because scoring reads the shared unigrams, bigrams and total that
 * parseDictContent fills. Dictionary bytes flow from readAssetFile through decompressData into
 * parseDictContent. Segmentation cleans the text, cuts it into windows, and runs a memoized
 * recursive search over prefix splits. performSmartSegmentation wraps that search so original
 * casing and non-alphanumeric characters survive around the inserted spaces.
 */
package io.fenbetor.dict

import android.content.Context

import io.dcloud.uts.console

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * WordSegmenter - 基于 unigram/bigram 词频的英文分词器
 *
 * 实现特性：
 * 1. 加载 segen.bin 词典文件（支持解压）
 * 2. 解析 unigrams 和 bigrams 分数
 * 3. 使用 Straight Search 算法进行分词
 * 4. Clean 和 SmartSegment 功能
 */
object WordSegmenter {

    // 词典数据结构
    private var unigrams: MutableMap<String, Double> = mutableMapOf()
    /**
     * Keys are "first second" joined by one space, the same form score builds for lookups; values
     * are 2 raised to the stored code.
     */
    private var bigrams: MutableMap<String, Double> = mutableMapOf()
    /**
     * Sum of all unigram scores and the denominator that turns raw scores into probabilities;
     * stays 0.0 until a parse completes.
     */
    private var total: Double = 0.0
    /**
     * Set only after parsing returns, so an exception during loading leaves it false and a later
     * call tries again.
     */
    private var isLoaded: Boolean = false

    // 搜索限制：单个词的最大长度
    private const val LIMIT: Int = 24

    // 协程作用域
    private val loadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // alphabet 小写
    private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789".toSet()
    // alphaAll 大小写
    private val alphaAll = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toSet()
    // 大写
    private val upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toSet()

    /**
     * 分词并返回结果（通过回调）
     */
    fun segmentWithPath(context: Context, params: String, completion: (String) -> Unit) {
        // Returns at once; the block runs on the shared IO scope, and SupervisorJob keeps one
        // failed launch from cancelling the scope for later calls.
        loadScope.launch(block = WordSegmenterSegmentWithPathClosure(params, context, completion))
    }

    /**
     * 确保词典已加载
     */
    internal suspend fun ensureLoaded(context: Context) {
        // Lock-free fast path for the common already-loaded case.
        if (isLoaded) return

        synchronized(this) {
            // Second check inside the lock, so concurrent first callers load the dictionary only
            // once.
            if (isLoaded) return
            try {
                console.log("[WordSegmenter] 开始加载词典")

                // 读取 segen.bin 文件
                val segenBinData = readAssetFile(context, "segen.bin")
                console.log("[WordSegmenter] 文件大小: ${segenBinData.size} bytes")

                // 尝试解压缩 segen.bin
                val decompressedData = decompressData(segenBinData)
                if (decompressedData == null) {
                    console.error("[WordSegmenter] 解压失败")
                    throw Exception("Failed to decompress segen.bin")
                }
                console.log("[WordSegmenter] 解压成功，大小: ${decompressedData.size} bytes")

                // 解析解压后的内容
                val text = String(decompressedData, Charsets.UTF_8)
                console.log("[WordSegmenter] 文本长度: ${text.length} chars")

                // 解析词典
                parseDictContent(text)

                isLoaded = true
                console.log("[WordSegmenter] 词典加载完成")
            } catch (e: Exception) {
                console.error("[WordSegmenter] 加载词典失败: ${e.message}")
                e.printStackTrace()
                // Rethrown after logging so the caller sees the failure rather than an empty
                // dictionary.
                throw e
            }
        }
    }

    /**
     * 读取 asset 文件
     */
    private fun readAssetFile(context: Context, fileName: String): ByteArray {
        val inputStream: InputStream = context.assets.open(fileName)
        // Reads the whole asset into memory; decompression needs the complete byte array.
        val bytes = inputStream.readBytes()
        inputStream.close()
        return bytes
    }

    /**
     * 尝试解压缩数据
     * 支持多种压缩格式：gzip, zlib, raw deflate
     */
    private fun decompressData(data: ByteArray): ByteArray? {
        // 尝试 1: 标准 zlib/deflate
        var result = tryDecompress(data, false)
        // Formats are tried in order zlib, raw deflate, gzip; the first non-null result wins, and
        // null comes back only when all three fail.
        if (result != null) return result

        // 尝试 2: raw deflate (nowrap)
        result = tryDecompress(data, true)
        if (result != null) return result

        // 尝试 3: gzip
        result = tryGzipDecompress(data)
        if (result != null) return result

        return null
    }

    /**
     * 尝试使用 Inflater 解压
     * @param nowrap true 表示 raw deflate, false 表示 zlib
     */
    private fun tryDecompress(data: ByteArray, nowrap: Boolean): ByteArray? {
        try {
            // nowrap true skips the zlib header and checksum, which is the only difference between
            // the first two attempts.
            val inflater = Inflater(nowrap)
            inflater.setInput(data)

            val outputStream = ArrayList<Byte>()
            val buffer = ByteArray(8192)

            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // Because all input is supplied up front, a zero-byte inflate while input or a
                // preset dictionary is needed means nothing more can be produced, so the loop
                // stops with whatever came out so far.
                if (count == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        break
                    }
                }
                // take(count) keeps only the bytes written in this round, not stale bytes from
                // earlier rounds left in the buffer.
                outputStream.addAll(buffer.take(count))
            }

            inflater.end()

            // Empty output counts as failure so decompressData moves on to the next format.
            if (outputStream.isEmpty()) return null
            return outputStream.toByteArray()
        } catch (e: Exception) {
            // Any exception, such as a format error when the header does not match, just means
            // this format does not fit.
            return null
        }
    }

    /**
     * 尝试使用 GZIPInputStream 解压
     */
    private fun tryGzipDecompress(data: ByteArray): ByteArray? {
        try {
            val inputStream = ByteArrayInputStream(data)
            val gzipStream = GZIPInputStream(inputStream)
            return gzipStream.readBytes()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * 解析词典内容
     * 格式：header 行 "<tag> uniCount biCount extraCount"，
     * 随后依次为 unigrams、extra words、bigrams
     */
    private fun parseDictContent(text: String) {
        console.log("[WordSegmenter] 开始解析词典内容")

        // 使用迭代器逐行读取
        val lines = text.lineSequence().iterator()

        if (!lines.hasNext()) {
            console.error("[WordSegmenter] 词典内容为空")
            return
        }

        // 读取 header
        val header = lines.next()
        // Fields 1 to 3 hold the unigram, bigram and extra counts, but the sections follow in the
        // order unigrams, extras, bigrams; for example "t 3 2 1" means 3 unigram lines, then 1
        // extra, then 2 bigram lines. Field 0 is never read.
        val headerParts = header.split(" ")
        // With fewer than four fields parsing stops and both maps stay empty.
        if (headerParts.isEmpty() || headerParts.size < 4) {
            console.error("[WordSegmenter] Header 格式错误")
            return
        }

        // 解析计数
        val uniCount = headerParts[1].toIntOrNull() ?: 0
        val biCount = headerParts[2].toIntOrNull() ?: 0
        val extraCount = headerParts[3].toIntOrNull() ?: 0
        console.log("[WordSegmenter] uniCount=$uniCount, biCount=$biCount, extraCount=$extraCount")

        // 读取 unigrams
        val extrasList = mutableListOf<String>()
        for (i in 0 until uniCount) {
            // When the text ends early, the remaining sections also read nothing because they
            // share the exhausted iterator.
            if (!lines.hasNext()) break

            val line = lines.next()
            // 以最后一个冒号分割词与分数
            val colonIdx = line.lastIndexOf(':')
            if (colonIdx < 0) continue

            val word = line.substring(0, colonIdx)
            val codeStr = line.substring(colonIdx + 1)
            // A bad code skips the line but still uses up one of uniCount, and the word gets no
            // index in extrasList.
            val code = codeStr.toIntOrNull() ?: continue

            // The code is a base-2 exponent: code 10 gives 1024.0 and code -1 gives 0.5.
            val score = 2.0.pow(code.toDouble())
            unigrams[word] = score
            // Bigram lines refer to words by position in extrasList: unigrams come first and
            // extras follow. A skipped unigram line therefore shifts every later index.
            extrasList.add(word)
        }
        console.log("[WordSegmenter] Unigrams 解析完成: ${unigrams.size}")

        // 读取 extras
        for (i in 0 until extraCount) {
            if (!lines.hasNext()) break
            val extra = lines.next()
            // Empty extra lines still count toward extraCount but get no index.
            if (extra.isNotEmpty()) {
                extrasList.add(extra)
            }
        }
        console.log("[WordSegmenter] Extra words 解析完成: ${extrasList.size}")

        // 读取 bigrams
        for (i in 0 until biCount) {
            if (!lines.hasNext()) break

            val line = lines.next()
            val colonIdx = line.lastIndexOf(':')
            if (colonIdx < 0) continue

            val prefixPart = line.substring(0, colonIdx)
            val code = line.substring(colonIdx + 1)

            // prefixPart 格式为 "idx0,idx1"，使用 indexOf 查找逗号
            val commaIdx = prefixPart.indexOf(',')
            if (commaIdx < 0) continue

            val idx0Str = prefixPart.substring(0, commaIdx)
            val idx0 = idx0Str.toIntOrNull()
            val idx1Str = prefixPart.substring(commaIdx + 1)
            val idx1 = idx1Str.toIntOrNull()
            val codeVal = code.toIntOrNull()

            if (idx0 == null || idx1 == null || codeVal == null) continue
            if (idx0 >= extrasList.size || idx1 >= extrasList.size) continue

            val key0 = extrasList[idx0]
            val key1 = extrasList[idx1]
            val score = 2.0.pow(codeVal.toDouble())

            val fullKey = "$key0 $key1"
            bigrams[fullKey] = score
        }
        console.log("[WordSegmenter] Bigrams 解析完成: ${bigrams.size}")

        // 计算总分
        total = unigrams.values.sum()
        console.log("[WordSegmenter] Total score: $total")
    }

    /**
     * 计算单词分数
     */
    private fun score(word: String, previous: String? = null): Double {
        // With a known pair the result is the conditional probability P(word | previous) =
        // (bigram/total) / (unigram(previous)/total). For example, bigram 8, previous unigram 64
        // and total 1024 give 0.125. If either entry is missing it falls back to the plain unigram
        // score.
        if (previous != null) {
            val bigramKey = "$previous $word"
            val freq = bigrams[bigramKey]
            val prevFreq = unigrams[previous]

            if (freq != null && prevFreq != null) {
                return freq / total / score(previous)
            }
            return score(word)
        } else {
            val freq = unigrams[word]
            if (freq != null) {
                return freq / total
            }
            // Unknown words get a probability that shrinks tenfold per character, so long unknown
            // runs lose to splits into known words: total 1000 and length 3 give 10/(1000*1000) =
            // 1e-5.
            return 10.0 / (total * 10.0.pow(word.length.toDouble()))
        }
    }

    /**
     * 使用 Straight Search 算法进行分词
     * @param text 输入文本
     * @return 分词结果列表
     */
    internal fun performSegmentation(text: String): List<String> {
        // clean lowercases and keeps only a–z and 0–9, so "Hi, Bob!" becomes "hibob".
        val cleaned = clean(text)
        val result = mutableListOf<String>()
        var leftover = ""

        var offset = 0
        while (offset < cleaned.length) {
            // Windows of 250 characters bound the recursion depth and cache size; 600 characters
            // give windows 0–250, 250–500 and 500–600.
            val end = offset + 250
            val chunk = cleaned.substring(offset, min(end, cleaned.length))
            // Each window restarts the context at "<s>" and is prefixed with the held-back tail of
            // the previous result.
            val searchResult = search(leftover + chunk, previous = "<s>")
            val words = searchResult.second

            // Holding back the last five words, rejoined without spaces, lets a word cut at the
            // window edge be re-split together with the next window's text.
            if (words.size > 5) {
                result.addAll(words.dropLast(5))
                leftover = words.takeLast(5).joinToString("")
            } else {
                result.addAll(words)
                leftover = ""
            }

            offset = end
        }

        // The final tail, left over only when the last window yielded more than five words, is
        // searched on its own.
        if (leftover.isNotEmpty()) {
            val searchResult = search(leftover, previous = "<s>")
            result.addAll(searchResult.second)
        }

        return result
    }

    /**
     * 递归搜索最优分词路径
     */
    private fun search(
        text: String,
        previous: String,
        cache: MutableMap<String, Pair<Double, List<String>>> = mutableMapOf()
    ): Pair<Double, List<String>> {
        if (text.isEmpty()) {
            return Pair(0.0, emptyList())
        }

        var best: Pair<Double, List<String>>? = null

        // Each split adds log10 of the prefix's probability given previous to the best score of
        // the rest given that prefix, so the recursion depth equals the number of words chosen.
        for ((prefix, suffix) in divide(text)) {
            val currentScore = log10(score(prefix, previous))
            // The key includes the prefix because the suffix's best split depends on the word
            // before it; the NUL separator cannot appear in cleaned text, so keys stay distinct.
            val cacheKey = "$suffix\u0000$prefix"

            // The one cache map is passed down the whole recursion of a single top-level call, so
            // each (suffix, previous word) pair is solved once.
            val (suffixScore, suffixWords) = cache.getOrPut(cacheKey) {
                search(suffix, prefix, cache)
            }

            val totalScore = currentScore + suffixScore

            // The strict comparison keeps the earlier, shorter prefix when two splits score
            // exactly the same.
            if (best == null || totalScore > best.first) {
                val newWords = listOf(prefix) + suffixWords
                best = Pair(totalScore, newWords)
            }
        }

        return best ?: Pair(0.0, emptyList())
    }

    /**
     * 分割字符串
     */
    private fun divide(text: String): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        // Prefixes never exceed LIMIT characters; "abc" yields (a, bc), (ab, c) and (abc, "").
        val maxIdx = min(text.length, LIMIT)

        for (pos in 1..maxIdx) {
            val prefix = text.substring(0, pos)
            val suffix = text.substring(pos)
            result.add(Pair(prefix, suffix))
        }

        return result
    }

    /**
     * 清理文本
     */
    private fun clean(text: String): String {
        // Locale.ROOT prevents locale-specific case rules, such as the Turkish dotless i, from
        // changing the letters that are kept.
        val lowerText = text.lowercase(Locale.ROOT)
        val builder = StringBuilder()
        for (char in lowerText) {
            if (alphabet.contains(char)) {
                builder.append(char)
            }
        }
        return builder.toString()
    }

    /**
     * 分词片段："w" 为单词，"c" 为其他单个字符
     */
    private data class Token(
        val type: String,
        val text: String,
        val textLower: String?
    )

    /**
     * 清洗分割
     */
    private fun clearSegment(text: String): List<Token> {
        val result = mutableListOf<Token>()
        var wordText = ""
        var wordLower = ""

        for (ch in text) {
            if (ch in alphaAll) {
                wordText += ch
                // Only A–Z are lowercased, so wordLower always has the same length as wordText;
                // performSmartSegmentation relies on that when it slices by offsets.
                wordLower += if (ch in upper) ch.lowercaseChar() else ch
            } else {
                if (wordText.isNotEmpty()) {
                    result.add(Token("w", wordText, wordLower))
                    wordText = ""
                    wordLower = ""
                }
                result.add(Token("c", ch.toString(), null))
            }
        }

        /**
         * Flushes a word that runs to the end of the text, since no separator follows it to
         * trigger the add.
         */
        if (wordText.isNotEmpty()) {
            result.add(Token("w", wordText, wordLower))
        }

        return result
    }

    /**
     * 智能分词
     */
    internal fun performSmartSegmentation(text: String): String {
        val tokens = clearSegment(text)
        val builder = StringBuilder()

        for (t in tokens) {
            if (t.type == "w" && t.textLower != null) {
                val lower = t.textLower
                // A "w" token holds only characters that clean keeps, so the words returned
                // concatenate back to exactly its lowercase text.
                val words = performSegmentation(lower)
                var offset = 0
                for ((i, word) in words.withIndex()) {
                    if (i > 0) {
                        builder.append(" ")
                    }
                    // Slicing the original text by word lengths restores its casing: "HelloWorld"
                    // segments to [hello, world] and is emitted as "Hello World".
                    val originalWord = t.text.substring(offset, offset + word.length)
                    builder.append(originalWord)
                    offset += word.length
                }
            } else {
                // Non-word characters are copied unchanged, with no spaces added around them.
                builder.append(t.text)
            }
        }

        return builder.toString()
    }

    /**
     * 辅助函数：将词列表转换为 JSON 字符串
     * 返回 {"words": ["word1", "word2", ...]} 格式
     */
    internal fun wordsToJSON(words: List<String>): String {
        // JSONArray and JSONObject escape the strings themselves; the output looks like
        // {"words":["a","b"]}.
        val jsonArray = JSONArray()
        for (word in words) {
            jsonArray.put(word)
        }
        val jsonObject = JSONObject().put("words", jsonArray)
        return jsonObject.toString()
    }

    /**
     * 辅助函数：转义 JSON 字符串
     */
    internal fun escapeJSON(text: String): String {
        // Backslashes are replaced first so that the backslashes added for quotes and control
        // characters are not doubled again; only these five characters are escaped.
        return text
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
}
