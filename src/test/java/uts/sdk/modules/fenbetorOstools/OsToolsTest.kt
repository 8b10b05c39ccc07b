package uts.sdk.modules.fenbetorOstools

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import fi.iki.elonen.NanoHTTPD
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class OsToolsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private val answers = Collections.synchronizedList(mutableListOf<JSONObject>())

    @Before
    fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(activity)
        // FileProvider keeps the roots of the first test's data dir: forget them, then install the provider as Android does
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        Robolectric.buildContentProvider(FileProvider::class.java).create(app.packageManager.resolveContentProvider(AUTHORITY, 0)!!)
    }

    private fun options(params: String) = MyApiOptionsJSONObject().apply {
        this.params = params
        callback = UTSCallback { args -> answers.add(JSONObject(args[0] as String)); null }
    }

    /** Idles the main looper until [done] holds (or fails after 20 s). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out; answers: $answers", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun typed(type: String) = answers.toList().filter { it.optString("type") == type }

    private fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** A 0.25 s 8 kHz mono 16-bit WAV tone. */
    private fun wav(): File {
        val n = 2000
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        repeat(n) { b.putShort((8000 * Math.sin(it * 2 * Math.PI * 440 / 8000)).toInt().toShort()) }
        return file("tone.wav", b.array())
    }

    @Test
    fun storageAndTheme() {
        val dir = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(dir, 1000, 300, 250)
        assertEquals(250L * 4096, JSONObject(getStoragespaceByJs("{}")).getLong("size"))
        assertFalse(JSONObject(getSystemthemeByJs("{}")).getBoolean("theme"))
        (app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).nightMode = UiModeManager.MODE_NIGHT_YES
        assertTrue(JSONObject(getSystemthemeByJs("{}")).getBoolean("theme"))
    }

    @Test
    fun sseEventsArriveUntilClosed() {
        val posted = Collections.synchronizedList(mutableListOf<String>())
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun useGzipWhenAccepted(r: Response) = false
            override fun serve(session: IHTTPSession): Response {
                val body = HashMap<String, String>()
                session.parseBody(body)
                posted.add(session.headers["authorization"] + " " + body["postData"])
                val events = object : InputStream() {
                    var n = 0
                    override fun read() = throw UnsupportedOperationException()
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        Thread.sleep(30)
                        val e = "event: tick\ndata: ${n++}\n\n".toByteArray()
                        System.arraycopy(e, 0, b, off, e.size)
                        return e.size
                    }
                }
                return newChunkedResponse(Response.Status.OK, "text/event-stream", events)
            }
        }
        server.start()
        try {
            createsseByJs(options("""{"url":"http://127.0.0.1:${server.listeningPort}/s","author":"Bearer k","body":"{\"q\":1}"}"""))
            until { answers.count { it.optString("event") == "message" } >= 3 }
            assertEquals("Bearer k {\"q\":1}", posted.single())
            val index = answers.first { it.optString("event") == "open" }.getInt("index")
            assertEquals(listOf("0", "1", "2"), answers.filter { it.optString("event") == "message" }.take(3).map { it.getString("data") })
            assertEquals("tick", answers.first { it.optString("event") == "message" }.getString("type"))

            assertTrue(JSONObject(closesseByJs("""{"index":$index}""")).getBoolean("success"))
            Thread.sleep(100)
            val count = answers.count { it.optString("event") == "message" }
            Thread.sleep(300)
            assertEquals(count, answers.count { it.optString("event") == "message" })
            assertFalse(JSONObject(closesseByJs("""{"index":$index}""")).getBoolean("success"))
            assertFalse(JSONObject(closesseByJs("""{"index":10}""")).getBoolean("success"))
        } finally {
            server.stop()
        }
        answers.clear()
        createsseByJs(options("""{"url":"http://127.0.0.1:1/s"}"""))
        assertEquals("error", answers.single().getString("event"))
    }

    @Test
    fun installationIdIsKept() {
        getInstallationIdByJs(options("{}"))
        getInstallationIdByJs(options("{}"))
        until { answers.size == 2 }
        assertEquals(1, answers[0].getInt("scope"))
        assertEquals(answers[0].getString("appSetId"), answers[1].getString("appSetId"))
        val internal = answers[0].getString("installationIdInternal")
        assertEquals(internal, answers[1].getString("installationIdInternal"))
        assertEquals(internal, app.getSharedPreferences("app_prefs", 0).getString("installation_id", null))
    }

    @Test
    fun base64RoundTripAndErrors() {
        val bytes = byteArrayOf(0, 1, -1, 'h'.code.toByte(), 10, -128)
        val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        val dir = File(app.filesDir, "b64")
        val path = JSONObject(writebase64ByJs("""{"base64":"$b64","name":"x.bin","path":"${dir.path}"}""")).getString("path")
        assertArrayEquals(bytes, File(dir, "x.bin").readBytes())
        val deflt = JSONObject(writebase64ByJs("""{"base64":"$b64","name":"y.bin"}""")).getString("path")
        assertEquals(File(app.getExternalFilesDir(null), "tts_audio/y.bin").path, deflt)

        val read = JSONObject(readbase64ByJs("""{"path":"$path"}""")).getString("base64")
        assertArrayEquals(bytes, android.util.Base64.decode(read, 0))
        readbase64AsyncByJs(options("""{"path":"$path"}"""))
        until { answers.isNotEmpty() }
        assertEquals(read, answers[0].getString("base64"))

        assertEquals("文件不存在", JSONObject(readbase64ByJs("""{"path":"${dir.path}/none"}""")).getString("error"))
        assertTrue(JSONObject(writebase64ByJs("""{"base64":"A","name":"z.bin","path":"${dir.path}"}""")).has("error"))
        assertFalse(File(dir, "z.bin").exists())
    }

    @Test
    fun copyAndDelete() {
        val src = file("src.txt", "copy me".toByteArray())
        val dest = File(app.filesDir, "out/a/b.txt")
        file("out/a/b.txt", "old".toByteArray())
        val r = JSONObject(copyFileByJs("""{"srcPath":"${src.path}","destPath":"${dest.path}"}"""))
        assertEquals(dest.path, r.getString("destPath"))
        assertEquals("copy me", dest.readText())

        val dest2 = File(app.filesDir, "out/c/d.txt")
        copyFileAsyncByJs(options("""{"srcPath":"${src.path}","destPath":"${dest2.path}"}"""))
        until { answers.isNotEmpty() }
        assertTrue(answers[0].getBoolean("success"))
        assertEquals("copy me", dest2.readText())

        assertFalse(JSONObject(copyFileByJs("""{"srcPath":"${src.path}","destPath":"${src.path}"}""")).getBoolean("success"))
        assertEquals("copy me", src.readText())

        val missing = JSONObject(copyFileByJs("""{"srcPath":"${src.path}.none","destPath":"${dest.path}"}"""))
        assertFalse(missing.getBoolean("success"))

        assertTrue(JSONObject(deleteDirByJs("""{"path":"${app.filesDir}/out"}""")).getBoolean("success"))
        assertFalse(File(app.filesDir, "out").exists())
        assertEquals("文件或目录不存在", JSONObject(deleteDirByJs("""{"path":"${app.filesDir}/out"}""")).getString("message"))
    }

    @Test
    fun ffmpegConvertsAndProbes() {
        val wav = wav()
        val flac = File(wav.parentFile, "tone out.flac")
        executeFFmpegByJs(options("""{"command":"-y -i ${wav.path} \"${flac.path}\"","logLevel":32}"""))
        until { typed("complete").isNotEmpty() }
        assertEquals("start", answers[0].getString("type"))
        val done = typed("complete").single()
        assertEquals(0, done.getInt("returnCode"))
        assertEquals(3, done.getInt("state"))
        assertTrue(typed("log").any { it.getString("message").startsWith("Input #0, wav") && it.getInt("level") == 32 })
        assertEquals(250.0, typed("statistics").last().getDouble("time"), 30.0)
        assertTrue(flac.length() > 0)

        answers.clear()
        executeFFprobeByJs(options("""{"command":"-v error -show_entries format=format_name -of json \"${flac.path}\""}"""))
        until { answers.isNotEmpty() }
        val probe = JSONObject(answers[0].getString("output"))
        assertEquals("flac", probe.getJSONObject("format").getString("format_name"))

        answers.clear()
        getMediaInformationByJs(options("""{"path":"${flac.path}"}"""))
        getMediaInformationByJs(options("""{"path":"${flac.path}.none"}"""))
        until { answers.size == 2 }
        val missing = answers.first { it.has("error") }
        assertEquals(-1, missing.getInt("returnCode"))
        val info = answers.first { it.has("allProperties") }.getJSONObject("allProperties")
        assertEquals(8000, info.getJSONArray("streams").getJSONObject(0).getInt("sample_rate"))

        answers.clear()
        executeFFmpegByJs(options("""{"command":"-y -i ${wav.path} -af volume=2 ${wav.parentFile}/quiet.wav"}"""))
        until { typed("complete").isNotEmpty() }
        assertTrue(typed("log").isEmpty())
    }

    @Test
    fun ffmpegCancel() {
        val long = "-re -f lavfi -i sine=d=60 -f null -"
        executeFFmpegByJs(options("""{"command":"$long"}"""))
        until { typed("statistics").isNotEmpty() }
        val id = typed("statistics")[0].getLong("sessionId")
        assertEquals("无效的 sessionId: x", JSONObject(cancelFFmpegByJs("""{"sessionId":"x"}""")).getString("error"))
        assertTrue(JSONObject(cancelFFmpegByJs("""{"sessionId":"${id + 1000}"}""")).getBoolean("success"))
        assertTrue(JSONObject(cancelFFmpegByJs("""{"sessionId":"$id"}""")).getBoolean("success"))
        until { typed("complete").isNotEmpty() }
        assertEquals(255, typed("complete")[0].getInt("returnCode"))

        answers.clear()
        executeFFmpegByJs(options("""{"command":"$long"}"""))
        executeFFmpegByJs(options("""{"command":"$long"}"""))
        until { typed("statistics").map { it.getLong("sessionId") }.toSet().size == 2 }
        val sessions = JSONArray(getFFmpegSessionsByJs()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .associateBy { it.getLong("sessionId") }
        assertEquals(listOf(long, 3, 255), sessions.getValue(id).let { listOf(it.getString("command"), it.getInt("state"), it.getInt("returnCode")) })
        val running = sessions.getValue(typed("statistics")[0].getLong("sessionId"))
        assertEquals(listOf(long, 1, true), listOf(running.getString("command"), running.getInt("state"), running.isNull("returnCode")))
        assertTrue(JSONObject(cancelAllFFmpegByJs()).getBoolean("success"))
        until { typed("complete").size == 2 }
        assertEquals(listOf(255, 255), typed("complete").map { it.getInt("returnCode") })
    }

    @Test
    fun realPaths() {
        val ext = Environment.getExternalStorageDirectory()
        assertEquals(File(ext, "BookShelf/a.pdf").path, getRealPathByJs("_doc/BookShelf/a.pdf"))
        val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(dl, "b.txt").path, getRealPathByJs("_downloads/b.txt"))
        assertEquals("/data/c.txt", getRealPathByJs("file:///data/c.txt"))
        assertEquals("/data/c.txt", getRealPathByJs(" /data/c.txt "))
        assertEquals("html/i.html", getRealPathByJs("_www/html/i.html"))
    }

    private fun contentUri(f: File) = FileProvider.getUriForFile(app, AUTHORITY, f)

    @Test
    fun shareInbox() {
        activity.intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there")
        UTSAndroid.dispatchResume()
        assertEquals("hello there", JSONObject(getSharedTextByJs("{}")).getString("text"))
        assertFalse(JSONObject(getSharedTextByJs("{}")).getBoolean("hasText"))

        val doc = file("docs/book.epub", "epub!".toByteArray())
        activity.intent = Intent(Intent.ACTION_SEND).setType("application/epub+zip").putExtra(Intent.EXTRA_STREAM, contentUri(doc))
        val got = JSONObject(getSharedFileURLByJs("{}"))
        assertEquals(File(app.filesDir, "shared/book.epub").path, got.getString("fileURL"))
        assertEquals("epub!", File(got.getString("fileURL")).readText())

        activity.intent = Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "word")
        UTSAndroid.dispatchResume()
        assertTrue(JSONObject(clearSharedFileURLByJs("{}")).getBoolean("success"))
        assertFalse(JSONObject(getSharedTextByJs("{}")).getBoolean("hasText"))
        assertEquals("", activity.intent.action)
    }

    @Test
    fun pickFilesCopiesTheChosenFile() {
        val doc = file("docs/a.pdf", "%PDF-1".toByteArray())
        pickFilesByJs(options("""{"types":["pdf","mobi"],"destDir":"file://${app.filesDir}/books"}"""))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9527, started.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertEquals(listOf("application/pdf", "application/x-mobipocket-ebook", "application/octet-stream"),
            started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        UTSAndroid.dispatchActivityResult(9527, Activity.RESULT_OK, Intent().setData(contentUri(doc)))
        val f = answers.single().getJSONArray("files").getJSONObject(0)
        assertEquals("a.pdf", f.getString("name"))
        assertEquals(6, f.getInt("size"))
        assertEquals("%PDF-1", File(app.filesDir, "books/a.pdf").readText())

        answers.clear()
        pickFilesByJs(options("{}"))
        UTSAndroid.dispatchActivityResult(1, Activity.RESULT_OK, null)
        assertTrue(answers.isEmpty())
        UTSAndroid.dispatchActivityResult(9527, Activity.RESULT_CANCELED, null)
        assertTrue(answers.single().getBoolean("cancelled"))
    }

    @Test
    fun shareFileOpensTheChooser() {
        val doc = file("docs/s.pdf", "x".toByteArray())
        shareFileByJs(options("""{"path":"${doc.path}","title":"T"}"""))
        assertTrue(answers.single().getBoolean("success"))
        val chooser = shadowOf(app as android.app.Application).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        assertEquals(contentUri(doc), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        answers.clear()
        shareFileByJs(options("""{"path":"${doc.path}.none"}"""))
        assertTrue(answers.single().has("error"))
    }

    @Test
    fun textSelectionListening() {
        startListeningTextSelectionByJs(options("{}"))
        assertTrue(answers.single().getBoolean("success"))
        assertTrue(JSONObject(getTextSelectionListeningStatusByJs("{}")).getBoolean("isListening"))
        stopListeningTextSelectionByJs("{}")
        assertFalse(JSONObject(getTextSelectionListeningStatusByJs("{}")).getBoolean("isListening"))
    }

    @Test
    fun crashReporterKeepsUncaughtCrashes() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            assertEquals("[]", readNativeCrashLogsByJs("{}"))
            assertTrue(JSONObject(installCrashReporterByJs("{}")).getBoolean("installed"))
            assertTrue(JSONObject(installCrashReporterByJs("{}")).getBoolean("repeat"))
            registerCrashListenerByJs(options("{}"))
            val t = Thread({ throw IllegalStateException("boom") }, "worker")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(t, IllegalStateException("boom"))
            val logs = JSONArray(readNativeCrashLogsByJs("{}"))
            assertEquals("boom", logs.getJSONObject(0).getString("message"))
            assertEquals("worker", logs.getJSONObject(0).getString("thread"))
            assertTrue(JSONObject(clearNativeCrashLogsByJs("{}")).getBoolean("success"))
            assertEquals("[]", readNativeCrashLogsByJs("{}"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    companion object {
        const val AUTHORITY = "io.fenbetor.englishbear.dc.fileprovider"
    }
}
