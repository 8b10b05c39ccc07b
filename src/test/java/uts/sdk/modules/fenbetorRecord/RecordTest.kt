package uts.sdk.modules.fenbetorRecord

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.fenbetor.recordlib.RecordLib
import io.fenbetor.recordlib.config.RecordConfig
import io.fenbetor.recordlib.exception.RecordException
import io.github.jaredmdobson.concentus.OpusDecoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "recordtest-${System.nanoTime()}").apply { mkdirs() }
    private val answers = mutableListOf<String>()

    // 0.5 s 440 Hz 的音，之后静音
    private val tone = ShortArray(8000) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }

    @Before
    fun setUp() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var pos = 0
        val bytes = le(tone)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                java.util.Arrays.fill(b, off, off + size, 0)
                val n = minOf(size, bytes.size - pos).coerceAtLeast(0)
                System.arraycopy(bytes, pos, b, off, n)
                pos += n
                Thread.sleep(size / 32L)
                return size
            }
        })
        call(::initRecordByJs, "{}")
    }

    @After
    fun tearDown() {
        call(::releaseByJs, "{}")
        dir.deleteRecursively()
    }

    /** 调用导出并返回它的第一个回答；录音流的回答都进 [answers] */
    private fun call(export: (MyApiOptionsJSONObject) -> Unit, params: String): JSONObject {
        val mine = mutableListOf<String>()
        export(MyApiOptionsJSONObject().apply {
            this.params = params
            callback = UTSCallback { synchronized(answers) { mine.add(it[0] as String); answers.add(it[0] as String) } }
        })
        await { synchronized(answers) { mine.isNotEmpty() } }
        return JSONObject(mine[0])
    }

    private fun await(ms: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    private fun of(type: String) = synchronized(answers) { answers.map(::JSONObject).filter { it.optString("type") == type } }

    private fun le(s: ShortArray): ByteArray =
        ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(s) }.array()

    private fun wav(name: String, seconds: Double, rate: Int = 16000): String {
        val data = le(ShortArray((seconds * rate).toInt()) { (6000 * sin(2 * PI * 300 * it / rate)).toInt().toShort() })
        val out = ByteArrayOutputStream()
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        DataOutputStream(out).apply { write(h.array()); write(data) }
        return File(dir, name).apply { writeBytes(out.toByteArray()) }.absolutePath
    }

    /** MPEG-2 Layer III 帧数 × 576 / 采样率 */
    private fun mp3Seconds(path: String): Double {
        val b = File(path).readBytes()
        var pos = 0
        var samples = 0
        var rate = 0
        while (pos + 4 <= b.size) {
            val h1 = b[pos + 1].toInt() and 0xFF
            val h2 = b[pos + 2].toInt() and 0xFF
            assertEquals("frame sync at $pos", 0xFF, b[pos].toInt() and 0xFF)
            assertEquals(0xF2, h1 and 0xFE) // MPEG-2, Layer III
            rate = intArrayOf(22050, 24000, 16000)[(h2 shr 2) and 3]
            val kbps = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)[h2 shr 4]
            pos += 72 * kbps * 1000 / rate + ((h2 shr 1) and 1)
            samples += 576
        }
        return samples.toDouble() / rate
    }

    @Test
    fun recordsWavWithPcmOpusAndVad() {
        val out = File(dir, "take.wav").absolutePath
        val copy = File(dir, "keep/copy.wav").absolutePath
        call(::startRecordByJs, """{"enablePcm":true,"enableOpus":true,"enableVad":true,"outputPath":"$out"}""")
        await { of("pcmData").size >= 50 }
        assertTrue(call(::isRecordingByJs, "{}").getBoolean("isRecording"))
        val stop = call(::stopRecordByJs, """{"filename":"$copy"}""")
        assertEquals(copy, stop.getString("filePath"))
        await { of("recordState").any { it.getString("state") == "stop" } }

        val file = File(out).readBytes()
        assertArrayEquals(file, File(copy).readBytes())
        assertEquals(file.size - 44, ByteBuffer.wrap(file, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        val pcm = ByteArrayOutputStream().apply { of("pcmData").forEach { write(Base64.decode(it.getString("data"), 0)) } }.toByteArray()
        assertArrayEquals(le(tone), file.copyOfRange(44, 44 + 16000))
        assertArrayEquals(file.copyOfRange(44, 44 + pcm.size), pcm)

        val decoder = OpusDecoder(16000, 1)
        val frames = of("opusData").flatMap { it.getString("data").split(",") }.map { Base64.decode(it, 0) }
        assertTrue(frames.size >= 40)
        assertEquals(320, decoder.decode(frames[0], 0, frames[0].size, ShortArray(960), 0, 960, false))

        val vad = of("vad").map { JSONObject(it.getString("data")) }
        assertTrue(vad.first().getBoolean("speech"))
        assertEquals(-15.3, vad.first().getDouble("energy"), 0.2)
        assertFalse(vad.last().getBoolean("speech")) // 静音超过挂起时间

        // 下一次只开 PCM：上一次的 Opus/VAD 监听器不再收到数据
        synchronized(answers) { answers.clear() }
        call(::startRecordByJs, """{"enablePcm":true,"outputPath":"$dir/second.wav"}""")
        await { of("pcmData").size >= 10 }
        call(::stopRecordByJs, "{}")
        assertTrue(of("opusData").isEmpty() && of("vad").isEmpty())
    }

    @Test
    fun defaultMp3CopiedToMusicDirAndCancelDeletes() {
        call(::startRecordByJs, "{}")
        Thread.sleep(600)
        val stop = call(::stopRecordByJs, """{"filename":"a.mp3"}""")
        val copied = File(stop.getString("filePath"))
        val musicDir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        assertEquals(File(musicDir, "recordaudio/a.mp3").absolutePath, copied.absolutePath)
        assertTrue(mp3Seconds(copied.absolutePath) in 0.4..2.0)
        assertFalse(call(::isRecordingByJs, "{}").getBoolean("isRecording"))

        val cancelled = File(dir, "c.wav")
        call(::startRecordByJs, """{"outputPath":"${cancelled.absolutePath}"}""")
        assertEquals(0, call(::cancelRecordByJs, "{}").getInt("code"))
        assertFalse(cancelled.exists())
    }

    @Test
    fun secondStartOnLibraryIsBusy() {
        val lib = RecordLib.getInstance()
        lib.startRecord(RecordConfig.Builder().outputPath(File(dir, "b.wav").absolutePath).build())
        try {
            lib.startRecord(RecordConfig.Builder().build())
            throw AssertionError("no busy error")
        } catch (e: RecordException) {
            assertEquals(1002, e.errorCode)
        } finally {
            lib.stopRecord()
        }
    }

    @Test
    fun mergeCutAndConvert() {
        val a = wav("a.wav", 1.5)
        val b = wav("b.wav", 2.5)
        val merged = File(dir, "out/m.mp3").absolutePath
        val m = call(::mergeAudioFilesByJs, """{"inputFiles":["$a","$b"],"outputPath":"$merged"}""")
        assertEquals("4.000", m.getString("duration"))
        assertEquals(4.1, mp3Seconds(merged), 0.1)

        val cut = File(dir, "cut.mp3").absolutePath
        val c = call(::cutAudioByJs, """{"inputFile":"$merged","outputPath":"$cut","startTime":1000,"duration":2000}""")
        assertEquals(2.0, c.getString("duration").toDouble(), 0.04)
        assertEquals(2.0, mp3Seconds(cut), 0.04)
        val past = call(::cutAudioByJs, """{"inputFile":"$merged","outputPath":"$cut","startTime":9000,"duration":1000}""")
        assertFalse(past.getBoolean("success"))

        val w = call(::wavToMp3ByJs, """{"inputFile":"${wav("c.wav", 1.0, 22050)}","outputPath":"${File(dir, "c.mp3")}"}""")
        assertEquals("1.000", w.getString("duration"))
        assertEquals(1.0, mp3Seconds(File(dir, "c.mp3").absolutePath), 0.1)
    }

    @Test
    fun processingErrors() {
        File(dir, "bad.wav").writeText("not a wav")
        val bad = call(::wavToMp3ByJs, """{"inputFile":"$dir/bad.wav","outputPath":"$dir/x.mp3"}""")
        assertFalse(bad.getBoolean("success"))
        assertFalse(call(::mergeAudioFilesByJs, """{"inputFiles":["$dir/missing.wav"],"outputPath":"$dir/y.mp3"}""").getBoolean("success"))
        assertEquals("输入文件列表为空", call(::mergeAudioFilesByJs, """{"inputFiles":[],"outputPath":"$dir/y.mp3"}""").getString("errorMsg"))
        val mixed = call(::mergeAudioFilesByJs, """{"inputFiles":["${wav("p.wav", 0.5)}","${wav("q.wav", 0.5, 22050)}"],"outputPath":"$dir/z.mp3"}""")
        assertFalse(mixed.getBoolean("success"))
    }

    @Test
    fun permissionDeleteDirectoryAndRelease() {
        assertTrue(call(::checkPermissionByJs, "{}").getBoolean("granted"))
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(call(::checkPermissionByJs, "{}").getBoolean("granted"))
        assertEquals(-1, call(::requestPermissionByJs, "{}").getInt("code"))

        File(dir, "d/e").mkdirs()
        File(dir, "d/e/f.txt").writeText("x")
        assertTrue(call(::deleteDirectoryByJs, "$dir/d").getBoolean("success"))
        assertFalse(File(dir, "d").exists())

        assertEquals(0, call(::releaseByJs, "{}").getInt("code"))
        assertEquals(null, bridge)
    }
}
