package uts.sdk.modules.fenbetorMlkit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import com.huawei.hms.translate.model.text.TemplateFormatter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.fenbetor.sdblib.LanguageDetector
import io.fenbetor.sdblib.SBDError
import io.fenbetor.sdblib.SentenceBoundaryDetector
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MlkitTextTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun call(export: (MyApiOptionsJSONObject) -> Unit, params: String) = callExport(export, params)

    @Test
    fun moduleInitAndHuaweiKey() {
        assertEquals("success", call(::moduleinitByJs, "{}").second.getString("code"))
        assertEquals(0, call(::setHuaweiApiKeyByJs, """{"apiKey":"YOUR_APP_KEY"}""").first)
        assertEquals("YOUR_APP_KEY", com.huawei.hms.mlsdk.common.MLApplication.getInstance().apiKey)
        assertEquals(-1, call(::setHuaweiApiKeyByJs, "{}").first)
    }

    /** The lines of all blocks of an OCR answer. */
    private fun lines(r: JSONObject) = r.getJSONArray("blocks").let { b ->
        (0 until b.length()).flatMap { i -> b.getJSONObject(i).getJSONArray("lines").let { l -> (0 until l.length()).map { l.getJSONObject(it) } } }
    }

    @Test
    fun ocrReadsTheWordsInReadingOrder() {
        val (code, r) = call(::ocrRecognizeByJs, """{"file":"${drawWords(File(app.cacheDir, "w.png"), "Hello brave world", "Tesseract reads text")}"}""")
        assertEquals(0, code)
        val lines = lines(r)
        val words = lines.flatMap { l -> l.getJSONArray("elements").let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("text") } } }
        assertEquals(listOf("Hello", "brave", "world", "Tesseract", "reads", "text"), words)
        assertTrue(lines[1].getJSONObject("Rect").getInt("top") > lines[0].getJSONObject("Rect").getInt("bottom"))
        assertEquals(0, call(::ocrRecognizeByJs, """{"file":"${drawWords(File(app.cacheDir, "blank.png"))}"}""").second.getJSONArray("blocks").length())
        assertEquals("图片路径不能为空", call(::ocrRecognizeByJs, "{}").second.getString("message"))
    }

    @Test
    fun huaweiOcrReadsTheWords() {
        val r = call(::ocrRecognizeHuaweiByJs, """{"file":"${drawWords(File(app.cacheDir, "h.png"), "Good morning", "see you soon")}"}""").second
        assertEquals("huawei", r.getString("provider"))
        assertEquals(listOf("Good morning", "see you soon"), lines(r).map { it.getString("text") })
        val bad = File(app.cacheDir, "bad.png").apply { writeText("no image") }.path
        assertEquals("无法加载图片: $bad", call(::ocrRecognizeHuaweiByJs, """{"file":"$bad"}""").second.getString("message"))
        assertEquals(-1, call(::ocrRecognizeHuaweiByJs, "{}").first)
    }

    @Test
    fun languageJobsFailClosedAtThePackageCheck() {
        assertEquals("语言识别模型加载失败", call(::identifyLanguageByJs, """{"text":"Hello"}""").second.getString("message"))
        assertEquals(-1, call(::identifyLanguageByJs, "{}").first)
        assertEquals("unsupported", call(::splitSentencesByJs, """{"text":"Hi. Bye."}""").second.getString("code"))
        assertEquals("error", call(::splitSentencesByJs, """{"text":"Hi. Bye.","lang":"en-US"}""").second.getString("code"))
        assertEquals(-1, call(::splitSentencesByJs, "{}").first)
        val model = File(app.filesDir, "tiny.bundle").apply { writeBytes(byteArrayOf(1)) }.path
        val ld = LanguageDetector(app)
        try { ld.loadFromFile(model); throw AssertionError("loaded") } catch (e: SBDError) { assertSame(SBDError.PackageMismatch, e) }
        assertEquals(5, ld.errorCode)
        val sbd = SentenceBoundaryDetector(app)
        try { sbd.loadFromFile(model); throw AssertionError("loaded") } catch (e: SBDError) { assertSame(SBDError.PackageMismatch, e) }
    }

    @Test
    fun huaweiLanguagesDownloadAndTranslate() {
        val langs = call(::huaweiGetSupportedLanguagesByJs, "{}").second
        assertEquals(54, langs.getInt("count"))
        assertEquals(-1, call(::huaweiDownloadTranslateModelByJs, """{"sourceLang":"en"}""").first)
        val dir = File(app.noBackupFilesDir, "com.huawei.hms.ml.model.download.translate-en")
        assertFalse(dir.exists())
        assertEquals("success", call(::huaweiDownloadTranslateModelByJs, """{"sourceLang":"en","targetLang":"zh"}""").second.getString("code"))
        assertTrue(dir.isDirectory)

        val params = """{"sourceLang":"en","targetLang":"zh","text":"good morning"}"""
        assertEquals("good morning", call(::huaweiTranslateByJs, params).second.getString("translatedText"))
        // 有模型文件时走 MachineTranslator 全流程(Bolt 替身回显词 id),须结束且带目标语言标记
        File(dir, "translate-en_zh.model").writeBytes(byteArrayOf(1))
        File(dir, "translate-en_zh.bin").writeBytes(byteArrayOf(1))
        File(dir, "translate-en_zh.txt").writeText("<pad>\n<unk>\n▁<zh>\n▁good\n▁morning\n")
        val dup = call(::huaweiTranslateByJs, """{"sourceLang":"en","targetLang":"zh","text":"morning good"}""").second
        assertEquals("success", dup.getString("code"))
        assertTrue(dup.getString("translatedText"), dup.getString("translatedText").startsWith("<zh>"))
        // 空行不得中断整批后处理
        call(::huaweiDownloadTranslateModelByJs, """{"sourceLang":"en","targetLang":"de"}""")
        for (ext in listOf("model", "bin")) File(dir, "translate-en_de.$ext").writeBytes(byteArrayOf(1))
        File(dir, "translate-en_de.txt").writeText("<pad>\n<unk>\n▁<de>\n▁good\n▁morning\n")
        assertEquals("success", call(::huaweiTranslateByJs, """{"sourceLang":"en","targetLang":"de","text":"good\n\nmorning"}""").second.getString("code"))
        // 词表外的词按 DNT 处理,编号标签表不得随每次调用增长
        call(::huaweiTranslateByJs, """{"sourceLang":"en","targetLang":"zh","text":"good xylophone morning"}""")
        assertEquals(listOf("1", "2", "3", "4", "5"), TemplateFormatter.getIndexLabels())
        val long = "a".repeat(5001)
        assertEquals("文本长度超过 5000 字符", call(::huaweiTranslateByJs, """{"sourceLang":"en","targetLang":"zh","text":"$long"}""").second.getString("message"))
        assertEquals(-1, call(::huaweiTranslateByJs, """{"text":"x"}""").first)
    }

    @Test
    fun nlpModelJobs() {
        call(::nlpUnloadModelByJs, "{}")
        assertEquals("模型未加载", call(::nlpProcessByJs, """{"text":"x"}""").second.getString("message"))
        assertTrue(call(::nlpLoadModelByJs, """{"resource":"missing"}""").second.getString("message").contains("missing.bin"))
        // path 指向已有的模型文件时从该文件加载
        val model = File(app.filesDir, "nlp.bin").apply { writeBytes(byteArrayOf(1)) }
        assertEquals("file", call(::nlpLoadModelByJs, """{"path":"${model.absolutePath}"}""").second.getString("source"))
        val load = call(::nlpLoadModelByJs, "{}").second
        assertEquals("embedded", load.getString("source"))
        assertEquals(32, load.getInt("hiddenDim"))
        assertTrue(call(::nlpGetStatusByJs, "{}").second.getBoolean("isLoaded"))

        val doc = call(::nlpProcessByJs, """{"text":"Alice visited Bob Smith in 2020."}""").second
        val tokens = doc.getJSONArray("tokens")
        assertEquals(7, tokens.length())
        assertEquals("NNP", tokens.getJSONObject(2).getString("tag"))
        assertEquals("VBD", tokens.getJSONObject(1).getString("tag"))
        assertEquals(1, tokens.getJSONObject(0).getInt("head"))
        val ents = doc.getJSONArray("entities")
        assertEquals("Bob Smith", ents.getJSONObject(0).getString("text"))
        assertEquals("CARDINAL", ents.getJSONObject(1).getString("label"))

        val batch = call(::nlpProcessBatchByJs, """{"texts":["One two.","Three"]}""").second
        assertEquals(2, batch.getJSONArray("results").length())
        assertEquals("error", call(::nlpProcessBatchByJs, "{").second.getString("code"))

        val vec = call(::nlpGetVectorsByJs, """{"text":"cat sat cat","type":"token"}""").second
        assertEquals(3, vec.getJSONArray("shape").getInt(0))
        val v = vec.getJSONArray("vectors")
        for (i in 0 until 32) assertEquals(v.getDouble(i), v.getDouble(64 + i), 0.0)
        assertFalse(v.getDouble(0) == v.getDouble(32))
        assertFalse(call(::nlpGetVectorsByJs, "{}").second.getBoolean("success"))

        val bundle = call(::nlpCheckBundleIDByJs, "{}").second
        assertFalse(bundle.getBoolean("authorized"))
        assertEquals("success", call(::nlpUnloadModelByJs, "{}").second.getString("code"))
        assertFalse(call(::nlpGetStatusByJs, "{}").second.getBoolean("isLoaded"))
    }
}

/** A white page with the lines of words, 48 px sans, one per 100 px (baselines at y = 90, 190, ...), as a PNG. */
internal fun drawWords(file: File, vararg lines: String): String {
    val bmp = Bitmap.createBitmap(720, 100 * lines.size + 60, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
    val paint = Paint().apply { textSize = 48f; isAntiAlias = true; color = Color.BLACK; typeface = Typeface.SANS_SERIF }
    lines.forEachIndexed { i, s -> canvas.drawText(s, 40f, 90f + 100 * i, paint) }
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}

/** Calls an export as the JS bridge does and waits (main looper running) for its one answer. */
internal fun callExport(export: (MyApiOptionsJSONObject) -> Unit, params: String): Pair<Int, JSONObject> {
    var answer: MyApiResult? = null
    export(MyApiOptionsJSONObject().apply {
        this.params = params
        success = UTSCallback { args -> answer = args[0] as MyApiResult; null }
    })
    val end = System.currentTimeMillis() + 15000
    while (answer == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    return answer!!.code.toInt() to JSONObject(answer!!.data)
}
