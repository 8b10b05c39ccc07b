package com.zalletec.free

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Looper
import android.util.Base64
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.fenbetor.englishbear.HostCamera
import io.fenbetor.englishbear.HostSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CpComponentTest {
    private lateinit var activity: Activity
    private lateinit var c: CpComponent
    private val answers = mutableListOf<JSONObject>()
    private val cb = object : UniJSCallback {
        override fun invoke(data: Any?) { answers.add(data as JSONObject) }
        override fun invokeAndKeepAlive(data: Any?) { answers.add(data as JSONObject) }
    }

    @Before
    fun mount() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HostSystem.reset()
        HostSystem.step()
        c = CpComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        activity.setContentView(c.createView())
    }

    private fun grantAndOpen() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        c.openCamera(JSONObject(), cb)
        c.start(JSONObject().fluentPut("scale", "4:3"), cb)
    }

    private fun frames(n: Int = 3) = repeat(n) {
        Thread.sleep(210); HostSystem.step(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun camerasSizesAndProfiles() {
        c.getCamerasInfo(cb)
        assertEquals(listOf(0, 1), (answers[0]["data"] as JSONArray).map { (it as JSONObject).getIntValue("facing") })
        c.getCustomOptSize(JSONObject().fluentPut("cameraId", 1), cb)
        assertTrue((answers[1]["data"] as JSONArray).size > 0)
        c.hasProfile(JSONObject().fluentPut("profile", 4), cb)
        c.hasProfile(JSONObject().fluentPut("profile", 1), cb)
        assertEquals(listOf(200, 201), answers.drop(2).map { it.getIntValue("code") })
    }

    @Test
    fun deniedCameraShowsTipDialog() {
        c.openCamera(JSONObject(), cb)
        assertEquals(401, answers.single().getIntValue("code"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(com.zalletec.plugin.camerav3.R.string.fs_plugin_custom_tip3),
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun openStartSwitchAndSettings() {
        grantAndOpen()
        assertEquals(listOf(200, 200), answers.map { it.getIntValue("code") })
        val control = (c.hostView as CameraView).cameraControl
        assertEquals(640, control.geCameraParameters().previewSize.width)
        c.setExposureCompensation(20)
        c.getExposureCompensationVal(cb)
        val exposure = answers.last()["data"] as JSONObject
        assertEquals(exposure.getIntValue("max"), exposure.getIntValue("value"))
        c.setZoom(99)
        assertEquals(control.geCameraParameters().maxZoom, control.geCameraParameters().zoom)
        c.setIsbackCamera(false)
        assertEquals(1, control.cameraId)
        c.switchCamera(cb)
        assertEquals(0, control.cameraId)
        c.switchCameraById(JSONObject().fluentPut("id", 1), cb)
        assertEquals(1, control.cameraId)
        c.destroy()
        assertEquals(null, control.camera)
    }

    @Test
    fun framesAndColor() {
        grantAndOpen()
        c.startFrameListen(cb)
        c.getFrameData(JSONObject().fluentPut("width", 120), cb)
        frames()
        val data = Base64.decode(answers.first { it.containsKey("data") }.getString("data"), Base64.DEFAULT)
        assertEquals(0xFF.toByte(), data[0])
        c.stopFrameListen(cb)
        answers.clear()
        c.getColor(JSONArray().fluentAdd(50).fluentAdd(50), cb)
        frames(2)
        val (r, g, b) = answers.first().getString("color").split(",").map { it.toInt() }
        assertTrue(r in 190..215 && g in 110..130 && b in 25..55)
        c.getColor(JSONArray().fluentAdd(50).fluentAdd(50), cb)
        val n = answers.size
        frames(2)
        assertEquals(n, answers.size)
        // 取色点在画面边缘
        c.getColor(JSONArray().fluentAdd(0).fluentAdd(50), cb)
        frames(2)
        assertTrue(answers.drop(n).any { it.containsKey("color") })
    }

    @Test
    fun photoAsBase64AndFileAndRecord() {
        grantAndOpen()
        answers.clear()
        c.takePhoto(JSONObject().fluentPut("width", 200), cb)
        val jpeg = Base64.decode(answers.last().getString("data"), Base64.DEFAULT)
        assertEquals(0xFF.toByte(), jpeg[0])
        c.takePhoto(JSONObject().fluentPut("width", 200).fluentPut("returnFile", true), cb)
        assertTrue(File(answers.last().getString("url")).length() > 0)
        c.startRecord(JSONObject(), cb)
        c.startRecord(JSONObject(), cb)
        c.stopRecord(cb)
        assertEquals(listOf(200, 201, 200), answers.drop(2).map { it.getIntValue("code") })
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0",
            answers.last().getString("path")).start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("video", "audio"), probe.take(2))
        assertTrue(probe.last().toDouble() > 0)
    }
}
