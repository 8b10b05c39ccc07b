package io.fenbetor.doclayout

import android.graphics.BitmapFactory
import android.graphics.Color
import io.dcloud.uts.UTSAndroid
import io.fenbetor.mfrlib.ModelDecryptor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.fenbetorDoclayout.*
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** MNN jobs behind a test-only MnnAuthNative shadow; the engine is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMfrAuthNative::class, ShadowMnnAuthNative::class])
class DoclayoutMnnTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun host() = UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())

    private fun model(name: String = "m.mnn") = tmp.newFile(name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.path
    private fun params(vararg p: Pair<String, Any>) = JSONObject(p.toMap())

    /** 200×100 white page with a black block at x 40..120, y 20..60. */
    private fun page() = writePng(tmp.newFile("page.png"), 200, 100) { x, y -> if (x in 40 until 120 && y in 20 until 60) Color.BLACK else Color.WHITE }

    @Test
    fun uvdocUnwarpsThroughTheGrid() {
        val src = writePng(tmp.newFile("rb.png"), 120, 80) { x, _ -> if (x < 60) Color.RED else Color.BLUE }
        assertFalse(callExport(UVDocMNNInitOptionsJSONObject(), params("modelPath" to "/missing/uvdoc.mnn")) { initUVDocMNNByJs(it) }.getBoolean("success"))
        assertTrue(callExport(UVDocMNNInitOptionsJSONObject(), params("modelPath" to model())) { initUVDocMNNByJs(it) }.getBoolean("success"))
        assertTrue(JSONObject(isUVDocMNNInitializedByJs()).getBoolean("initialized"))
        val out = File(tmp.root, "flat.jpg").path
        val r = callExport(UVDocMNNProcessOptionsJSONObject(), params("imagePath" to src, "outputPath" to out)) { uvdocMNNProcessByJs(it) }
        assertTrue(r.toString(), r.getBoolean("success"))
        assertEquals(120, r.getInt("imageWidth")); assertEquals(80, r.getInt("imageHeight"))
        val bmp = BitmapFactory.decodeFile(out)
        assertTrue(Color.red(bmp.getPixel(10, 40)) > 200 && Color.blue(bmp.getPixel(10, 40)) < 60)
        assertTrue(Color.blue(bmp.getPixel(110, 40)) > 200 && Color.red(bmp.getPixel(110, 40)) < 60)
        val batch = callExport(UVDocMNNBatchOptionsJSONObject(), params("imagePaths" to JSONArray(listOf(src, "/missing.png")), "outputDir" to tmp.root.path)) { uvdocMNNBatchByJs(it) }
        assertEquals(1, batch.getInt("successCount"))
        assertTrue(File(tmp.root, "rb_uvdoc.jpg").exists())
        assertTrue(JSONObject(releaseUVDocMNNByJs()).getBoolean("success"))
        assertFalse(JSONObject(isUVDocMNNInitializedByJs()).getBoolean("initialized"))
    }

    @Test
    fun docLayoutGivesBoxesAndLabelsInImageCoordinates() {
        assertFalse(callExport(DocLayoutMNNInitOptionsJSONObject(), params("modelPath" to "/missing/layout.mnn")) { initDocLayoutMNNByJs(it) }.getBoolean("success"))
        // 加密模型（.enc）按 MNNEncryptedLoader 解密后从内存加载
        val enc = tmp.newFile("layout.mnn.enc").apply { writeBytes(ModelDecryptor.xorEncrypt(byteArrayOf(1, 2, 3), "REPLACE_WITH_MNN_KEY".toByteArray())) }
        assertTrue(callExport(DocLayoutMNNInitOptionsJSONObject(), params("modelPath" to enc.path)) { initDocLayoutMNNByJs(it) }.getBoolean("success"))
        val r = callExport(DocLayoutMNNAnalyzeOptionsJSONObject(), params("imagePath" to page())) { analyzeLayoutMNNByJs(it) }
        assertEquals(r.toString(), 1, r.getInt("detectionCount"))
        val d = r.getJSONArray("detections").getJSONObject(0)
        assertEquals("text", d.getString("label"))
        assertEquals(40.0, d.getDouble("x"), 2.0); assertEquals(20.0, d.getDouble("y"), 2.0)
        assertEquals(80.0, d.getDouble("width"), 2.0); assertEquals(40.0, d.getDouble("height"), 2.0)
        val blank = writePng(tmp.newFile("blank.png"), 50, 50) { _, _ -> Color.WHITE }
        val batch = callExport(DocLayoutMNNBatchOptionsJSONObject(), params("imagePaths" to JSONArray(listOf(blank, "/missing.png")))) { analyzeLayoutMNNBatchByJs(it) }
        assertTrue(batch.toString(), batch.getBoolean("success"))
        assertTrue(JSONObject(isDocLayoutMNNInitializedByJs()).getBoolean("initialized"))
        releaseDocLayoutMNNByJs()
        assertFalse(JSONObject(isDocLayoutMNNInitializedByJs()).getBoolean("initialized"))
    }

    @Test
    fun ppDocLayoutGivesReadOrderAndPolygonsFromMasks() {
        assertFalse(callExport(PPDocLayoutV3InitOptionsJSONObject(), params("modelPath" to "/missing/pp.mnn")) { initPPDocLayoutV3ByJs(it) }.getBoolean("success"))
        val init = callExport(PPDocLayoutV3InitOptionsJSONObject(), params("modelPath" to model(), "threads" to 2)) { initPPDocLayoutV3ByJs(it) }
        assertTrue(init.toString(), init.getBoolean("success"))
        val r = callExport(PPDocLayoutV3AnalyzeOptionsJSONObject(), params("imagePath" to page())) { analyzePPDocLayoutV3ByJs(it) }
        val d = r.getJSONArray("detections").getJSONObject(0)
        assertEquals("text", d.getString("label")); assertEquals(0, d.getInt("readOrder"))
        assertEquals(40.0, d.getDouble("x"), 2.0); assertEquals(80.0, d.getDouble("width"), 2.0)
        val poly = d.getJSONArray("polygon")
        assertTrue(poly.length() >= 4)
        val xs = (0 until poly.length()).map { poly.getJSONObject(it).getDouble("x") }
        val ys = (0 until poly.length()).map { poly.getJSONObject(it).getDouble("y") }
        assertEquals(40.0, xs.min(), 3.0); assertEquals(120.0, xs.max(), 3.0)
        assertEquals(20.0, ys.min(), 3.0); assertEquals(60.0, ys.max(), 3.0)
        val batch = callExport(PPDocLayoutV3BatchOptionsJSONObject(), params("imagePaths" to JSONArray(listOf(page2(), "/missing.png")))) { analyzePPDocLayoutV3BatchByJs(it) }
        assertTrue(batch.toString(), batch.getBoolean("success"))
        assertTrue(JSONObject(isPPDocLayoutV3InitializedByJs()).getBoolean("initialized"))
        releasePPDocLayoutV3ByJs()
        assertFalse(JSONObject(isPPDocLayoutV3InitializedByJs()).getBoolean("initialized"))
    }

    private fun page2() = writePng(tmp.newFile("page2.png"), 64, 64) { x, _ -> if (x < 8) Color.BLACK else Color.WHITE }

    /** Supertonic bundle: manifest, four models, two styles (M1, F1). */
    private fun bundle(): String {
        val dir = tmp.newFolder("tts")
        val indexer = JSONArray((0 until 128).map { c -> if (c == ' '.code || c in 'a'.code..'z'.code || c == '.'.code) c else 0 })
        File(dir, "manifest.json").writeText(JSONObject().put("config", JSONObject().put("ae", JSONObject().put("sample_rate", 16000)))
            .put("unicode_indexer", indexer).put("styles", JSONObject().put("file", "styles.bin").put("names", JSONArray(listOf("M1", "F1")))).toString())
        val b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putInt(2)
        repeat(2) { b.putInt(2).put(ByteArray(32)).putInt(0) }
        repeat(2) { b.putInt(3).putInt(1).putInt(2).putInt(2).apply { repeat(4) { putFloat(0.1f) } }.putInt(3).putInt(1).putInt(1).putInt(1).putFloat(0.2f) }
        File(dir, "styles.bin").writeBytes(b.array().copyOf(b.position()))
        listOf("dp", "te", "ve", "voc").forEach { File(dir, "$it.mnn").writeBytes(byteArrayOf(1)) }
        return dir.path
    }

    @Test
    fun ttsSynthesizesWavWithCharTimestamps() {
        assertFalse(callExport(TTSInitOptionsJSONObject(), params("modelPath" to "/missing/tts")) { initTTSByJs(it) }.getBoolean("success"))
        val init = callExport(TTSInitOptionsJSONObject(), params("modelPath" to bundle())) { initTTSByJs(it) }
        assertTrue(init.toString(), init.getBoolean("success"))
        assertEquals(16000, init.getInt("sampleRate"))
        assertTrue(JSONObject(isTTSInitializedByJs()).getBoolean("initialized"))
        assertEquals(listOf("M1"), JSONObject(getTTSVoiceStylesByJs()).getJSONArray("maleVoices").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals("F1", callExport(TTSSetVoiceOptionsJSONObject(), params("styleName" to "F1")) { setTTSVoiceStyleByJs(it) }.getString("currentStyle"))

        val wav = File(tmp.root, "a.wav")
        val r = callExport(TTSSynthesizeOptionsJSONObject(), params("text" to "hello world", "outputPath" to wav.path)) { synthesizeTTSByJs(it) }
        assertTrue(r.toString(), r.getBoolean("success"))
        val samples = (wav.length() - 44) / 2
        assertEquals(samples, (16000 * r.getDouble("duration")).toLong(), 2)
        assertEquals("RIFF", String(wav.readBytes().copyOf(4)))
        val ts = r.getJSONArray("charTimestamps")
        assertEquals("helloworld", (0 until ts.length()).joinToString("") { ts.getJSONObject(it).getString("char") })
        val starts = (0 until ts.length()).map { ts.getJSONObject(it).getDouble("startMs") }
        assertEquals(starts.sorted(), starts)
        assertTrue(starts.last() < r.getDouble("duration") * 1000)

        // 自定义音色：JSON 与加密文件两种方式
        val styleJson = """{"style_ttl":{"dims":[1,2,2],"data":[[[0.1,0.2],[0.3,0.4]]]},"style_dp":{"dims":[1,1,1],"data":[0.5]}}"""
        assertTrue(callExport(TTSSetVoiceOptionsJSONObject(), params("name" to "mine", "json" to styleJson)) { addTTSCustomVoiceStyleByJs(it) }.getBoolean("success"))
        val encFile = tmp.newFile("voice.bin").apply { writeBytes(ModelDecryptor.xorEncrypt(styleJson.toByteArray(), "REPLACE_WITH_MNN_KEY".toByteArray())) }
        assertTrue(callExport(TTSSetVoiceOptionsJSONObject(), params("name" to "enc", "filePath" to encFile.path)) { addTTSCustomVoiceStyleByJs(it) }.getBoolean("success"))
        assertFalse(callExport(TTSSetVoiceOptionsJSONObject(), params("name" to "bad", "json" to """{"style_ttl":{"dims":[2],"data":[1]}}""")) { addTTSCustomVoiceStyleByJs(it) }.getBoolean("success"))
        val toFile = File(tmp.root, "b.wav")
        val f = callExport(TTSSynthesizeOptionsJSONObject(), params("text" to "hi", "styleName" to "enc", "outputPath" to toFile.path)) { synthesizeTTSToFileByJs(it) }
        assertTrue(f.toString(), f.getBoolean("success"))
        assertEquals(toFile.length(), 44L + 2 * (16000 * f.getDouble("duration")).toLong(), 4)
        assertFalse(callExport(TTSSynthesizeOptionsJSONObject(), params("text" to "hi", "styleName" to "nobody")) { synthesizeTTSToFileByJs(it) }.getBoolean("success"))

        assertTrue(JSONObject(releaseTTSByJs()).getBoolean("success"))
        assertFalse(JSONObject(isTTSInitializedByJs()).getBoolean("initialized"))
    }

    private fun assertEquals(expected: Long, actual: Long, delta: Long) = assertTrue("$expected vs $actual", kotlin.math.abs(expected - actual) <= delta)
}
