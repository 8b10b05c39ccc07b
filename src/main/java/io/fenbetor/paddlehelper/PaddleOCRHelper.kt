/*
 * Bridges a JSON-string API to the PaddleOCR engine. Each public call takes plain strings and a
 * (String) -> Unit callback, and replies with a JSON object carrying a code of success or error
 * plus a message. recognize, detect, recognizeCrops and recognizeWithPolygons read the shared
 * ocrEngine field once at call time. When it is null they reply with an error synchronously;
 * otherwise they hand the captured engine and callback to a closure launched on Dispatchers.IO.
 * release closes and clears the engine on the caller's thread, while parseConfig and the
 * build*Json helpers turn config JSON into an OCRConfig and engine results into reply strings.
 */
package io.fenbetor.paddlehelper

import android.content.Context
import io.dcloud.uts.console
import io.fenbetor.ocrncnnlib.ModelEncryption
import io.fenbetor.ocrncnnlib.OCRConfig
import io.fenbetor.ocrncnnlib.OCRDetection
import io.fenbetor.ocrncnnlib.OCRResult
import io.fenbetor.ocrncnnlib.OCRTextLine
import io.fenbetor.ocrncnnlib.PaddleOCR
import io.fenbetor.ocrncnnlib.SortMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * PaddleOCR Helper Class
 * Kotlin implementation of OCR functionality
 */
object PaddleOCRHelper {
    private const val TAG = "PaddleOCRHelper"

    /**
     * Shared by every engine call and internal so closures in this package can reach it. A job
     * already launched keeps the engine reference it captured, so clearing this field does not
     * reach that job.
     */
    internal var ocrEngine: PaddleOCR? = null
    private var currentContext: Context? = null
    /**
     * The scope's own dispatcher is Default, but every launch in this object overrides it with
     * Dispatchers.IO. Nothing in this object cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Initialize OCR engine
     * @param context Android context
     * @param configJson JSON configuration string
     * @param callback Result callback
     */
    fun initialize(context: Context, configJson: String, callback: (String) -> Unit) {
        // initialize returns before the launched work finishes, so its outcome arrives only
        // through the callback.
        currentContext = context
        scope.launch(
            Dispatchers.IO,
            block = PaddleOCRHelperInitializeClosure(configJson, context, callback)
        )
    }

    /**
     * Recognize text from image
     * @param imagePath Image file path
     * @param callback Result callback with OCR results
     */
    fun recognize(imagePath: String, callback: (String) -> Unit) {
        // The engine is read once and passed to the closure, so the launched job uses this value
        // even if release runs meanwhile. A null engine produces an immediate error reply on the
        // calling thread and launches no coroutine.
        val engine = ocrEngine ?: run {
            val resultJson = JSONObject().apply {
                put("code", "error")
                put("message", "OCR 引擎未初始化，请先调用 paddleOCRInit")
            }
            callback(resultJson.toString())
            return
        }

        scope.launch(
            Dispatchers.IO,
            block = PaddleOCRHelperRecognizeClosure(imagePath, engine, callback)
        )
    }

    /**
     * Release OCR engine resources
     * @param callback Result callback
     */
    fun release(callback: (String) -> Unit) {
        try {
            // If close throws, the assignment below is skipped and ocrEngine keeps the old
            // reference. The failure is reported as an error reply instead of propagating.
            ocrEngine?.close()
            ocrEngine = null

            val resultJson = JSONObject().apply {
                put("code", "success")
                put("message", "OCR 引擎已释放")
            }
            callback(resultJson.toString())
        } catch (e: Exception) {
            console.log(TAG, "Failed to release OCR engine", e)
            val resultJson = JSONObject().apply {
                put("code", "error")
                put("message", "释放失败: ${e.message}")
            }
            callback(resultJson.toString())
        }
    }

