package uts.sdk.modules.fenbetorWebview

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebviewComponentTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var c: FenbetorWebviewComponent
    private val events = mutableListOf<Pair<String, Any?>>()

    @Before
    fun mount() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val pages = mapOf(
            "/a" to "<title>Page A</title><script>uni.postMessage(JSON.stringify({from: document.title}))</script>",
            "/b" to "<title>Page B</title>"
        )
        for ((path, html) in pages) server.createContext(path) { ex ->
            val body = html.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        c = FenbetorWebviewComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        c.hostEventListener = { e, d -> events.add(e to d) }
        c.componentSetSrc("$base/a")
        activity.setContentView(c.hostMount())
        idle()
    }

    @After
    fun stop() = server.stop(0)

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }

    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var v: Any? = NONE
        call { v = it }
        idle()
        @Suppress("UNCHECKED_CAST")
        return v as T
    }

    private fun webView() = c.container!!.getChildAt(0) as WebView

    @Test
    fun initWebViewLoadsLoopbackPageAndRelaysItsMessage() {
        assertEquals(listOf("load", "message"), events.map { it.first })
        assertEquals("{\"from\":\"Page A\"}", (events[1].second as UTSJSONObject)["data"])
        val info = JSONObject(answer<String> { c.getCurrentInfo(it) })
        assertEquals("$base/a", info.getString("url"))
        assertEquals("Page A", info.getString("title"))
        assertEquals("{\"from\":\"Page A\"}", answer<String> { c.getLastMessage(it) })
        assertEquals("Page A", (answer<Any?> { c.getLastLoadInfo(it) } as UTSJSONObject)["title"])
        assertEquals(100.0, answer<Number> { c.getLoadProgress(it) }.toDouble(), 0.0)
        c.clearLastMessage()
        assertEquals("", answer<String> { c.getLastMessage(it) })
    }

    @Test
    fun assetPageIsServedThroughTheAssetLoader() {
        c.loadUrl("https://appassets.androidplatform.net/assets/apps/__UNI__A1C689D/www/hybrid/html/floatbutton/index.html")
        idle()
        assertEquals("floatbutton", JSONObject(answer<String> { c.getCurrentInfo(it) }).getString("title"))
    }

    @Test
    fun navigationStateFollowsHistory() {
        c.loadUrl("$base/b")
        idle()
        assertEquals("{\"canGoBack\":true,\"canGoForward\":false}", answer<String> { c.getNavigationStateSync(it) })
        c.goBack()
        idle()
        assertEquals("Page A", JSONObject(answer<String> { c.getCurrentInfo(it) }).getString("title"))
        var state: Pair<Boolean, Boolean>? = null
        c.getNavigationState { b, f -> state = b to f }
        idle()
        assertEquals(false to true, state)
        c.goForward()
        idle()
        c.getNavigationStateCallback { b, f -> state = b to f }
        idle()
        assertEquals(true to false, state)
        events.clear()
        c.reload()
        idle()
        assertEquals("load", events.last().first)
        c.loadUrl("$base/a")
        c.stopLoading()
        idle()
        assertEquals("Page B", JSONObject(answer<String> { c.getCurrentInfo(it) }).getString("title"))
    }

    @Test
    fun evalJsRunsInThePage() {
        events.clear()
        c.evalJS("uni.postMessage('t=' + document.title)")
        idle()
        assertEquals("t=Page A", (events.single().second as UTSJSONObject)["data"])
    }

    @Test
    fun failedLoadGivesErrorEventAndLastError() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        c.loadUrl("http://127.0.0.1:$port/")
        idle()
        val detail = (events.last { it.first == "error" }.second as UTSJSONObject)["detail"] as UTSJSONObject
        assertTrue((detail["message"] as String).contains("Connect"))
        assertEquals(detail["message"], answer<String?> { c.getLastError(it) })
        c.clearLastError()
        assertEquals(null, answer<String?> { c.getLastError(it) })
    }

    @Test
    fun widthAndHeightPropsResizeInPixels() {
        val density = c.container!!.resources.displayMetrics.density
        c.componentSetWidth(200)
        c.componentSetHeight(100)
        idle()
        val lp = c.container!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(Math.round(200 * density), lp.width)
        assertEquals(Math.round(100 * density), lp.height)
        assertEquals(Math.round(200 * density), webView().layoutParams.width)
    }

    @Test
    fun captureSnapshotWritesPng() {
        val path = answer<String> { c.captureSnapshot(it) }
        val bytes = File(path).readBytes()
        assertEquals(0x89.toByte(), bytes[0])
        assertEquals("PNG", String(bytes, 1, 3))
    }

    @Test
    fun userAgentAppendAndReplace() {
        val original = answer<String> { c.getUserAgent(it) }
        c.setUserAgent("EnglishBear/1", true)
        idle()
        assertEquals("$original EnglishBear/1", answer<String> { c.getUserAgent(it) })
        c.setUserAgent("Plain", false)
        idle()
        assertEquals("Plain", answer<String> { c.getUserAgent(it) })
    }

    @Test
    fun cookiesSetReadAndCleared() {
        assertEquals(true, answer<Boolean> { c.setCookie("""{"name":"sid","value":"42","domain":"example.com"}""", it) })
        val cookies = JSONArray(answer<String> { c.getCookies("https://example.com/", it) })
        assertEquals("sid", cookies.getJSONObject(0).getString("name"))
        assertEquals("42", cookies.getJSONObject(0).getString("value"))
        assertEquals(true, answer<Boolean> { c.clearCache(UTSArray<String>().apply { add("cookies") }, it) })
        assertEquals("[]", answer<String> { c.getCookies("https://example.com/", it) })
    }

    @Test
    fun bookAssetRangeRequests() {
        val file = File.createTempFile("book", ".bin").apply { writeBytes("0123456789".toByteArray()) }
        c.registerBookAsset("book1", file.path, 10, "application/octet-stream")
        fun get(path: String, range: String? = null) = shadowOf(webView()).webViewClient.shouldInterceptRequest(webView(),
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://appassets.androidplatform.net$path")
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = if (range == null) emptyMap() else mapOf("Range" to range)
            })!!
        assertEquals("2345", get("/__bookasset__/book1/r/2-5").data.readBytes().decodeToString())
        val tail = get("/__bookasset__/book1", "bytes=7-")
        assertEquals("789", tail.data.readBytes().decodeToString())
        assertEquals(206 to "bytes 7-9/10", tail.statusCode to tail.responseHeaders["Content-Range"])
        assertEquals(416, get("/__bookasset__/book1", "bytes=10-").statusCode)
        c.unregisterBookAsset("book1")
        assertEquals(404, get("/__bookasset__/book1").statusCode)
    }

    private object NONE
}
