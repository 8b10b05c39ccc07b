package uts.sdk.modules.fenbetorFloatbutton

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.fenbetor.englishbear.HostSystem
import io.fenbetor.floatbutton.AndroidEventBus
import io.fenbetor.floatbutton.ScreenCaptureManager
import io.fenbetor.floatbutton.ScreenCaptureService
import io.fenbetor.floatbutton.ScreenStartActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatButtonTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<JSONObject>()

    @Before
    fun host() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(activity)
        HostSystem.reset()
        HostSystem.activities.add(activity)
    }

    @After
    fun cleanUp() {
        cmd("remove")
        HostSystem.activities.drop(1).forEach { it.finish() }
        AndroidEventBus.clearAll()
        ScreenCaptureManager.stop(app)
        idle(2)
        ShadowSettings.setCanDrawOverlays(false)
    }

    private fun idle(rounds: Int = 10) = repeat(rounds) {
        HostSystem.step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    private fun open() {
        openFloatButtonByJs(InitFloatButtonOptionsJSONObject().apply {
            callback = UTSCallback { events.add(JSONObject(it[0] as String)) }
        })
        idle(2)
    }

    private fun cmd(name: String, enabled: Boolean? = null, success: UTSCallback? = null, fail: UTSCallback? = null) =
        setFloatButtonCommandByJs(FloatButtonCommandOptionsJSONObject().apply {
            cmd = name; this.enabled = enabled; this.success = success; this.fail = fail
        })

    private fun overlayViews() =
        (Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)) as ShadowWindowManagerImpl).views.filterIsInstance<ImageView>()

    private fun resultPage(): ScreenStartActivity {
        val intent = Intent(app, ScreenStartActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "hello")
        val page = Robolectric.buildActivity(ScreenStartActivity::class.java, intent).setup().get()
        HostSystem.activities.add(page)
        idle()
        return page
    }

    private fun eval(page: Activity, js: String): String {
        var out = ""
        (page.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
            .evaluateJavascript(js) { out = it }
        idle(3)
        return out
    }

    @Test
    fun permissionDeniedThenGrantedInSettings() {
        assertFalse(checkFloatButtonPermissionByJs())
        open()
        assertEquals("fail", events.single { it.getString("event") == "init" }.getString("status"))
        val answers = mutableListOf<JSONObject>()
        requestFloatButtonPermissionWithCallbackByJs(UTSCallback { answers.add(JSONObject(it[0] as String)) })
        idle(1)
        assertFalse(answers.single().getBoolean("granted"))
        assertTrue(answers.single().getBoolean("needManualCheck"))
        HostSystem.grants.add("overlay")
        requestFloatButtonPermissionByJs()
        idle(1)
        assertTrue(checkFloatButtonPermissionByJs())
        requestFloatButtonPermissionWithCallbackByJs(UTSCallback { answers.add(JSONObject(it[0] as String)) })
        assertTrue(answers.last().getBoolean("granted"))
    }

    @Test
    fun openHideShowRemove() {
        ShadowSettings.setCanDrawOverlays(true)
        open()
        assertEquals("success", events.single { it.getString("event") == "init" }.getString("status"))
        val icon = overlayViews()[0]
        assertEquals(2, overlayViews().size)
        val done = mutableListOf<String>()
        cmd("hide", success = UTSCallback { done.add("hide") }); idle(1)
        assertEquals(0f, icon.alpha)
        // 命令执行后回调 success，未知命令回调 fail
        cmd("spin", success = UTSCallback { done.add("spin") }, fail = UTSCallback { done.add("fail") })
        assertEquals(listOf("hide", "fail"), done)
        // 隐藏时旋转屏幕，按钮仍须隐藏
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }); idle(2)
        assertEquals(0f, icon.alpha)
        cmd("show"); idle(1)
        assertEquals(0.56f, icon.alpha)
        cmd("remove"); idle(1)
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun snapToEdgeOnAndOff() {
        ShadowSettings.setCanDrawOverlays(true)
        open()
        val icon = overlayViews()[0]
        fun dragBy(dx: Float): Int {
            val t = SystemClock.uptimeMillis()
            val x = (icon.layoutParams as WindowManager.LayoutParams).x.toFloat()
            icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300f, 0))
            icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, 300f, 0))
            icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 300f, 0))
            idle(35)
            // 贴边动画按真实时间推进（300 ms）
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(25) }
            return (icon.layoutParams as WindowManager.LayoutParams).x
        }
        cmd("snap_to_edge", false)
        assertEquals(110, dragBy(100f))
        cmd("snap_to_edge", true)
        assertEquals(0, dragBy(-30f))
    }

    @Test
    fun resultPageShowsProcessTextAndRelaysPageActions() {
        val requests = mutableListOf<String>()
        setWebViewRequestCallbackByJs(UTSCallback { requests.add(it[0] as String) })
        val page = resultPage()
        assertEquals("\"hello\"", eval(page, "lastText"))
        sendDataToWebViewByJs("""{"text":"from vue"}""")
        idle(3)
        assertEquals("\"from vue\"", eval(page, "lastText"))
        eval(page, "send({cmd: 'translate', text: lastText})")
        assertEquals("""{"cmd":"translate","text":"from vue"}""", requests.single())
        eval(page, "send({action: 'open_main_app', text: 'w'})")
        assertEquals("""{"text":"w"}""", consumePendingMainAppActionByJs())
        assertEquals("", consumePendingMainAppActionByJs())
        eval(page, "send({action: 'close'})")
        assertTrue(page.isFinishing)
    }

    @Test
    fun captureThroughResultPage() {
        ShadowSettings.setCanDrawOverlays(true)
        HostSystem.grants.add("capture")
        open()
        cmd("capture")
        idle(1)
        assertEquals("请先打开结果页", events.last().getString("message"))
        resultPage()
        cmd("capture")
        idle(30)
        val success = events.last { it.getString("event") == "capture_success" }.getJSONObject("data")
        val bitmap = getLastCaptureBitmapByJs() as android.graphics.Bitmap
        assertEquals(success.getInt("width"), bitmap.width)
        assertTrue(File(success.getString("filePath")).length() > 0)
        clearCaptureBitmapByJs()
        assertNull(getLastCaptureBitmapByJs())
        assertTrue(ScreenCaptureManager.hasPermission())
        stopScreenCaptureServiceByJs()
        idle(1)
        assertFalse(ScreenCaptureManager.hasPermission())
    }

    @Test
    fun captureConsentDenied() {
        ShadowSettings.setCanDrawOverlays(true)
        open()
        val page = resultPage()
        cmd("capture")
        idle(10)
        assertTrue(events.none { it.getString("event") == "capture_success" })
        assertFalse(ScreenCaptureManager.hasPermission())
        assertFalse(page.isFinishing)
    }
}
