/*
 * Keeps process-wide screen-capture state. requestPermission launches the system consent screen,
 * and onActivityResult stores the granted result and starts ScreenCaptureService. capture then
 * asks that service for one frame and reports back as a JSON string. The shared flags for
 * permission, service running and capture in progress live on this singleton. A failed capture or
 * stop() clears them, after which permission must be requested again.
 */
package io.fenbetor.floatbutton

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.os.Build
import io.dcloud.uts.console
import org.json.JSONObject

/**
 * 屏幕捕获管理器
 *
 * 用于管理 MediaProjection 带通用屏幕截图权限
 *
 * 使用流程:
 * 1. 检查是否有权限: ScreenCaptureManager.hasPermission()
 * 2. 如果没有权限，请求权限: ScreenCaptureManager.requestPermission(activity, callback)
 * 3. 权限授予后调用 capture() 进行截图
 */
object ScreenCaptureManager {

    private const val TAG = "ScreenCaptureManager"

    /** 权限请求码 */
    const val REQUEST_CODE_SCREEN_CAPTURE = 10001

    /** 是否已获取截屏权限 */
    private var hasScreenCapturePermission = false

    /** 权限授予的 resultCode */
    private var resultCode: Int = 0

    /** 权限授予的 resultData */
    private var resultData: Intent? = null

    /** 是否正在截屏 */
    private var isCapturing = false

    /** 是否已启动截屏服务 */
    private var serviceRunning = false

    /** 权限回调 */
    private var captureCallback: ((String) -> Unit)? = null

    /**
     * 检查是否有截屏权限
     * @return 是否有截屏权限
     */
    fun hasPermission(): Boolean {
        // 服务已在运行，或已保存有效的授权结果
        return serviceRunning || (hasScreenCapturePermission && resultCode != 0 && resultData != null)
    }

