// Stand-in for the Android system's part that Robolectric leaves out: it starts the activities and services the app asks
// for, answers the overlay-settings and screen-capture consent screens, and is the screen behind MediaProjection.
package io.fenbetor.englishbear

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.view.Surface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSettings
import java.nio.ByteBuffer

object HostSystem {
    /** What the user allows: "overlay" (settings screen), "capture" (screen-capture consent), "camera" (camera, microphone). */
    val grants = HashSet<String>()
    val activities = mutableListOf<Activity>()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    internal val projected = HashSet<Surface>()
    /** The starts that are no screen of the system's, in order, with their request codes (-1: no result wanted). */
    val started = ArrayDeque<Pair<Intent, Int>>()

    fun reset() {
        grants.clear(); activities.clear(); services.clear(); projected.clear(); started.clear()
    }

    /**
     * What a user does outside the app, for ./run: `startActivity` {"class","action","extras"} (e.g. picks the app in
     * another app's text-selection menu) and `pageScript` "<js>" (taps in the top activity's page). False for other names.
     */
    fun user(name: String, input: Any?): Boolean {
        when (name) {
            "startActivity" -> {
                val m = input as Map<*, *>
                val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), m["class"] as String)
                    .setAction(m["action"] as String?).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (m["extras"] as Map<*, *>?)?.forEach { (k, v) -> intent.putExtra(k as String, v?.toString()) }
                RuntimeEnvironment.getApplication().startActivity(intent)
            }
            "pageScript" -> {
                val top = activities.last { !it.isFinishing }
                val web = generateSequence(listOf(top.window.decorView)) { level ->
                    level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }
                        .ifEmpty { null }
                }.flatten().filterIsInstance<android.webkit.WebView>().first()
                web.evaluateJavascript(input as String) { println("page $it") }
            }
            else -> return false
        }
        return true
    }

    /** Handles whatever the app asked the system for since the last step. */
    fun step() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        HostCamera.install()
        if ("camera" in grants) app.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        HostCamera.frame()
        while (true) {
            val intent = app.nextStartedActivity ?: break
            // the same start in Robolectric's list of starts for a result (one list for all activities)
            val requestCode = activities.firstOrNull()?.let { shadowOf(it).nextStartedActivityForResult?.requestCode } ?: -1
            when {
                intent.component?.className?.contains("MediaProjection") == true -> {
                    // the consent screen answers the activity in front, which asked for it
                    val ok = "capture" in grants
                    println("system: screen-capture consent " + if (ok) "allowed" else "denied")
                    shadowOf(activities.last { !it.isFinishing })
                        .receiveResult(intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (ok) Intent() else null)
                }
                intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                    println("system: overlay settings opened")
                    if ("overlay" in grants) ShadowSettings.setCanDrawOverlays(true)
                }
                intent.component?.packageName == RuntimeEnvironment.getApplication().packageName &&
                    Activity::class.java.isAssignableFrom(Class.forName(intent.component!!.className)) -> {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(intent.component!!.className) as Class<Activity>
                    started.add(intent to requestCode)
                    activities.add(Robolectric.buildActivity(cls, intent).setup().get())
                }
                else -> started.add(intent to requestCode)
            }
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val c = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            c.withIntent(intent).startCommand(0, 1)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); services.remove(cls) }
        }
        activities.removeAll { it.isDestroyed }
    }

    /** The screen as the projection sees it: the live activities drawn in order. */
    fun screen(width: Int, height: Int): Bitmap {
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.BLACK)
        val canvas = Canvas(b)
        for (a in activities.filter { !it.isFinishing }) a.window.decorView.draw(canvas)
        return b
    }
}

@Implements(MediaProjectionManager::class)
class HostMediaProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, data: Intent?): MediaProjection? =
        if (resultCode == Activity.RESULT_OK && data != null) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class HostMediaProjection {
    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: android.os.Handler?) {}

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: android.hardware.display.VirtualDisplay.Callback?, handler: android.os.Handler?
    ): android.hardware.display.VirtualDisplay? {
        surface?.let { HostSystem.projected.add(it) }
        return null
    }

    @Implementation
    fun stop() = HostSystem.projected.clear()
}

/** ImageReader fed by the projected screen: each acquire gives the current screen as one RGBA plane. */
@Implements(ImageReader::class)
class HostImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image? {
        if (reader.surface !in HostSystem.projected) return null
        val w = reader.width
        val h = reader.height
        val bitmap = HostSystem.screen(w, h)
        val buffer = ByteBuffer.allocateDirect(w * h * 4)
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        val plane = object : Image.Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        }
        return object : Image() {
            override fun getFormat() = reader.imageFormat
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
    }
}