    /**
     * Parse configuration from JSON string
     */
    internal fun parseConfig(configJson: String): OCRConfig {
        // Malformed JSON throws JSONException here. parseConfig does not catch it, so it reaches
        // the caller.
        val json = JSONObject(configJson)

        val mode = json.optString("mode", "")
        // A missing or unrecognised mode, such as "turbo", falls back to a default OCRConfig().
        // Each field below overrides the preset only when its key is present, and optDouble,
        // optInt and optBoolean also fall back to the preset value when the stored value cannot be
        // coerced.
        val baseConfig = when (mode) {
            "fast" -> OCRConfig.fast()
            "balanced" -> OCRConfig.balanced()
            "accurate" -> OCRConfig.accurate()
            else -> OCRConfig()
        }

        // Override with custom settings (use base config values as defaults)
        return baseConfig.copy(
            detModelPath = json.optString("detModelPath", baseConfig.detModelPath),
            recModelPath = json.optString("recModelPath", baseConfig.recModelPath),
            clsModelPath = if (json.has("clsModelPath")) {
                // Unlike the other paths, a present but empty clsModelPath becomes null. For
                // example, {"mode":"fast","clsModelPath":""} keeps the fast preset but clears its
                // classifier path, while an absent key keeps the preset's path.
                json.optString("clsModelPath").takeIf { it.isNotEmpty() }
            } else {
                baseConfig.clsModelPath
            },
            dictPath = json.optString("dictPath", baseConfig.dictPath),
            useAngleClassifier = json.optBoolean(
                "useAngleClassifier",
                baseConfig.useAngleClassifier
            ),
            detThreshold = json.optDouble("detThreshold", baseConfig.detThreshold.toDouble())
                .toFloat(),
            detUnclipRatio = json.optDouble(
                "detUnclipRatio",
                baseConfig.detUnclipRatio.toDouble()
            ).toFloat(),
            maxSideLen = json.optInt("maxSideLen", baseConfig.maxSideLen),
            modelEncryption = if (json.has("modelEncryption")) {
                // A present key whose value is not an object makes optJSONObject return null.
                // parseEncryption turns that into a default ModelEncryption rather than the
                // preset's setting.
                parseEncryption(json.optJSONObject("modelEncryption"))
            } else {
                baseConfig.modelEncryption
            },
            sortResults = if (json.has("sortResults")) {
                // Any unrecognised string, including a number converted by optString, maps to
                // SortMode.NONE rather than to the preset's sort mode.
                when (json.optString("sortResults")) {
                    "TOP_TO_BOTTOM" -> SortMode.TOP_TO_BOTTOM
                    "LEFT_TO_RIGHT" -> SortMode.LEFT_TO_RIGHT
                    "TOP_TO_BOTTOM_LEFT_TO_RIGHT" -> SortMode.TOP_TO_BOTTOM_LEFT_TO_RIGHT
                    else -> SortMode.NONE
                }
            } else {
                baseConfig.sortResults
            },
            minConfidence = json.optDouble(
                "minConfidence",
                baseConfig.minConfidence.toDouble()
            ).toFloat()
        )
    }

    /**
     * Parse model encryption configuration
     */
    private fun parseEncryption(json: JSONObject?): ModelEncryption {
        if (json == null) {
            return ModelEncryption()
        }

        // A missing or false enabled flag discards any key and returns the default
        // ModelEncryption.
        val enabled = json.optBoolean("enabled", false)
        if (!enabled) {
            return ModelEncryption()
        }

        val keyHex = json.optString("key", "")
        val keyBytes: ByteArray = if (keyHex.isNotEmpty()) {
            try {
                // Reads the key as hex, two characters per byte, so "0aff" gives bytes 0x0a and
                // 0xff (stored as -1). A non-hex character makes toInt throw
                // NumberFormatException, which switches to Base64 decoding. A Base64 failure is
                // not caught and propagates out of parseConfig.
                keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            } catch (e: Exception) {
                // Try Base64 decoding if HEX fails
                android.util.Base64.decode(keyHex, android.util.Base64.DEFAULT)
            }
        } else {
            byteArrayOf()
        }

        return ModelEncryption(enabled = enabled, key = keyBytes)
    }

    /**
     * Build the JSON result for full OCR results
     */
    internal fun buildResultJson(results: List<OCRResult>, elapsed: Long): String {
        val json = JSONObject()
        json.put("code", "success")
        json.put("message", "识别成功")
        json.put("elapsed", elapsed)
        // count is the list size, so it always equals the length of the results array. elapsed is
        // passed through unchanged.
        json.put("count", results.size)

        val resultsArray = JSONArray()
        for (result in results) {
            val item = JSONObject()
            item.put("text", result.text)
            item.put("confidence", result.confidence)

            val boxArray = JSONArray()
            // Points are written in the order the engine supplies them, each as an {x, y} object.
            for (point in result.box) {
                val pointJson = JSONObject()
                pointJson.put("x", point.x)
                pointJson.put("y", point.y)
                boxArray.put(pointJson)
            }
            item.put("box", boxArray)

            // The rotatedRect key appears only when the engine provides one, so consumers must
            // treat it as optional.
            result.rotatedRect?.let { rect ->
                val rectJson = JSONObject().apply {
                    put("centerX", rect.centerX)
                    put("centerY", rect.centerY)
                    put("width", rect.width)
                    put("height", rect.height)
                    put("angle", rect.angle)
                }
                item.put("rotatedRect", rectJson)
            }
            resultsArray.put(item)
        }
        json.put("results", resultsArray)
        // Texts are joined with newlines in list order, so results "A" and "B" give "A\nB".
        json.put("allText", results.joinToString("\n") { it.text })
        return json.toString()
    }

