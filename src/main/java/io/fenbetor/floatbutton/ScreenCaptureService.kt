package io.fenbetor.floatbutton

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import io.dcloud.uts.console
import io.fenbetor.pluginocr.NotificationUtils

/**
 * 截屏前台服务：START 建立 MediaProjection + ImageReader，CAPTURE 取最新一帧转 Bitmap 交给回调，STOP 释放
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val TAG = "ScreenCaptureService"
        private const val ACTION = "ACTION"
        private const val RESULT_CODE = "RESULT_CODE"
        private const val DATA = "DATA"
        private const val START = "START"
        private const val STOP = "STOP"
        private const val CAPTURE = "CAPTURE"

        interface CaptureCallback {
            fun onCaptureSuccess(bitmap: Bitmap)
            fun onCaptureFailed(error: String)
        }

        private var captureCallback: CaptureCallback? = null

        fun setCaptureCallback(callback: CaptureCallback?) {
            captureCallback = callback
        }

        fun getStartIntent(context: Context, resultCode: Int, data: Intent): Intent =
            Intent(context, ScreenCaptureService::class.java)
                .putExtra(ACTION, START).putExtra(RESULT_CODE, resultCode).putExtra(DATA, data)

        fun getStopIntent(context: Context): Intent =
            Intent(context, ScreenCaptureService::class.java).putExtra(ACTION, STOP)

        fun getCaptureIntent(context: Context): Intent =
            Intent(context, ScreenCaptureService::class.java).putExtra(ACTION, CAPTURE)
    }

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        handlerThread = HandlerThread("screen-capture").also { it.start() }
        handler = Handler(handlerThread!!.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra(ACTION)) {
            START -> {
                startForegroundNotification()
                val resultCode = intent.getIntExtra(RESULT_CODE, Activity.RESULT_CANCELED)
                @Suppress("DEPRECATION")
                val data = intent.getParcelableExtra<Intent>(DATA)
                startProjection(resultCode, data)
            }
            CAPTURE -> handler?.post { capture() } ?: fail("服务未就绪")
            STOP -> {
                release()
                stopSelf()
            }
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        handlerThread?.quitSafely()
        super.onDestroy()
    }

    private fun startForegroundNotification() {
        val notification = NotificationUtils.getNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notification.first, notification.second, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(notification.first, notification.second)
        }
    }

    private fun startProjection(resultCode: Int, data: Intent?) {
        release()
        if (data == null) {
            console.log("$TAG: 缺少授权数据")
            return
        }
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(resultCode, data)
        if (projection == null) {
            console.log("$TAG: 获取 MediaProjection 失败")
            return
        }
        // Android 14 起 createVirtualDisplay 之前必须注册回调
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                console.log("$TAG: MediaProjection 已停止")
                handler?.post { if (mediaProjection === projection) releaseDisplay() }
            }
        }, handler)
        mediaProjection = projection

        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        virtualDisplay = projection.createVirtualDisplay(
            "screencap", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
        console.log("$TAG: 截屏已就绪 ${metrics.widthPixels}x${metrics.heightPixels}")
    }

    private fun capture() {
        val reader = imageReader
        if (reader == null || mediaProjection == null) {
            fail("截屏服务未启动")
            return
        }
        // 画面异步到达：最多等约 1 秒
        var image = reader.acquireLatestImage()
        var tries = 0
        while (image == null && tries < 10) {
            Thread.sleep(100)
            image = reader.acquireLatestImage()
            tries++
        }
        if (image == null) {
            fail("未获取到屏幕画面")
            return
        }
        try {
            val plane = image.planes[0]
            val width = image.width
            val height = image.height
            val rowPadding = plane.rowStride - plane.pixelStride * width
            val padded = Bitmap.createBitmap(width + rowPadding / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val bitmap = if (rowPadding == 0) padded else Bitmap.createBitmap(padded, 0, 0, width, height)
            mainHandler.post { captureCallback?.onCaptureSuccess(bitmap) }
        } catch (e: Exception) {
            fail("图像转换失败: ${e.message}")
        } finally {
            image.close()
        }
    }

    private fun fail(message: String) {
        console.log("$TAG: $message")
        mainHandler.post { captureCallback?.onCaptureFailed(message) }
    }

    private fun releaseDisplay() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
    }

    private fun release() {
        releaseDisplay()
        mediaProjection?.stop()
        mediaProjection = null
    }
}