    /**
     * 请求截屏权限
     * @param activity Activity 实例
     * @param callback 权限请求结果回调
     */
    fun requestPermission(activity: Activity, callback: (String) -> Unit) {
        try {
            console.log("ScreenCaptureManager: 请求截屏权限")
            // Stored before launching so the later onActivityResult reply can reach this caller;
            // if an exception occurs below, the same callback is instead called directly with
            // granted false.
            captureCallback = callback

            val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val screenCaptureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ 通过反射调用 createScreenCaptureIntent(MediaProjectionConfig config)
                // 使用 createConfigForDefaultDisplay 直接选择整个屏幕
                try {
                    console.log("ScreenCaptureManager: Android 14+，尝试使用 createConfigForDefaultDisplay 直接选择整个屏幕")
                    // MediaProjectionConfig and createScreenCaptureIntent(config) are looked up by
                    // name. Any failure here, whether a class or method is not found or the call
                    // throws, falls back to the plain intent instead of failing the request.
                    val configClass = Class.forName("android.media.projection.MediaProjectionConfig")

                    // 反射调用静态方法 createConfigForDefaultDisplay()
                    val createConfigMethod = configClass.getMethod("createConfigForDefaultDisplay")
                    val config = createConfigMethod.invoke(null)

                    // 反射调用 createScreenCaptureIntent(MediaProjectionConfig config)
                    val intentMethod = projectionManager.javaClass.getMethod("createScreenCaptureIntent", configClass)
                    val intent = intentMethod.invoke(projectionManager, config) as Intent

                    console.log("ScreenCaptureManager: createConfigForDefaultDisplay 调用成功")
                    intent
                } catch (e: Exception) {
                    console.log("ScreenCaptureManager: createConfigForDefaultDisplay 失败，降级到默认方式: ${e.message}")
                    projectionManager.createScreenCaptureIntent()
                }
            } else {
                console.log("ScreenCaptureManager: Android 14 以下，使用默认 createScreenCaptureIntent")
                projectionManager.createScreenCaptureIntent()
            }
            // The grant arrives in the activity's onActivityResult and is handled here only once
            // forwarded to onActivityResult below together with a Context.
            activity.startActivityForResult(screenCaptureIntent, REQUEST_CODE_SCREEN_CAPTURE)
            console.log("ScreenCaptureManager: 已启动截屏权限请求")
        } catch (e: Exception) {
            console.log("ScreenCaptureManager: 请求截屏权限异常: ${e.message}")
            val result = JSONObject()
            result.put("granted", false)
            result.put("message", "请求权限异常: ${e.message}")
            callback.invoke(result.toString())
        }
    }

    /**
     * 处理 Activity 结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data Intent 数据
     * @param context 上下文
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, context: Context) {
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) return

        console.log("ScreenCaptureManager: 权限请求结果 resultCode=$resultCode")

        // Both RESULT_OK and non-null data are required; anything else, including a cancel, is
        // reported as refused and clears the stored flags.
        if (resultCode == Activity.RESULT_OK && data != null) {
            hasScreenCapturePermission = true
            // this. is needed because the resultCode parameter shadows the field of the same name.
            this.resultCode = resultCode
            this.resultData = data

            // 启动截屏服务
            val serviceIntent = ScreenCaptureService.getStartIntent(context, resultCode, data)
            // The consent result is handed to the service in its start intent. serviceRunning is
            // set right after the call, without waiting for the service to confirm.
            context.startService(serviceIntent)
            serviceRunning = true

            console.log("ScreenCaptureManager: 截屏权限已授予，服务已启动")

            // 返回权限授予成功的结果
            val result = JSONObject()
            result.put("granted", true)
            result.put("message", "截屏权限已授予")
            captureCallback?.invoke(result.toString())
        } else {
            hasScreenCapturePermission = false
            serviceRunning = false
            console.log("ScreenCaptureManager: 截屏权限被拒绝")

            val result = JSONObject()
            result.put("granted", false)
            result.put("message", "截屏权限被拒绝")
            captureCallback?.invoke(result.toString())
        }
    }

    /**
     * 执行截屏
     * @param context 上下文
     * @param callback 截屏结果回调
     */
    fun capture(context: Context, callback: (String) -> Unit) {
        // Only one capture runs at a time; a second call while one is pending gets an immediate
        // failure result and is not queued.
        if (isCapturing) {
            console.log("ScreenCaptureManager: 正在截屏中，跳过")
            val result = JSONObject()
            result.put("success", false)
            result.put("message", "正在截屏中")
            callback.invoke(result.toString())
            return
        }

        if (!hasPermission()) {
            console.log("ScreenCaptureManager: 没有截屏权限")
            val result = JSONObject()
            result.put("success", false)
            result.put("message", "没有截屏权限，请先请求权限")
            callback.invoke(result.toString())
            return
        }

        try {
            console.log("ScreenCaptureManager: 开始截屏")
            isCapturing = true
            val startTime = System.currentTimeMillis()

            // 设置回调
            ScreenCaptureService.setCaptureCallback(object : ScreenCaptureService.Companion.CaptureCallback {
                override fun onCaptureSuccess(bitmap: Bitmap) {
                    val captureTime = System.currentTimeMillis() - startTime
                    console.log("ScreenCaptureManager: 截图成功 ${bitmap.width}x${bitmap.height}, 耗时: ${captureTime}ms")
                    isCapturing = false

                    // 保存到文件
                    val saveStartTime = System.currentTimeMillis()
                    // The frame is written to a file first; the in-memory BitmapCache copy is kept
                    // only when the file write returned a path.
                    val filePath = BitmapFileCache.saveBitmapToFile(context, bitmap)
                    val saveTime = System.currentTimeMillis() - saveStartTime

                    if (filePath != null) {
                        console.log("ScreenCaptureManager: 保存文件成功, 耗时: ${saveTime}ms")
                        console.log("ScreenCaptureManager: 文件路径: $filePath")
                        console.log("ScreenCaptureManager: 总耗时: ${captureTime + saveTime}ms")
                        BitmapCache.saveBitmap(bitmap)
                    } else {
                        console.log("ScreenCaptureManager: 保存文件失败")
                    }

                    // A 1080x2400 capture taking 40 ms, plus a 25 ms save, reports width 1080,
                    // height 2400, captureTime 40, saveTime 25 and totalTime 65.
                    val result = JSONObject()
                    if (filePath != null) {
                        result.put("success", true)
                        result.put("message", "截图成功")
                        result.put("width", bitmap.width)
                        result.put("height", bitmap.height)
                        result.put("filePath", filePath)
                        result.put("captureTime", captureTime)
                        result.put("saveTime", saveTime)
                        result.put("totalTime", captureTime + saveTime)
                    } else {
                        result.put("success", false)
                        result.put("message", "保存文件失败")
                    }

                    callback.invoke(result.toString())

                    // 清除回调
                    ScreenCaptureService.setCaptureCallback(null)
                }

                override fun onCaptureFailed(error: String) {
                    console.log("ScreenCaptureManager: 截图失败: $error")
                    isCapturing = false

                    // 截图失败，重置状态，下次重新请求权限
                    console.log("ScreenCaptureManager: 重置权限状态，停止旧服务，下次将重新请求权限")
                    // Any capture failure drops the stored grant, so hasPermission returns false
                    // and later capture calls are refused until permission is requested again;
                    // needReauth in the result tells the caller this.
                    serviceRunning = false
                    hasScreenCapturePermission = false
                    resultCode = 0
                    resultData = null
                    // 停止旧的服务
                    context.startService(ScreenCaptureService.getStopIntent(context))

                    val result = JSONObject()
                    result.put("success", false)
                    result.put("message", "截图失败: $error")
                    result.put("needReauth", true)
                    callback.invoke(result.toString())
                    ScreenCaptureService.setCaptureCallback(null)
                }
            })

            // 请求服务执行截屏
            val captureIntent = ScreenCaptureService.getCaptureIntent(context)
            context.startService(captureIntent)

        } catch (e: Exception) {
            console.log("ScreenCaptureManager: 截屏异常: ${e.message}")
            // Reached if installing the callback or sending the intent throws; clearing the busy
            // flag lets the next call proceed.
            isCapturing = false
            val result = JSONObject()
            result.put("success", false)
            result.put("message", "截屏异常: ${e.message}")
            callback.invoke(result.toString())
        }
    }

    /**
     * 停止截屏服务
     * @param context 上下文
     */
    fun stop(context: Context) {
        console.log("ScreenCaptureManager: 停止截屏服务")
        // Clears the same state a failed capture does, plus isCapturing, so a capture still
        // pending in the service no longer blocks new calls.
        serviceRunning = false
        hasScreenCapturePermission = false
        resultCode = 0
        resultData = null
        isCapturing = false

        val stopIntent = ScreenCaptureService.getStopIntent(context)
        context.startService(stopIntent)
    }

    /**
     * 清除回调
     */
    fun clearCallback() {
        // Only the permission callback is dropped; a capture callback already set on the service
        // stays in place.
        captureCallback = null
    }
}
