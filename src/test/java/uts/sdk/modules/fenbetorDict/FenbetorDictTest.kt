package uts.sdk.modules.fenbetorDict

import android.app.Activity
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// 所有会加载 libdictlib 的测试都在这一个类里（同一个 Robolectric 沙箱配置）
@RunWith(RobolectricTestRunner::class)
class FenbetorDictTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.assets.addAssetPath(assets.path)
        UTSAndroid.setUniActivity(activity)
    }

    /** 像 JS 桥那样调用一个 options 导出，跑主 Looper 直到回调到来 */
    private fun call(export: (MyApiOptionsJSONObject) -> Unit, params: String): String {
        val answers = mutableListOf<Any?>()
        export(MyApiOptionsJSONObject().apply {
            this.params = params
            callback = UTSCallback { args -> synchronized(answers) { answers.add(args[0]) }; null }
        })
        val end = System.currentTimeMillis() + 10_000
        while (synchronized(answers) { answers.isEmpty() } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return synchronized(answers) { answers.single() as String }
    }

    @Test
    fun wordIndexIsRefusedAtThePackageCheck() {
        // 未授权时每次调用都重新加载，回答 "_"，直到看到包名校验的拒绝
        val end = System.currentTimeMillis() + 10_000
        do {
            assertEquals("_", call(::getWordIndexByJs, "hello"))
            Thread.sleep(50)
        } while (refusal() == null && System.currentTimeMillis() < end)
        assertEquals("Unauthorized package or failed to load dict", refusal()?.throwable?.message)
        assertTrue(File(activity.filesDir, "w.bin").exists())
    }

    private fun refusal() = ShadowLog.getLogsForTag("DictModule").firstOrNull { it.throwable is SecurityException }

    @Test
    fun batchAndPrefixAnswerTheUnloadedShapes() {
        assertEquals("_ _ _", call(::getWordIndexBatchByJs, """{"words":["hello","bear","x"]}"""))
        assertEquals("_", call(::getWordIndexBatchByJs, """{"word":"hello"}"""))
        assertEquals("", call(::prefixSearchByJs, """{"prefix":"he","maxResults":5}"""))
        assertEquals("", call(::prefixSearchByJs, """{"word":"he"}"""))
    }

    @Test
    fun decompressShardFromFileAndBase64() {
        val shard = versioned(42, xor(zlib("hello\t12\nworld\t13\n"), "REPLACE_WITH_XOR_KEY"))
        val file = File(activity.filesDir, "shard.bin").apply { writeBytes(shard) }
        val fromFile = JSONObject(call(::decompressShardAsyncByJs, JSONObject().put("path", file.path).toString()))
        assertEquals(42, fromFile.getInt("version"))
        assertEquals("hello\t12\nworld\t13\n", fromFile.getString("text"))
        val fromData = JSONObject(call(::decompressShardAsyncByJs, JSONObject().put("data", b64(shard)).toString()))
        assertEquals(fromFile.toString(), fromData.toString())
    }

    @Test
    fun decompressShardErrors() {
        fun error(params: JSONObject) = JSONObject(call(::decompressShardAsyncByJs, params.toString())).also {
            assertEquals(false, it.getBoolean("success"))
        }.getString("error")
        assertTrue(error(JSONObject().put("data", b64(byteArrayOf(1, 0, 0)))).startsWith("数据太短"))
        assertEquals("文件不存在: /no/such/shard", error(JSONObject().put("path", "/no/such/shard")))
        // 用别的密钥加密的分片解不开
        val wrongKey = versioned(1, xor(zlib("hello\t12\n"), "ANOTHER_KEY"))
        assertTrue(error(JSONObject().put("data", b64(wrongKey))).startsWith("解码失败"))
        assertEquals("缺少 'path' 或 'data' 参数", error(JSONObject().put("shardKey", "x")))
    }

    @Test
    fun segmentWordsSegmentSmartAndBadMode() {
        val text = "HelloWorld, the BigBear!"
        assertEquals("""{"words":["hello","world","the","big","bear"]}""",
            JSONObject(call(::segmentWordsByJs, JSONObject().put("text", text).put("mode", "segment").toString())).toString())
        assertEquals("Hello World, the Big Bear!",
            JSONObject(call(::segmentWordsByJs, JSONObject().put("text", text).put("mode", "smart").toString())).getString("text"))
        assertEquals("Invalid mode: x", JSONObject(call(::segmentWordsByJs, """{"text":"a","mode":"x"}""")).getString("error"))
        assertEquals("No value for mode", JSONObject(call(::segmentWordsByJs, """{"text":"a"}""")).getString("error"))
    }

    private fun phrase(mode: String, query: String) =
        call(::queryPhraseByJs, JSONObject().put("mode", mode).put("query", query).toString())

    @Test
    fun queryPhraseModes() {
        assertEquals("1|2|Look Up|查找", phrase("byPhrase", "  look UP "))
        assertEquals("3|1|a lot|", phrase("byId", "3"))
        assertEquals("1 2", phrase("byWord", "Look"))
    }

    @Test
    fun queryPhraseMissesAndErrors() {
        assertEquals("_", phrase("byId", "abc"))
        assertEquals("_", phrase("byId", "99"))
        assertEquals("_", phrase("byPhrase", "nothing here"))
        // 单字符词不建索引
        assertEquals("", phrase("byWord", "a"))
        assertTrue(JSONObject(phrase("byId", "")).has("error"))
        assertEquals("Invalid mode: byName", JSONObject(phrase("byName", "x")).getString("error"))
        assertTrue(JSONObject(call(::queryPhraseByJs, "not json")).getString("error").contains("JSONObject"))
    }

    private fun ner(mode: String, query: String) =
        call(::queryNerByJs, JSONObject().put("mode", mode).put("query", query).toString())

    @Test
    fun queryNerModes() {
        assertEquals("7|5|New York|纽约", ner("byId", "7"))
        assertEquals("8|5|new delhi|", ner("byName", "New Delhi"))
        assertEquals("7 8", ner("byLabel", "5"))
        val found = org.json.JSONArray(ner("search", "york"))
        assertEquals(1, found.length())
        assertEquals("New York", found.getJSONObject(0).getString("name"))
    }

    @Test
    fun queryNerMissesAndErrors() {
        assertEquals("_", ner("byId", "x"))
        assertEquals("", ner("byLabel", "9"))
        assertEquals("[]", ner("search", "  "))
        assertEquals("Invalid mode: byWord", JSONObject(ner("byWord", "x")).getString("error"))
    }

    @Test
    fun liteDataFromTwoShardsAndAMissingId() {
        val results = JSONObject(queryLiteDataBatchSyncByJs("""{"cppIds":[202,999,101,303]}""")).getJSONArray("results")
        assertEquals(listOf("world|wɜːld|n. 世界", "", "hello|həˈləʊ|int. 你好", "bear|beə|n. 熊"),
            (0 until results.length()).map { results.getString(it) })
        assertEquals("No value for cppIds", JSONObject(queryLiteDataBatchSyncByJs("{}")).getString("error"))
    }

    @Test
    fun answersWithoutUniActivity() {
        UTSAndroid.setUniActivity(null)
        assertEquals("_", call(::getWordIndexByJs, "hello"))
        assertEquals("_", call(::getWordIndexBatchByJs, """{"words":["a","b"]}"""))
        assertEquals("", call(::prefixSearchByJs, """{"prefix":"a"}"""))
        for (export in listOf(::segmentWordsByJs, ::queryPhraseByJs, ::queryNerByJs))
            assertEquals("Context is null", JSONObject(call(export, "{}")).getString("error"))
        assertEquals("""{"results": []}""", queryLiteDataBatchSyncByJs("""{"cppIds":[101]}"""))
    }

    companion object {
        private fun zlib(text: String): ByteArray = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out).use { it.write(text.toByteArray()) }
        }.toByteArray()

        private fun xor(data: ByteArray, key: String): ByteArray {
            val k = key.toByteArray()
            return ByteArray(data.size) { (data[it].toInt() xor k[it % k.size].toInt()).toByte() }
        }

        private fun versioned(version: Int, body: ByteArray) =
            byteArrayOf(version.toByte(), (version shr 8).toByte(), (version shr 16).toByte(), (version shr 24).toByte()) + body

        private fun b64(data: ByteArray) = Base64.encodeToString(data, Base64.DEFAULT)

        /** 各桥读取的 asset（按 README 的格式、用代码里的密钥做成），打进一个挂到 AssetManager 上的 zip */
        private val assets: File by lazy {
            val localWords = listOf(101, 202) + (2 until 5000).map { 100000 + it } + 303
            val files = mapOf(
                "w.bin" to "FBW1hello\t12\nbear\t7\n".toByteArray(),
                "segen.bin" to zlib("segen 5 1 1\nhello:10\nworld:9\nthe:12\nbear:8\nbig:9\n<s>\n4,3:8\n"),
                "phrase.bin" to versioned(3, xor(zlib("""[{"id":1,"n":"Look Up","t":2,"e":"查找"},""" +
                    """{"id":2,"n":"look after","t":2},{"id":3,"n":"a lot","t":1}]"""), "YOUR_XOR_KEY_HERE")),
                "ner.bin" to versioned(2, zlib("""[{"id":7,"n":"New York","l":5,"e":"纽约"},{"id":8,"n":"new delhi","l":5}]""")),
                "dict.bin" to JSONObject().put("local_words", org.json.JSONArray(localWords)).toString().toByteArray(),
                "dict_lite_00.bin" to xor(zlib("101|hello|həˈləʊ|int. 你好\n202|world|wɜːld|n. 世界\n"), "REPLACE_WITH_KEY"),
                "dict_lite_01.bin" to xor(zlib("303|bear|beə|n. 熊\n"), "REPLACE_WITH_KEY"),
            )
            File.createTempFile("dict-assets", ".zip").also { zip ->
                zip.deleteOnExit()
                ZipOutputStream(zip.outputStream()).use { z ->
                    for ((name, bytes) in files) { z.putNextEntry(ZipEntry("assets/$name")); z.write(bytes); z.closeEntry() }
                }
            }
        }
    }
}
