package io.fenbetor.bookscannerhelper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.fenbetor.ocrncnnlib.BookScanner
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * BookScanner 助手类
 * 以 JSON 格式返回结果
 */
object BookScannerHelper {
    private const val TAG = "BookScannerHelper"
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var scanner: BookScanner? = null
    private var framesProcessed = 0
    private var duplicates = 0
    private var captureCount = 0
    private var lastStatus = ""

    private fun fail(message: String) = JSONObject().apply {
        put("success", false)
        put("message", message)
    }

    private fun run(callback: (String) -> Unit, work: () -> JSONObject) {
        executor.execute {
            val result = try {
                work()
            } catch (e: Exception) {
                Log.e(TAG, "failed: ${e.message}")
                fail("处理异常: ${e.message}")
            }
            mainHandler.post { callback(result.toString()) }
        }
    }

    /**
     * 初始化扫描引擎
     * @param optionsString {"motionThreshold","blurThreshold","staticFramesRequired","minAreaRatio","hashThreshold"} 均可选
     */
    @JvmStatic
    fun bookScannerInit(optionsString: String, callback: (String) -> Unit) = run(callback) {
        val options = if (optionsString.isBlank()) JSONObject() else JSONObject(optionsString)
        val s = scanner ?: BookScanner().also { scanner = it }
        val success = s.init()
        if (!success) {
            s.release()
            scanner = null
        }
        if (success) {
            if (options.has("motionThreshold")) s.setMotionThreshold(options.getDouble("motionThreshold").toFloat())
            if (options.has("blurThreshold")) s.setBlurThreshold(options.getDouble("blurThreshold").toFloat())
            if (options.has("staticFramesRequired")) s.setStaticFramesRequired(options.getInt("staticFramesRequired"))
            if (options.has("minAreaRatio")) s.setMinAreaRatio(options.getDouble("minAreaRatio").toFloat())
            if (options.has("hashThreshold")) s.setHashThreshold(options.getInt("hashThreshold"))
            framesProcessed = 0; duplicates = 0; captureCount = 0; lastStatus = ""
        }
        JSONObject().apply {
            put("success", success)
            put("message", if (success) "扫描引擎初始化成功" else "初始化失败")
        }
    }

    /**
     * 处理一帧
     * @param optionsString {"imagePath": "..."}
     */
    @JvmStatic
    fun bookScannerProcessFrame(optionsString: String, callback: (String) -> Unit) = run(callback) {
        val s = scanner
        val imagePath = JSONObject(optionsString).optString("imagePath", "")
        val bitmap = if (!File(imagePath).isFile) null else BitmapFactory.decodeFile(imagePath)
        if (s == null) {
            fail("扫描引擎未初始化")
        } else if (imagePath.isEmpty()) {
            fail("缺少 imagePath 参数")
        } else if (bitmap == null) {
            fail("无法加载图片: $imagePath")
        } else {
            val r = s.processFrame(bitmap)
            framesProcessed++
            if (r.isDuplicate) duplicates++
            captureCount = r.captureCount
            lastStatus = r.status
            JSONObject().apply {
                put("success", true)
                put("shouldCapture", r.shouldCapture)
                put("isDuplicate", r.isDuplicate)
                put("quadPoints", JSONArray().apply {
                    r.quadPoints.forEach { put(JSONObject().put("x", it.x.toDouble()).put("y", it.y.toDouble())) }
                })
                put("areaRatio", r.areaRatio.toDouble())
                put("status", r.status)
                put("captureCount", r.captureCount)
            }
        }
    }

    /**
     * 取最近一次抓拍的图像并保存到缓存目录
     * @param optionsString {"type": "cropped" | "original"},默认 cropped
     */
    @JvmStatic
    fun bookScannerGetImage(context: Context, optionsString: String, callback: (String) -> Unit) = run(callback) {
        val type = if (optionsString.isBlank()) "cropped" else JSONObject(optionsString).optString("type", "cropped")
        val s = scanner
        val bitmap = if (type == "original") s?.getOriginalImage() else s?.getCroppedImage()
        if (bitmap == null) {
            fail("没有可用的图像")
        } else {
            val file = File(context.cacheDir, "${type}_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            JSONObject().apply {
                put("success", true)
                put("imagePath", file.absolutePath)
                put("width", bitmap.width)
                put("height", bitmap.height)
            }
        }
    }

    @JvmStatic
    fun bookScannerReset(callback: (String) -> Unit) = run(callback) {
        scanner?.reset()
        framesProcessed = 0; duplicates = 0; captureCount = 0; lastStatus = ""
        JSONObject().apply {
            put("success", true)
            put("message", "扫描状态已重置")
        }
    }

    @JvmStatic
    fun bookScannerRelease(callback: (String) -> Unit) = run(callback) {
        scanner?.release()
        scanner = null
        JSONObject().apply {
            put("success", true)
            put("message", "扫描引擎已释放")
        }
    }

    @JvmStatic
    fun bookScannerIsInitialized(callback: (String) -> Unit) = run(callback) {
        JSONObject().apply {
            put("success", true)
            put("initialized", scanner != null)
        }
    }

    @JvmStatic
    fun bookScannerGetStats(callback: (String) -> Unit) = run(callback) {
        JSONObject().apply {
            put("success", true)
            put("initialized", scanner != null)
            put("framesProcessed", framesProcessed)
            put("duplicates", duplicates)
            put("captureCount", captureCount)
            put("lastStatus", lastStatus)
        }
    }
}
