package uts.sdk.modules.fenbetorMlkit

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MlkitImageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val missing get() = File(app.cacheDir, "missing.png").path
    private val quad = listOf(60 to 30, 270 to 45, 255 to 215, 50 to 200)

    @Before
    fun host() {
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun call(export: (MyApiOptionsJSONObject) -> Unit, params: String) = callExport(export, params)

    private fun save(img: BufferedImage, name: String) = File(app.cacheDir, name).also { ImageIO.write(img, "png", it) }.path

    /** A white page (quadrilateral with two text bars) on a dark background, moved by (dx, dy). */
    private fun page(name: String, dx: Int = 0, dy: Int = 0, blur: Boolean = false): String {
        var img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(40, 40, 40)
        g.fillRect(0, 0, 320, 240)
        g.color = Color.WHITE
        g.fillPolygon(quad.map { it.first + dx }.toIntArray(), quad.map { it.second + dy }.toIntArray(), 4)
        g.color = Color.BLACK
        g.fillRect(90 + dx, 80 + dy, 120, 10)
        g.fillRect(90 + dx, 130 + dy, 90, 10)
        if (blur) img = ConvolveOp(Kernel(7, 7, FloatArray(49) { 1f / 49 }), ConvolveOp.EDGE_NO_OP, null).filter(img, null)
        return save(img, name)
    }

    /** Two black bars (text lines) on white. */
    private fun text(): String {
        val img = BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 200, 120); color = Color.BLACK; fillRect(20, 20, 130, 12); fillRect(20, 60, 100, 15) }
        return save(img, "text.png")
    }

    private fun p(vararg kv: Pair<String, Any?>) = JSONObject(kv.toMap()).toString()

    private fun texts(r: JSONObject) = r.getJSONArray("results").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } }

    @Test
    fun paddleOcrJobs() {
        val noModel = call(::paddleOCRInitByJs, p("detModelPath" to "$missing/det")).second
        assertTrue(noModel.getString("message"), noModel.getString("message").startsWith("初始化失败"))
        assertEquals(-1, call(::paddleOCRRecognizeByJs, p("file" to page("a.png"))).first)
        val dir = File(app.filesDir, "ocr").apply { mkdirs() }
        for (n in listOf("det.bin", "det.param", "rec.bin", "rec.param", "keys.txt")) File(dir, n).writeText("x\n")
        val cfg = p("detModelPath" to "$dir/det", "recModelPath" to "$dir/rec", "dictPath" to "$dir/keys.txt")
        assertEquals(0, call(::paddleOCRInitByJs, cfg).first)

        val words = drawWords(File(app.cacheDir, "w.png"), "Two score seems", "Tesseract reads text")
        val rec = call(::paddleOCRRecognizeByJs, p("file" to words)).second
        assertEquals(listOf("Two score seems", "Tesseract reads text"), texts(rec))
        assertEquals(-1, call(::paddleOCRRecognizeByJs, "{}").first)
        val det = call(::paddleOCRDetectByJs, p("file" to text())).second.getJSONArray("detections")
        assertEquals(60.0, det.getJSONObject(1).getJSONArray("box").getJSONObject(0).getDouble("y"), 0.0)
        assertEquals(1.0, det.getJSONObject(1).getDouble("score"), 1e-6)
        assertEquals(-1, call(::paddleOCRDetectByJs, "{}").first)
        val crops = JSONArray(listOf(drawWords(File(app.cacheDir, "c1.png"), "Morning"), drawWords(File(app.cacheDir, "c2.png"), "coffee time")))
        assertEquals(listOf("Morning", "coffee time"), texts(call(::paddleOCRRecognizeCropsByJs, p("files" to crops)).second))
        assertEquals("error", call(::paddleOCRRecognizeCropsByJs, p("files" to JSONArray())).second.getString("code"))
        val line2 = JSONArray("[[{\"x\":20,\"y\":130},{\"x\":700,\"y\":130},{\"x\":700,\"y\":210},{\"x\":20,\"y\":210}]]")
        assertEquals(listOf("Tesseract reads text"), texts(call(::paddleOCRRecognizeWithPolygonsByJs, p("file" to words, "polygons" to line2)).second))
        assertEquals(-1, call(::paddleOCRRecognizeWithPolygonsByJs, p("file" to page("a.png"))).first)
        assertEquals("success", call(::paddleOCRReleaseByJs, "{}").second.getString("code"))
        assertTrue(call(::paddleOCRRecognizeByJs, p("file" to page("a.png"))).second.getString("message").contains("未初始化"))
    }

    @Test
    fun imageAlgorithmJobs() {
        assertTrue(call(::imageAlgorithmsInitByJs, "{}").second.getBoolean("success"))
        val a = page("p.png")
        assertTrue(call(::imageAlgorithmsCalcFrameDiffByJs, p("imagePath" to a)).second.getBoolean("isFirstFrame"))
        assertEquals(0.0, call(::imageAlgorithmsCalcFrameDiffByJs, p("imagePath" to a)).second.getDouble("diff"), 1e-9)
        assertTrue(call(::imageAlgorithmsCalcFrameDiffByJs, p("imagePath" to page("s.png", 15, 10))).second.getDouble("diff") > 0.02)
        call(::imageAlgorithmsResetFrameProcessorByJs, "{}")
        assertTrue(call(::imageAlgorithmsCalcFrameDiffByJs, p("imagePath" to a)).second.getBoolean("isFirstFrame"))
        assertFalse(call(::imageAlgorithmsCalcFrameDiffByJs, p("imagePath" to missing)).second.getBoolean("success"))

        val sharp = call(::imageAlgorithmsCalcBlurScoreByJs, p("imagePath" to a)).second.getDouble("blurScore")
        val blurred = call(::imageAlgorithmsCalcBlurScoreByJs, p("imagePath" to page("b.png", blur = true))).second.getDouble("blurScore")
        assertTrue("$sharp vs $blurred", blurred < sharp / 4)
        assertEquals(-1, call(::imageAlgorithmsCalcBlurScoreByJs, p("imagePath" to missing)).first)

        val page = call(::imageAlgorithmsDetectPageByJs, p("imagePath" to a)).second
        assertTrue(page.getBoolean("detected"))
        val pts = page.getJSONArray("quadPoints")
        for (i in 0 until 4) {
            assertEquals(quad[i].first.toDouble(), pts.getJSONObject(i).getDouble("x"), 5.0)
            assertEquals(quad[i].second.toDouble(), pts.getJSONObject(i).getDouble("y"), 5.0)
        }
        val blank = save(BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "blank.png")
        assertFalse(call(::imageAlgorithmsDetectPageByJs, p("imagePath" to blank)).second.getBoolean("detected"))
        assertFalse(call(::imageAlgorithmsDetectPageByJs, p("imagePath" to missing)).second.getBoolean("detected"))

        val h1 = call(::imageAlgorithmsComputePHashByJs, p("imagePath" to a)).second.getString("hash")
        val h2 = call(::imageAlgorithmsComputePHashByJs, p("imagePath" to page("s2.png", 2, 1))).second.getString("hash")
        val h3 = call(::imageAlgorithmsComputePHashByJs, p("imagePath" to page("b2.png", 40, -25))).second.getString("hash")
        assertEquals(16, h1.length)
        assertTrue(call(::imageAlgorithmsComparePHashByJs, p("hash1" to h1, "hash2" to h2, "threshold" to 10)).second.getBoolean("isSimilar"))
        val far = call(::imageAlgorithmsComparePHashByJs, p("hash1" to h1, "hash2" to h3, "threshold" to 10)).second
        assertFalse(far.toString(), far.getBoolean("isSimilar"))
        assertFalse(call(::imageAlgorithmsComparePHashByJs, p("hash1" to "zz", "hash2" to h1)).second.getBoolean("success"))
        assertFalse(call(::imageAlgorithmsComputePHashByJs, p("imagePath" to missing)).second.getBoolean("success"))

        val crop = call(::imageAlgorithmsPerspectiveCropByJs, p("imagePath" to a, "quadPoints" to pts)).second
        val out = ImageIO.read(File(crop.getString("outputPath")))
        assertEquals(crop.getInt("width"), out.width)
        assertEquals(212.0, out.width.toDouble(), 4.0)
        assertEquals(Color.WHITE.rgb, out.getRGB(10, 10) or 0x0f0f0f)  // 裁出的是白色页面
        assertFalse(call(::imageAlgorithmsPerspectiveCropByJs, p("imagePath" to missing, "quadPoints" to pts)).second.getBoolean("success"))
        assertEquals("quadPoints 必须是4个点的数组", call(::imageAlgorithmsPerspectiveCropByJs, p("imagePath" to a)).second.getString("message"))
        assertTrue(call(::imageAlgorithmsReleaseByJs, "{}").second.getBoolean("success"))
        assertFalse(call(::imageAlgorithmsDetectPageByJs, p("imagePath" to a)).second.getBoolean("success"))
    }

    @Test
    fun inpaintRemovesTheTextBar() {
        call(::imageAlgorithmsInitByJs, "{}")
        val img = BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 120, 60); color = Color.BLACK; fillRect(30, 25, 60, 8) }
        val box = JSONArray("[[{\"x\":28,\"y\":23},{\"x\":92,\"y\":23},{\"x\":92,\"y\":35},{\"x\":28,\"y\":35}]]")
        val r = call(::imageInpaintTextRegionsByJs, p("imagePath" to save(img, "t.png"), "textBoxes" to box)).second
        val out = ImageIO.read(File(r.getString("outputPath")))
        assertTrue((out.getRGB(60, 29) and 0xff) > 200)
        assertFalse(call(::imageInpaintTextRegionsByJs, p("imagePath" to missing, "textBoxes" to box)).second.getBoolean("success"))
        assertEquals("textBoxes 为空", call(::imageInpaintTextRegionsByJs, p("imagePath" to missing)).second.getString("message"))
    }

    @Test
    fun bookScannerCapturesASteadyPageAndFlagsTheDuplicate() {
        assertFalse(call(::bookScannerIsInitializedByJs, "{}").second.getBoolean("initialized"))
        assertFalse(call(::bookScannerProcessFrameByJs, p("imagePath" to page("f.png"))).second.getBoolean("success"))
        assertTrue(call(::bookScannerInitByJs, p("staticFramesRequired" to 2)).second.getBoolean("success"))
        assertTrue(call(::bookScannerIsInitializedByJs, "{}").second.getBoolean("initialized"))
        assertFalse(call(::bookScannerGetImageByJs, "{}").second.getBoolean("success"))
        val a = page("f.png")
        val statuses = (1..3).map { call(::bookScannerProcessFrameByJs, p("imagePath" to a)).second }
        assertEquals(listOf("moving", "stabilizing", "captured"), statuses.map { it.getString("status") })
        assertTrue(statuses[2].getBoolean("shouldCapture"))
        assertEquals(4, statuses[2].getJSONArray("quadPoints").length())
        val image = call(::bookScannerGetImageByJs, "{}").second
        assertTrue(File(image.getString("imagePath")).isFile)
        assertEquals(212.0, image.getInt("width").toDouble(), 4.0)

        val moved = page("m.png", 15, 10)
        val again = (1..3).map { call(::bookScannerProcessFrameByJs, p("imagePath" to moved)).second }
        assertEquals("duplicate", again[2].getString("status"))
        assertTrue(again[2].getBoolean("isDuplicate"))
        assertFalse(again[2].getBoolean("shouldCapture"))
        val stats = call(::bookScannerGetStatsByJs, "{}").second
        assertEquals(1, stats.getInt("captureCount"))
        assertEquals(1, stats.getInt("duplicates"))
        val nope = call(::bookScannerProcessFrameByJs, p("imagePath" to missing))
        assertEquals(nope.second.toString(), -1, nope.first)

        call(::bookScannerResetByJs, "{}")
        assertEquals(0, call(::bookScannerGetStatsByJs, "{}").second.getInt("framesProcessed"))
        call(::bookScannerReleaseByJs, "{}")
        assertFalse(call(::bookScannerIsInitializedByJs, "{}").second.getBoolean("initialized"))
    }
}
