package uts.sdk.modules.fenbetorRecord

import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "speechtest-${System.nanoTime()}").apply { mkdirs() }
    private val espeakData = File("/usr/lib").listFiles()!!.map { File(it, "espeak-ng-data") }.first { it.isDirectory }

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun call(export: (MyApiOptionsJSONObject) -> Unit, params: String): JSONObject {
        val q = LinkedBlockingQueue<String>()
        export(MyApiOptionsJSONObject().apply { this.params = params; callback = UTSCallback { q.add(it[0] as String) } })
        return JSONObject(q.poll(20, TimeUnit.SECONDS)!!)
    }

    private fun piper(export: (PiperTtsOptionsJSONObject) -> Unit, params: String): JSONObject {
        val q = LinkedBlockingQueue<String>()
        export(PiperTtsOptionsJSONObject().apply { this.params = params; success = UTSCallback { q.add(it[0] as String) } })
        return JSONObject(q.poll(20, TimeUnit.SECONDS)!!)
    }

    /** 0.3 s 静音 + 1 s 音 + 0.2 s 静音，16 kHz */
    private fun speechWav(): String {
        val s = ShortArray(24000) { i -> if (i in 4800 until 20800) (8000 * sin(2 * PI * 220 * i / 16000)).toInt().toShort() else 0 }
        val b = ByteBuffer.allocate(44 + s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + s.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(s.size * 2)
        s.forEach { b.putShort(it) }
        return File(dir, "speech.wav").apply { writeBytes(b.array()) }.absolutePath
    }

    @Test
    fun alignerLoadAlignRelease() {
        val pack = File(dir, "m.alignpack").apply { writeBytes(ByteArray(16)) }
        assertEquals(-1, call(::alignerLoadByJs, """{"alignModelPath":"$dir/none.alignpack"}""").getInt("code"))
        val load = call(::alignerLoadByJs, """{"alignModelPath":"$pack","espeakLangPackPath":"${espeakData.parent}","voice":"en-us"}""")
        assertTrue(load.getJSONObject("ready").getBoolean("phonemizer"))
        val wav = speechWav()

        val ph = call(::alignerAlignByJs, """{"wavPath":"$wav","ph66":[10,20]}""").getJSONObject("data").getJSONArray("phonemes")
        assertEquals(20, ph.getJSONObject(1).getInt("phonemeId"))
        assertEquals(300.0, ph.getJSONObject(0).getDouble("startMs"), 1.0) // 毫秒
        assertEquals(1300.0, ph.getJSONObject(1).getDouble("endMs"), 1.0)

        val ipa = call(::alignerAlignByJs, """{"wavPath":"$wav","ipaTokens":["h","i"]}""").getJSONObject("data")
        assertEquals("i", ipa.getJSONArray("phonemes").getJSONObject(1).getString("ipaLabel"))

        val text = call(::alignerAlignByJs, """{"wavPath":"$wav","text":"hello world"}""").getJSONObject("data")
        assertEquals("h ə l oʊ w ɜː l d", (0 until 8).joinToString(" ") { text.getJSONArray("ipaTokens").getString(it) })
        val world = text.getJSONArray("words").getJSONObject(1)
        assertEquals("world", world.getString("text"))
        assertEquals(800.0, world.getDouble("startMs"), 1.0)

        assertEquals(0, call(::alignerReleaseByJs, "{}").getInt("code"))
        assertEquals(-1, call(::alignerAlignByJs, """{"wavPath":"$wav","ph66":[1]}""").getInt("code"))
    }

    @Test
    fun phonemeLoadRecognizeRelease() {
        val pack = File(dir, "p.pack").apply { writeBytes(ByteArray(16)) }
        assertEquals(-1, call(::phonemeLoadByJs, """{"modelPath":"$dir/none.pack"}""").getInt("code"))
        assertEquals(1, call(::phonemeLoadByJs, """{"modelPath":"$pack"}""").getInt("languageCount"))
        val wav = speechWav()
        val raw = call(::phonemeRecognizeByJs, """{"wavPath":"$wav","timestamp":true}""").getJSONObject("data")
        assertEquals("0.30\t1.30\tspn", raw.getString("raw"))
        // topk=1：每帧一个候选，置信差为无穷大时不写入
        val frames = call(::phonemeRecognizeByJs, """{"wavPath":"$wav","detailed":true,"topk":1}""").getJSONObject("data").getJSONArray("frames")
        assertEquals(75, frames.length())
        assertFalse(frames.getJSONObject(20).has("confidenceMargin"))
        assertEquals("spn", frames.getJSONObject(20).getJSONObject("best").getString("phone"))
        assertEquals(0, call(::phonemeReleaseByJs, "{}").getInt("code"))
    }

    @Test
    fun piperInitSynthesizeRelease() {
        val model = File(dir, "v.onnx").apply { writeBytes(tinyPiperModel()) }
        val ids = JSONObject("""{"_":[0],"^":[1],"$":[2]," ":[3],",":[4],".":[5]}""")
        "dehlowɜəʊːˈ".forEachIndexed { i, c -> ids.put(c.toString(), org.json.JSONArray().put(10 + i)) }
        val config = File(dir, "v.onnx.json").apply {
            writeText(JSONObject().put("audio", JSONObject().put("sample_rate", 22050)).put("espeak", JSONObject().put("voice", "en-us"))
                .put("phoneme_id_map", ids).toString())
        }
        val base = """"voiceId":"v","configPath":"$config","espeakDataPath":"$espeakData""""
        assertFalse(piper(::initPiperTtsByJs, """{$base,"modelPath":"$dir/none.onnx"}""").getBoolean("success"))
        assertEquals(22050, piper(::initPiperTtsByJs, """{$base,"modelPath":"$model"}""").getInt("sampleRate"))
        assertTrue(piper(::isPiperTtsInitializedByJs, """{"voiceId":"v"}""").getBoolean("initialized"))

        val out = File(dir, "o.wav")
        val r = piper(::synthesizePiperTtsByJs, """{"text":"Hello, world.","outputPath":"$out"}""")
        // ^ _ | h ə l ˈ o ʊ 各带 _ | , _ | 空格 _ | w ˈ ɜ ː l d 各带 _ | . _ | $ = 33 个 id，每个 256 个样本
        assertEquals(33 * 256 / 22050.0, r.getDouble("duration"), 1e-6)
        assertEquals(44L + 33 * 256 * 2, out.length())
        val words = r.getJSONArray("wordTimestamps")
        assertEquals("Hello", words.getJSONObject(0).getString("word"))
        assertEquals(2 * 256 * 1000L / 22050, words.getJSONObject(0).getLong("startMs"))
        assertEquals(18 * 256 * 1000L / 22050, words.getJSONObject(1).getLong("startMs"))

        assertTrue(piper(::releasePiperTtsByJs, "{}").getBoolean("success"))
        assertFalse(piper(::isPiperTtsInitializedByJs, "{}").getBoolean("initialized"))
    }

    /** Piper 输入输出的小模型：output = sin(id) 每个 id 重复 256 个样本，durations 全为 1 帧 */
    private fun tinyPiperModel(): ByteArray {
        fun varint(v: Long) = ByteArrayOutputStream().apply { var n = v; while (n and 0x7fL.inv() != 0L) { write(((n and 0x7f) or 0x80).toInt()); n = n ushr 7 }; write(n.toInt()) }.toByteArray()
        fun f(num: Int, v: Any): ByteArray = when (v) {
            is Int -> varint((num shl 3).toLong()) + varint(v.toLong())
            is String -> f(num, v.toByteArray())
            else -> (v as ByteArray).let { varint((num shl 3 or 2).toLong()) + varint(it.size.toLong()) + it }
        }
        fun cat(parts: List<ByteArray>) = parts.fold(ByteArray(0)) { a, b -> a + b }
        fun node(op: String, ins: List<String>, out: String, attr: ByteArray = ByteArray(0)) =
            cat(ins.map { f(1, it) }) + f(2, out) + f(4, op) + attr
        fun i64(vararg v: Long) = ByteBuffer.allocate(8 * v.size).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putLong(it) } }.array()
        fun f32(v: Float) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array()
        fun tensor(name: String, type: Int, dims: List<Int>, raw: ByteArray) = cat(dims.map { f(1, it) }) + f(2, type) + f(8, name) + f(9, raw)
        fun info(name: String, elem: Int, dims: List<Any>) =
            f(1, name) + f(2, f(1, f(1, elem) + f(2, cat(dims.map { f(1, if (it is Int) f(1, it) else f(2, it as String)) }))))
        val nodes = listOf(
            node("Cast", listOf("input"), "xf", f(5, f(1, "to") + f(3, 1) + f(20, 2))),
            node("Sin", listOf("xf"), "s"), node("Unsqueeze", listOf("s", "axes"), "u"), node("Tile", listOf("u", "reps"), "t"),
            node("Reshape", listOf("t", "shape"), "output"), node("Mul", listOf("xf", "zero"), "z"), node("Add", listOf("z", "one"), "durations"),
        )
        val inits = listOf(
            tensor("axes", 7, listOf(1), i64(2)), tensor("reps", 7, listOf(3), i64(1, 1, 256)), tensor("shape", 7, listOf(3), i64(1, 1, -1)),
            tensor("zero", 1, emptyList(), f32(0f)), tensor("one", 1, emptyList(), f32(1f)),
        )
        val graph = cat(nodes.map { f(1, it) }) + f(2, "piper") + cat(inits.map { f(5, it) }) +
            f(11, info("input", 7, listOf(1, "n"))) + f(11, info("input_lengths", 7, listOf(1))) + f(11, info("scales", 1, listOf(3))) +
            f(12, info("output", 1, listOf(1, 1, "m"))) + f(12, info("durations", 1, listOf(1, "n")))
        return f(1, 8) + f(8, f(1, "") + f(2, 13)) + f(7, graph)
    }
}
