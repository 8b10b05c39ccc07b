package uts.sdk.modules.fenbetorWebserver

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val results = LinkedBlockingQueue<String>()
    private val events = LinkedBlockingQueue<String>()

    private fun start(port: Int): JSONObject {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        startServerByJs("""{"port":$port}""", UTSCallback { results.add(it[0] as String) },
            UTSCallback { events.add(it[0] as String) })
        return JSONObject(results.poll(5, TimeUnit.SECONDS)!!)
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @After
    fun stop() = stopServerByJs("{}", UTSCallback { })

    @Test
    fun uploadsTwoFilesByteIdentical() {
        val port = freePort()
        assertTrue(start(port).getBoolean("success"))
        assertEquals("started", JSONObject(events.poll(5, TimeUnit.SECONDS)!!).getString("type"))
        val page = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:$port/").build()).execute()
        assertTrue(page.body!!.string().contains("file_start"))

        val replies = LinkedBlockingQueue<JSONObject>()
        val ws = OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:$port/ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { replies.add(JSONObject(text)) }
            })
        val files = mapOf("a.bin" to ByteArray(70000) { (it * 7).toByte() }, "b.txt" to "hello\n".toByteArray())
        files.entries.forEachIndexed { i, (name, bytes) ->
            ws.send("""{"type":"file_start","fileId":"f$i","filename":"$name","filesize":${bytes.size}}""")
            bytes.toList().chunked(65536).forEach { ws.send(it.toByteArray().toByteString()) }
            ws.send("""{"type":"file_end","fileId":"f$i"}""")
            var reply: JSONObject
            do { reply = replies.poll(5, TimeUnit.SECONDS)!! } while (reply.getString("type") == "file_progress")
            assertEquals("file_complete", reply.getString("type"))
        }
        ws.close(1000, null)

        val savePath = JSONObject(getSavePathByJs("{}")).getString("value")
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, File(savePath, name).readBytes()) }
        val received = List(2) { JSONObject(events.poll(5, TimeUnit.SECONDS)!!) }
        assertEquals(listOf("fileReceived", "fileReceived"), received.map { it.getString("type") })
        assertEquals(2, JSONObject(getServerInfoByJs("{}")).getInt("receivedCount"))
    }

    @Test
    fun portInUseAndSecondStartAreRefused() {
        ServerSocket(0).use { busy ->
            val answer = start(busy.localPort)
            assertFalse(answer.getBoolean("success"))
            assertTrue(answer.getString("message").startsWith("启动失败"))
        }
        assertFalse(JSONObject(getServerInfoByJs("{}")).getBoolean("isRunning"))
        assertTrue(start(freePort()).getBoolean("success"))
        assertEquals("服务器已在运行", start(freePort()).getString("message"))
    }
}
