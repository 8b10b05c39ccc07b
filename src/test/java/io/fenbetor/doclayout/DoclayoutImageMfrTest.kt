package io.fenbetor.doclayout

import android.graphics.BitmapFactory
import android.graphics.Color
import io.fenbetor.mfrlib.ModelDecryptor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.fenbetorDoclayout.*
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowMfrAuthNative::class, ShadowMnnAuthNative::class])
class DoclayoutImageMfrTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun redBlue(): String = writePng(tmp.newFile("rb.png"), 120, 80) { x, _ -> if (x < 60) Color.RED else Color.BLUE }

    @Test
    fun cropImageCutsTheRectangleAndRefusesOneOutside() {
        val src = redBlue()
        val out = File(tmp.root, "c.jpg").absolutePath
        val ok = callExport(ImageCropOptionsJSONObject(), JSONObject(mapOf("imagePath" to src, "x" to 50, "y" to 10, "width" to 20, "height" to 30, "outputPath" to out))) { cropImageByJs(it) }
        assertTrue(ok.toString(), ok.getBoolean("success"))
        assertEquals(120, ok.getJSONObject("data").getJSONObject("originalSize").getInt("width"))
        val bmp = BitmapFactory.decodeFile(out)
        assertEquals(20, bmp.width); assertEquals(30, bmp.height)
        assertTrue(Color.red(bmp.getPixel(3, 15)) > 200 && Color.blue(bmp.getPixel(3, 15)) < 60)
        assertTrue(Color.blue(bmp.getPixel(16, 15)) > 200 && Color.red(bmp.getPixel(16, 15)) < 60)
        val whole = callExport(ImageCropOptionsJSONObject(), JSONObject(mapOf("imagePath" to src, "x" to 0, "y" to 0, "width" to 120, "height" to 80, "outputPath" to out))) { cropImageByJs(it) }
        assertTrue(whole.toString(), whole.getBoolean("success"))
        val bad = callExport(ImageCropOptionsJSONObject(), JSONObject(mapOf("imagePath" to src, "x" to 100, "y" to 0, "width" to 40, "height" to 10))) { cropImageByJs(it) }
        assertFalse(bad.getBoolean("success"))
    }

    @Test
    fun cropImageBatchCutsEachRegion() {
        val dir = File(tmp.root, "out").absolutePath
        val regions = JSONArray("""[{"x":0,"y":0,"width":30,"height":20},{"x":70,"y":40,"width":50,"height":40},{"x":100,"y":70,"width":30,"height":30}]""")
        val r = callExport(ImageCropBatchOptionsJSONObject(), JSONObject(mapOf("imagePath" to redBlue(), "regions" to regions, "outputDir" to dir))) { cropImageBatchByJs(it) }
        val data = r.getJSONObject("data")
        assertEquals(2, data.getInt("successCount"))
        val results = data.getJSONArray("results")
        val second = BitmapFactory.decodeFile(results.getJSONObject(1).getString("outputPath"))
        assertEquals(50, second.width); assertEquals(40, second.height)
        assertTrue(Color.blue(second.getPixel(25, 20)) > 200)
        assertFalse(results.getJSONObject(2).getBoolean("success"))
    }

    @Test
    fun compositeImageDrawsTextBlocksOnTheImage() {
        val src = writePng(tmp.newFile("p.png"), 100, 60) { _, _ -> Color.BLACK }
        val out = File(tmp.root, "comp.jpg").absolutePath
        val blocks = JSONArray("""[{"x":10,"y":10,"width":60,"height":30,"text":"hello","translation":"你好"},{"x":90,"y":50,"width":40,"height":20,"text":"out"}]""")
        val r = callExport(ImageCompositeOptionsJSONObject(), JSONObject(mapOf("imagePath" to src, "textBlocks" to blocks, "outputPath" to out, "backgroundColor" to "rgba(255,255,255,1)"))) { compositeImageByJs(it) }
        assertTrue(r.toString(), r.getBoolean("success"))
        assertEquals(1, r.getInt("textBlocksDrawn"))
        val bmp = BitmapFactory.decodeFile(out)
        assertTrue(Color.red(bmp.getPixel(65, 12)) > 200)   // 背景框（白）
        assertTrue(Color.red(bmp.getPixel(85, 50)) < 60)    // 框外保持原图
    }

    // --- MFR: tiny encoder (mean of pixel_values) and bigram decoder; bright image → x^2, dark image → y^2 ---
    private val vocab = listOf("<pad>", "</s>", "<s>", "<unk>", "x", "^", "2", "y")

    private fun encoder() = Pb.model(listOf(Pb.node("ReduceMean", listOf("pixel_values"), "last_hidden_state", "keepdims" to 0L)), emptyList(),
        listOf(Pb.value("pixel_values", Pb.FLOAT, 1, 3, 384, 384)), listOf(Pb.value("last_hidden_state", Pb.FLOAT)))

    private fun decoder(): ByteArray {
        val v = vocab.size
        val next = mapOf(4 to 5, 7 to 5, 5 to 6)
        val table = FloatArray(v * v) { k -> val row = k / v; val col = k % v
            when { row == 2 -> if (col == 4 || col == 7) 0f else -10f; col == (next[row] ?: 1) -> 10f; else -> 0f } }
        val w = FloatArray(v) { if (it == 4) 1f else if (it == 7) -1f else 0f }
        return Pb.model(
            listOf(Pb.node("Gather", listOf("table", "input_ids"), "g"), Pb.node("Mul", listOf("encoder_hidden_states", "w"), "b"), Pb.node("Add", listOf("g", "b"), "logits")),
            listOf(Pb.floats("table", intArrayOf(v, v), table), Pb.floats("w", intArrayOf(v), w)),
            listOf(Pb.value("input_ids", Pb.INT64, 1, "S"), Pb.value("encoder_hidden_states", Pb.FLOAT)),
            listOf(Pb.value("logits", Pb.FLOAT, 1, "S", v)))
    }

    private fun tokenizer() = JSONObject().put("model", JSONObject().put("vocab", JSONObject().apply { vocab.forEachIndexed { i, t -> put(t, i) } })).toString()

    private fun images(): Pair<String, String> =
        writePng(tmp.newFile("bright.png"), 40, 20) { _, _ -> Color.WHITE } to writePng(tmp.newFile("dark.png"), 40, 20) { _, _ -> Color.BLACK }

    private fun recognize(path: String) = callExport(MFRRecognizeOptionsJSONObject(), JSONObject().put("imagePath", path)) { recognizeFormulaByJs(it) }

    @Test
    fun mfrRecognizesFormulasFromModelFiles() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        val enc = tmp.newFile("encoder_model.onnx").apply { writeBytes(encoder()) }
        val dec = tmp.newFile("decoder_model.onnx").apply { writeBytes(decoder()) }
        val tok = tmp.newFile("tokenizer.json").apply { writeText(tokenizer()) }
        val init = callExport(MFRInitOptionsJSONObject(), JSONObject(mapOf("encoderPath" to enc.path, "decoderPath" to dec.path, "tokenizerPath" to tok.path))) { initMFRByJs(it) }
        assertTrue(init.toString(), init.getBoolean("success"))
        assertTrue(JSONObject(isMFRInitializedByJs()).getBoolean("initialized"))
        val (bright, dark) = images()
        val one = recognize(bright)
        assertEquals(one.toString(), "x^2", one.getString("latex"))
        assertEquals(3, one.getInt("tokenCount"))
        val batch = callExport(MFRBatchOptionsJSONObject(), JSONObject().put("imagePaths", JSONArray(listOf(dark, bright, "/nope.png")))) { recognizeFormulaBatchByJs(it) }
        val results = batch.getJSONArray("results")
        assertEquals("y^2", results.getJSONObject(0).getString("latex"))
        assertEquals("x^2", results.getJSONObject(1).getString("latex"))
        assertFalse(results.getJSONObject(2).getBoolean("success"))
        assertTrue(JSONObject(releaseMFRByJs()).getBoolean("success"))
        assertFalse(JSONObject(isMFRInitializedByJs()).getBoolean("initialized"))
        assertFalse(recognize(bright).getBoolean("success"))
    }

    @Test
    fun mfrLoadsEncryptedFilesAndBundles() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        val hex = "5a17c3"
        val key = ModelDecryptor.hexStringToBytes(hex)
        // 加密的 encoder/decoder 文件：两者解密到不同的临时文件
        val enc = tmp.newFile("encoder_model.onnx").apply { writeBytes(ModelDecryptor.xorEncrypt(encoder(), key)) }
        val dec = tmp.newFile("decoder_model.onnx").apply { writeBytes(ModelDecryptor.xorEncrypt(decoder(), key)) }
        val tok = tmp.newFile("tokenizer.json").apply { writeText(tokenizer()) }
        val init = callExport(MFRInitOptionsJSONObject(), JSONObject(mapOf("encoderPath" to enc.path, "decoderPath" to dec.path, "tokenizerPath" to tok.path, "encrypted" to true, "encryptionKey" to hex))) { initMFRByJs(it) }
        assertTrue(init.toString(), init.getBoolean("success"))
        val (bright, dark) = images()
        assertEquals("x^2", recognize(bright).getString("latex"))
        // 加密合并包：u64 LE 长度 ×3 + encoder + decoder + tokenizer
        val parts = listOf(encoder(), decoder(), tokenizer().toByteArray())
        val plain = ByteBuffer.allocate(24 + parts.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
            .apply { parts.forEach { putLong(it.size.toLong()) }; parts.forEach { put(it) } }.array()
        val bundle = tmp.newFile("mfr.bin").apply { writeBytes(ModelDecryptor.xorEncrypt(plain, key)) }
        val init2 = callExport(MFRInitOptionsJSONObject(), JSONObject(mapOf("encryptedBundlePath" to bundle.path, "encryptionKey" to hex))) { initMFRByJs(it) }
        assertEquals("encrypted_bundle", init2.getString("mode"))
        assertEquals("y^2", recognize(dark).getString("latex"))
        bundle.writeBytes(ModelDecryptor.xorEncrypt(plain.copyOf(plain.size - 1), key))
        assertFalse(callExport(MFRInitOptionsJSONObject(), JSONObject(mapOf("encryptedBundlePath" to bundle.path, "encryptionKey" to hex))) { initMFRByJs(it) }.getBoolean("success"))
        releaseMFRByJs()
    }
}