    /**
     * Detect text positions in the image
     * @param imagePath Image file path
     * @param callback Result callback with detection results
     */
    fun detect(imagePath: String, callback: (String) -> Unit) {
        // Uses the same guard as recognize: the engine is captured here, and an uninitialised
        // helper replies with an error synchronously.
        val engine = ocrEngine ?: run {
            val resultJson = JSONObject().apply {
                put("code", "error")
                put("message", "OCR 引擎未初始化，请先调用 paddleOCRInit")
            }
            callback(resultJson.toString())
            return
        }
        scope.launch(
            Dispatchers.IO,
            block = PaddleOCRHelperDetectClosure(imagePath, engine, callback)
        )
    }

    /**
     * Recognize text from cropped images
     * @param optionsJson JSON options
     * @param callback Result callback
     */
    fun recognizeCrops(optionsJson: String, callback: (String) -> Unit) {
        // optionsJson is not parsed here; the launched closure receives it as is, together with
        // the captured engine.
        val engine = ocrEngine ?: run {
            val resultJson = JSONObject().apply {
                put("code", "error")
                put("message", "OCR 引擎未初始化，请先调用 paddleOCRInit")
            }
            callback(resultJson.toString())
            return
        }
        scope.launch(
            Dispatchers.IO,
            block = PaddleOCRHelperRecognizeCropsClosure(optionsJson, engine, callback)
        )
    }

    /**
     * Recognize text with polygon data
     * @param optionsJson JSON options
     * @param callback Result callback
     */
    fun recognizeWithPolygons(optionsJson: String, callback: (String) -> Unit) {
        val engine = ocrEngine ?: run {
            val resultJson = JSONObject().apply {
                put("code", "error")
                put("message", "OCR 引擎未初始化，请先调用 paddleOCRInit")
            }
            callback(resultJson.toString())
            return
        }
        scope.launch(
            Dispatchers.IO,
            block = PaddleOCRHelperRecognizeWithPolygonsClosure(optionsJson, engine, callback)
        )
    }

    /**
     * Build the JSON result for recognized text lines
     */
    internal fun buildTextLineJson(textLines: List<OCRTextLine>, elapsed: Long): String {
        val json = JSONObject()
        json.put("code", "success")
        json.put("message", "识别成功")
        json.put("elapsed", elapsed)
        json.put("count", textLines.size)

        val resultsArray = JSONArray()
        // Unlike buildResultJson, text lines carry no box or rotated rectangle, only text,
        // confidence and the optional scores.
        for (line in textLines) {
            val item = JSONObject()
            item.put("text", line.text)
            item.put("confidence", line.confidence)
            // Per-character scores are only included when present
            if (line.charScores.isNotEmpty()) {
                val scoresArray = JSONArray()
                for (score in line.charScores) {
                    scoresArray.put(score)
                }
                item.put("scores", scoresArray)
            }
            resultsArray.put(item)
        }
        json.put("results", resultsArray)
        json.put("allText", textLines.joinToString("\n") { it.text })
        return json.toString()
    }

    /**
     * Build the JSON result for detections
     */
    internal fun buildDetectionJson(detections: List<OCRDetection>, elapsed: Long): String {
        val json = JSONObject()
        json.put("code", "success")
        json.put("message", "检测成功")
        json.put("elapsed", elapsed)
        json.put("count", detections.size)

        // Detection replies use the key detections instead of results and have no allText, because
        // each detection carries only a score and a box.
        val detectionsArray = JSONArray()
        for (detection in detections) {
            val item = JSONObject()
            item.put("score", detection.score)

            val boxArray = JSONArray()
            for (point in detection.box) {
                val pointJson = JSONObject()
                pointJson.put("x", point.x)
                pointJson.put("y", point.y)
                boxArray.put(pointJson)
            }
            item.put("box", boxArray)
            detectionsArray.put(item)
        }
        json.put("detections", detectionsArray)
        return json.toString()
    }
}
