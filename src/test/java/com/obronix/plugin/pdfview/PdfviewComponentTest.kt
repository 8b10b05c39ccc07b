package com.obronix.plugin.pdfview

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.alibaba.fastjson.JSONObject
import com.github.barteksc.pdfviewer.PDFView
import com.sun.net.httpserver.HttpServer
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PdfviewComponentTest {
    private lateinit var c: PdfviewComponent
    private lateinit var pdf: File
    private val events = mutableListOf<Pair<String, Map<*, *>>>()
    private var server: HttpServer? = null

    @Before
    fun mount() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        pdf = File.createTempFile("three", ".pdf")
        PDDocument().use { d -> repeat(3) { d.addPage(PDPage()) }; d.save(pdf) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        c = PdfviewComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        c.hostEventListener = java.util.function.BiConsumer { e, d -> events.add(e to d["detail"] as Map<*, *>) }
        activity.setContentView(c.createView())
    }

    @After
    fun stop() { server?.stop(0) }

    private fun idle(rounds: Int = 20) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
    }

    private fun config(src: String) = JSONObject().fluentPut("src", src)

    private fun last(name: String) = events.last { it.first == name }.second

    @Test
    fun localPdfLoadsAndPages() {
        c.renderView(config(pdf.path))
        idle()
        assertEquals(3, last("load")["total"])
        assertEquals(1, last("change")["current"])
        c.nextPage(); idle()
        assertEquals(2, last("change")["current"])
        c.jumpTo(JSONObject().fluentPut("page", 3)); idle()
        assertEquals(3, last("change")["current"])
        c.prevPage(); idle()
        assertEquals(2, last("change")["current"])
        c.setDoubleTapZoom(JSONObject().fluentPut("min", 1).fluentPut("mid", 2.5).fluentPut("max", 5))
        assertEquals(2.5f, c.hostView.midZoom)
        assertEquals(5f, c.hostView.maxZoom)
        events.clear()
        c.reload(config(pdf.path)); idle()
        assertEquals(3, last("load")["total"])
        val old = c.pdfView
        old.recycle()
        events.clear()
        c.resumeDisplay(config(pdf.path)); idle()
        assertNotSame(old, c.pdfView)
        assertTrue((c.pdfView.parent as ViewGroup).indexOfChild(c.pdfView) >= 0)
        assertEquals(3, last("load")["total"])
    }

    @Test
    fun missingFileGivesError() {
        c.renderView(config(File(pdf.parent, "none.pdf").path))
        idle(2)
        assertEquals("The PDF file does not exist", last("error")["error"])
    }

    @Test
    fun downloadsFromLoopbackAndCancels() {
        val bytes = pdf.readBytes()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/doc.pdf") { ex -> ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
            createContext("/slow.pdf") { ex ->
                ex.sendResponseHeaders(200, 1 shl 20)
                ex.responseBody.use { out -> repeat(64) { out.write(ByteArray(16384)); out.flush(); Thread.sleep(50) } }
            }
            start()
        }
        val base = "http://127.0.0.1:${server!!.address.port}"
        c.renderView(config("$base/doc.pdf"))
        idle(30)
        assertEquals(100, last("downloading")["progress"])
        assertEquals(3, last("load")["total"])
        assertTrue((last("load")["filePath"] as String).contains("obronixPlugin/cachePdf"))
        events.clear()
        c.renderView(config("$base/slow.pdf"))
        idle(5)
        c.cancelDownload()
        idle(10)
        assertTrue(events.any { it.first == "error" })
        assertTrue(events.none { it.first == "load" })
    }
}
