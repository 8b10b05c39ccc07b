/*
 * Wraps Google ML Kit text recognition, Huawei cloud text recognition and Huawei offline
 * translation behind one lazily created singleton. Each public operation reports success as a JSON
 * string through MlKitCallback.onSuccess and failure as a plain message through onFailure;
 * translateHuaweiSync is the exception and returns JSON directly. The OCR paths decode an image
 * file on a new thread, run the engine's task and flatten its text hierarchy into a shared
 * "blocks" shape. Translators are cached per source/target pair in a map that the async and sync
 * translate methods fill and releaseHuaweiTranslator empties. initHuaweiHMS sets the API key and
 * region on MLApplication's shared instance, and only the first successful call takes effect.
 */
package io.fenbetor.mlkitmodule

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.huawei.hmf.tasks.Task
import com.huawei.hms.mlsdk.MLAnalyzerFactory
import com.huawei.hms.mlsdk.common.MLApplication
import com.huawei.hms.mlsdk.common.MLException
import com.huawei.hms.mlsdk.common.MLFrame
import com.huawei.hms.mlsdk.model.download.MLLocalModelManager
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy
import com.huawei.hms.mlsdk.text.MLRemoteTextSetting
import com.huawei.hms.mlsdk.text.MLText
import com.huawei.hms.mlsdk.text.MLTextAnalyzer
import com.huawei.hms.mlsdk.translate.MLTranslateLanguage
import com.huawei.hms.mlsdk.translate.MLTranslatorFactory
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslateSetting
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslator
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslatorModel
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google ML Kit 文本识别管理器
 * 提供OCR文本识别功能
 *
 * 使用示例:
 * ```
 * MlKitManager.getInstance().recognizeText(imagePath, object : MlKitCallback {
 *     override fun onSuccess(result: String) {
 *         // result 为 JSON 格式，包含 blocks 数组
 *         Log.d("OCR", result)
 *     }
 *     override fun onFailure(error: String) {
 *         Log.e("OCR", error)
 *     }
 * })
 * ```
 *
 * 返回的 JSON 格式:
 * ```json
 * {
 *   "code": "success",
 *   "blocks": [
 *     {
 *       "text": "识别的文本",
 *       "points": [{"x":0,"y":0}, {"x":100,"y":0}, {"x":100,"y":50}, {"x":0,"y":50}],
 *       "Rect": {"left":10, "top":10, "right":110, "bottom":60},
 *       "lang": "ja",
 *       "lines": [...]
 *     }
 *   ],
 *   "width": 1080,
 *   "height": 1920
 * }
 * ```
 */
class MlKitManager private constructor() {

    /** 识别器实例 */
    private lateinit var textRecognizer: TextRecognizer

    /** 是否已初始化 */
    private var isInitialized = false

    /** 华为翻译器实例 */
    private val huaweiTranslators = mutableMapOf<String, MLLocalTranslator>()

    /**
     * Holds process-wide state: the singleton and the flag that all initHuaweiHMS overloads check,
     * so they share one initialization.
     */
    companion object {
        private const val TAG = "MlKitManager"
        // Becomes true only after the key and region are both stored. After that, a later call
        // with a different key or region changes nothing. If an exception occurs first, the flag
        // stays false and the next call tries again.
        private var huaweiInitialized = false

        // @Volatile lets the unlocked first read in getInstance see an instance published by
        // another thread inside the synchronized block.
        @Volatile
        private var instance: MlKitManager? = null

        /**
         * 获取单例实例
         */
        @JvmStatic
        fun getInstance(): MlKitManager {
            // Double-checked locking: once an instance exists, the elvis returns it without taking
            // the companion's monitor, so only the first callers contend for the lock.
            return instance ?: synchronized(this) {
                // The second null check runs under the lock, so two threads that both saw null
                // still create only one instance.
                instance ?: MlKitManager().also { instance = it }
            }
        }

        /**
         * 初始化华为 HMS Core
         *
         * @param apiKey 华为 API Key
         * @param region 区域（默认 1002）
         */
        @JvmStatic
        fun initHuaweiHMS(apiKey: String, region: Int = 1002) {
            // Every exception is logged and swallowed, so the caller gets no signal. A failure
            // only shows as huaweiInitialized staying false, which lets a later call retry.
            try {
                if (!huaweiInitialized) {
                    MLApplication.getInstance().apiKey = apiKey
                    MLApplication.getInstance().userRegion = region
                    huaweiInitialized = true
                    Log.d(TAG, "华为 HMS 初始化成功")
                }
            } catch (e: Exception) {
                Log.e(TAG, "华为 HMS 初始化失败: ${e.message}", e)
            }
        }

        /**
         * 初始化华为 HMS Core（多进程环境推荐使用）
         *
         * 先调用 MLApplication.initialize(context)，aconfig_flags.pb 相关错误会被忽略
         *
         * @param context Context
         * @param apiKey 华为 API Key
         * @param region 区域（默认 1002）
         */
        @JvmStatic
        fun initHuaweiHMS(context: Context, apiKey: String, region: Int = 1002) {
            try {
                // This guard is shared with the string-only overload, so whichever overload first
                // completes without an exception decides the key and region.
                if (!huaweiInitialized) {
                    // 忽略 aconfig_flags.pb 错误，不影响其他功能
                    try {
                        // Runs before the key is set. Only a FileNotFoundException whose message
                        // mentions aconfig_flags.pb is tolerated. A null message fails the
                        // contains check and is rethrown.
                        MLApplication.initialize(context)
                    } catch (e: FileNotFoundException) {
                        if (e.message?.contains("aconfig_flags.pb") == true) {
                            Log.w(TAG, "华为 HMS 初始化警告: ${e.message} (可安全忽略)")
                        } else {
                            // The outer catch receives the rethrown exception, so the key and
                            // region are not written and the flag stays false.
                            throw e
                        }
                    }
                    MLApplication.getInstance().apiKey = apiKey
                    MLApplication.getInstance().userRegion = region
                    huaweiInitialized = true
                    Log.d(TAG, "华为 HMS 初始化成功（多进程模式）")
                }
            } catch (e: Exception) {
                Log.e(TAG, "华为 HMS 初始化失败: ${e.message}", e)
            }
        }

        /**
         * 初始化华为 HMS Core（使用Context + apiKey格式，默认区域）
         *
         * @param context Context
         * @param apiKey 华为 API Key
         */
        @JvmStatic
        fun initHuaweiHMS(context: Context, apiKey: String) {
            // Java cannot see Kotlin default arguments without @JvmOverloads, so this overload
            // gives Java callers the two-argument form with region 1002, the same value as the
            // default parameter.
            initHuaweiHMS(context, apiKey, 1002)
        }

        /**
         * 使用API Key初始化华为 HMS Core（便捷方法）
         */
        @JvmStatic
        fun initHuaweiHMS(apiKey: String) {
            // Same reason as the Context overload: it exposes a one-argument form to Java that
            // uses region 1002.
            initHuaweiHMS(apiKey, 1002)
        }
    }

    /**
     * 初始化 ML Kit
     */
    fun initialize() {
        // With a null callback, success and failure are only logged.
        initialize(null)
    }

    /**
     * 初始化 ML Kit（带回调）
     * @param callback 初始化回调
     */
    fun initialize(callback: MlKitCallback?) {
        // On failure, isInitialized stays false and textRecognizer stays unassigned, so the
        // lateinit field must not be read.
        try {
            // 使用 Chinese OCR，同时支持中英文识别
            val chineseOptions = ChineseTextRecognizerOptions.Builder().build()
            // Every Google OCR call in this class uses this one client built with the Chinese
            // recognizer options. Calling initialize again replaces the field with a new client.
            textRecognizer = TextRecognition.getClient(chineseOptions)
            isInitialized = true
            Log.d(TAG, "Google ML Kit 初始化成功")
            // The callback receives {"code":"success","message":"初始化成功"}, built by
            // createSuccessJson.
            callback?.onSuccess(createSuccessJson("初始化成功"))
        } catch (e: Exception) {
            Log.e(TAG, "ML Kit 初始化失败: ${e.message}", e)
            callback?.onFailure("初始化失败: ${e.message}")
        }
    }

    /**
     * 识别图片中的文本（异步）
     * @param imagePath 图片路径（文件路径）
     * @param callback 识别结果回调
     */
    fun recognizeText(imagePath: String, callback: MlKitCallback) {
        // Both bounds are -1, so the crop test (start >= 0 and end > start) fails and the whole
        // image is recognized.
        recognizeText(imagePath, -1, -1, callback)
    }

    /**
     * 识别图片中的文本（异步，支持指定裁剪区域）
     * @param imagePath 图片路径（文件路径）
     * @param cropStartY 裁剪起始 Y 坐标（像素），-1 表示不裁剪
     * @param cropEndY 裁剪结束 Y 坐标（像素），-1 表示不裁剪
     * @param callback 识别结果回调
     *
     * 返回的 JSON 格式:
     * ```json
     * {
     *   "code": "success",
     *   "blocks": [...],
     *   "width": 1080,
     *   "height": 1500
     * }
     * ```
     */
    fun recognizeText(imagePath: String, cropStartY: Int, cropEndY: Int, callback: MlKitCallback) {
        // Each call starts its own unpooled thread, so file decoding and cropping stay off the
        // caller's thread. The callback fires from this thread for decode failures and exceptions,
        // and from a task listener for the OCR outcome.
        Thread {
            try {
                // Lazy initialization. If initialize fails here, reading textRecognizer below
                // throws UninitializedPropertyAccessException. The outer catch turns that into an
                // "OCR 处理异常" failure.
                if (!isInitialized) {
                    initialize(null)
                }

                // 从文件路径加载图片
                val fullBitmap = BitmapFactory.decodeFile(imagePath)
                // decodeFile returns null instead of throwing for a missing or undecodable file.
                // return@Thread exits only this lambda, so the callback is told exactly once.
                if (fullBitmap == null) {
                    callback.onFailure("无法加载图片: $imagePath")
                    return@Thread
                }

                // 如果指定了裁剪区域，则裁剪图片
                val bitmap = if (cropStartY >= 0 && cropEndY > cropStartY) {
                    // Clamps the end to the image height. For a 1080x1920 image with crop
                    // 200..2000, actualEndY is 1920, so the cropped bitmap is 1080 wide and 1720
                    // high.
                    val actualEndY = cropEndY.coerceAtMost(fullBitmap.height)
                    // Keeps the full width and cuts rows only. OCR coordinates are then relative
                    // to the crop's top edge, so callers add cropStartY to map them back to the
                    // source image.
                    Bitmap.createBitmap(fullBitmap, 0, cropStartY, fullBitmap.width, actualEndY - cropStartY)
                } else {
                    fullBitmap
                }

                // A rotation of 0 means the bitmap is processed as decoded. decodeFile applies no
                // EXIF orientation, so a sideways photo stays sideways.
                val image = InputImage.fromBitmap(bitmap, 0)
                // The size comes from the possibly cropped bitmap, so the JSON reports the cropped
                // height (1720 in the example above), not the file's height.
                val width = bitmap.width
                val height = bitmap.height

                // 使用已初始化的 textRecognizer 实例
                val recognizer = textRecognizer

                // process returns a Task. This worker thread ends after registering the listeners,
                // and one of the two listeners later reports the outcome.
                recognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        val resultJson = parseOcrResult(visionText, width, height)
                        callback.onSuccess(resultJson)
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "OCR 识别失败: ${e.message}", e)
                        callback.onFailure("OCR 识别失败: ${e.message}")
                    }
            } catch (e: Exception) {
                Log.e(TAG, "OCR 处理异常: ${e.message}", e)
                callback.onFailure("OCR 处理异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 解析 OCR 结果为 JSON 格式
     */
    private fun parseOcrResult(visionText: Text, width: Int, height: Int): String {
        // Walks four levels (block, line, element, symbol) and copies text, corner points and
        // bounding box at each level. Blocks carry no angle or confidence, and symbols carry no
        // lang. The top level adds code, blocks and the image size passed in.
        val jsonResult = JSONObject()
        val blocksArray = JSONArray()

        // 遍历文本块
        for (block in visionText.textBlocks) {
            val blockObj = JSONObject()
            blockObj.put("text", block.text)
            // A null cornerPoints array becomes an empty JSON array, so "points" is present at
            // every level of the Google output.
            blockObj.put("points", pointsToJsonArray(block.cornerPoints))
            // A null bounding box becomes {} instead of a missing key, so the "Rect" key is
            // present at every level.
            blockObj.put("Rect", rectToJsonObject(block.boundingBox))
            // A null recognized language becomes "", so consumers never see the key missing.
            blockObj.put("lang", block.recognizedLanguage ?: "")

            // 遍历行
            val linesArray = JSONArray()
            for (line in block.lines) {
                val lineObj = JSONObject()
                lineObj.put("text", line.text)
                lineObj.put("points", pointsToJsonArray(line.cornerPoints))
                lineObj.put("Rect", rectToJsonObject(line.boundingBox))
                lineObj.put("lang", line.recognizedLanguage ?: "")
                // Angle and confidence come from the recognizer for each line, element and symbol,
                // unlike the constants that the Huawei parser writes.
                lineObj.put("angle", line.angle)
                lineObj.put("confidence", line.confidence)

                // 遍历元素（词语）
                val elementsArray = JSONArray()
                for (element in line.elements) {
                    val elementObj = JSONObject()
                    elementObj.put("text", element.text)
                    elementObj.put("points", pointsToJsonArray(element.cornerPoints))
                    elementObj.put("Rect", rectToJsonObject(element.boundingBox))
                    elementObj.put("angle", element.angle)
                    elementObj.put("lang", element.recognizedLanguage ?: "")
                    elementObj.put("confidence", element.confidence)

                    // 遍历符号
                    val symbolsArray = JSONArray()
                    for (symbol in element.symbols) {
                        val symbolObj = JSONObject()
                        symbolObj.put("text", symbol.text)
                        symbolObj.put("points", pointsToJsonArray(symbol.cornerPoints))
                        symbolObj.put("Rect", rectToJsonObject(symbol.boundingBox))
                        symbolObj.put("angle", symbol.angle)
                        symbolObj.put("confidence", symbol.confidence)
                        symbolsArray.put(symbolObj)
                    }
                    elementObj.put("symbols", symbolsArray)
                    elementsArray.put(elementObj)
                }
                lineObj.put("elements", elementsArray)
                linesArray.put(lineObj)
            }
            blockObj.put("lines", linesArray)
            blocksArray.put(blockObj)
        }

        // The top-level fields are added after all blocks are built. An image with no text still
        // yields "success" with an empty blocks array.
        jsonResult.put("code", "success")
        jsonResult.put("blocks", blocksArray)
        jsonResult.put("width", width)
        jsonResult.put("height", height)

        // toString yields compact JSON with no indentation.
        return jsonResult.toString()
    }

    // ==================== 华为 OCR API ====================
    // 注意：需要先调用 MlKitManager.initHuaweiHMS(apiKey) 初始化华为 HMS

    /**
     * 使用华为 OCR 识别图片中的文本（默认配置，异步）
     * 使用默认配置即可，不需要复杂的 setting 设置
     *
     * @param imagePath 图片路径（文件路径）
     * @param callback 识别结果回调
     */
    fun recognizeTextHuaweiDefault(imagePath: String, callback: MlKitCallback) {
        // This thread owns one remote analyzer. It is declared outside the try so that the
        // success, failure and exception paths can all stop it.
        Thread {
            var analyzer: MLTextAnalyzer? = null
            try {
                Log.d(TAG, "华为 OCR（默认配置）开始")

                // 从文件路径加载图片
                val bitmap = BitmapFactory.decodeFile(imagePath)
                // Same decode check as the Google path. No cropping is offered here, so the full
                // bitmap is sent.
                if (bitmap == null) {
                    callback.onFailure("无法加载图片: $imagePath")
                    return@Thread
                }

                // 创建 MLFrame 对象
                val mlFrame = MLFrame.fromBitmap(bitmap)

                // 使用默认配置的分析器（无需 setting）
                analyzer = MLAnalyzerFactory.getInstance().remoteTextAnalyzer
                // The factory's default-setting analyzer is used, so the language list and the
                // fixed scene and border options of recognizeTextHuawei do not apply.
                Log.d(TAG, "使用默认分析器")

                // 执行异步文字识别
                val task: Task<MLText> = analyzer.asyncAnalyseFrame(mlFrame)
                // The reported width and height are those of the full decoded bitmap that the
                // listener captured.
                task.addOnSuccessListener { mlText ->
                    // 解析识别结果
                    val resultJson = parseHuaweiOcrResult(mlText, bitmap.width, bitmap.height)
                    callback.onSuccess(resultJson)
                    try {
                        // The analyzer is stopped only after the callback returns. An IOException
                        // from stop is silently dropped, whereas recognizeTextHuawei logs it.
                        analyzer?.stop()
                    } catch (e: IOException) {
                    }
                }.addOnFailureListener { e ->
                    Log.e(TAG, "华为 OCR（默认）失败: ${e.message}", e)
                    // The error code is only logged. The callback gets the exception message
                    // without the code.
                    if (e is MLException) {
                        Log.e(TAG, "错误码: ${e.errCode}")
                    }
                    callback.onFailure("华为 OCR 失败: ${e.message}")
                    try {
                        analyzer?.stop()
                    } catch (e2: IOException) {
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "华为 OCR（默认）异常: ${e.message}", e)
                callback.onFailure("华为 OCR 异常: ${e.message}")
                // If the exception happened before the analyzer was created, analyzer is still
                // null and the ?. call skips stop.
                try {
                    analyzer?.stop()
                } catch (e: IOException) {
                }
            }
        }.start()
    }

    /**
     * 使用华为 OCR 识别图片中的文本（异步）
     * 默认使用中英文混合识别
     *
     * @param imagePath 图片路径（文件路径）
     * @param callback 识别结果回调
     *
     * 返回的 JSON 格式（与 ML Kit Text Recognition 兼容）:
     * ```json
     * {
     *   "code": "success",
     *   "blocks": [
     *     {
     *       "text": "识别的文本",
     *       "points": [{"x":0,"y":0}, {"x":100,"y":0}, {"x":100,"y":50}, {"x":0,"y":50}],
     *       "lang": "","lines": [...]
     *     }
     *   ],
     *   "width": 1080,
     *   "height": 1920,
     *   "provider": "huawei"
     * }
     * ```
     */
    fun recognizeTextHuawei(imagePath: String, callback: MlKitCallback) {
        // 默认使用中英文混合识别
        recognizeTextHuawei(imagePath, listOf("zh", "en"), callback)
    }

    /**
     * 使用华为 OCR 识别图片中的文本（异步，指定语言）
     *
     * @param imagePath 图片路径（文件路径）
     * @param languages 语言列表，如 ["zh", "en"] 表示中英文识别
     * @param callback 识别结果回调
     */
    fun recognizeTextHuawei(imagePath: String, languages: List<String>, callback: MlKitCallback) {
        // Same thread, decode and stop pattern as recognizeTextHuaweiDefault, but the analyzer is
        // built from an explicit setting.
        Thread {
            var analyzer: MLTextAnalyzer? = null
            try {
                Log.d(TAG, "华为 OCR 开始，图片路径: $imagePath")
                Log.d(TAG, "语言列表: $languages")

                // 从文件路径加载图片
                val bitmap = BitmapFactory.decodeFile(imagePath)
                if (bitmap == null) {
                    callback.onFailure("无法加载图片: $imagePath")
                    return@Thread
                }
                Log.d(TAG, "图片加载成功: ${bitmap.width}x${bitmap.height}")

                // 创建 MLFrame 对象
                val mlFrame = MLFrame.fromBitmap(bitmap)

                // 创建自定义配置的 OCR 分析器
                val languageList = ArrayList<String>()
                // Copies the caller's list in order into a new ArrayList for the setting. An empty
                // languages list yields an empty list here.
                for (lang in languages) {
                    languageList.add(lang)
                }
                // In the setting built below, only the language list varies per call. Font scene
                // 0, density scene 1 and border type NGON are the same for every call.
                Log.d(TAG, "创建华为分析器设置，语言: $languageList")

                // 构建适合图片文件的分析器设置
                val setting = MLRemoteTextSetting.Factory()
                    .setTextFontScene(0)  // 印刷体
                    .setTextDensityScene(1)
                    .setLanguageList(languageList)
                    .setBorderType("NGON")  // 设置边框类型
                    .create()

                Log.d(TAG, "分析器设置创建完成（印刷体模式）")

                // 创建分析器
                analyzer = MLAnalyzerFactory.getInstance().getRemoteTextAnalyzer(setting)
                Log.d(TAG, "分析器创建完成，开始识别")

                // 执行异步文字识别
                val task: Task<MLText> = analyzer.asyncAnalyseFrame(mlFrame)
                // Uses the full bitmap's size, as in the default variant. The analyzer is stopped
                // after the callback returns.
                task.addOnSuccessListener { mlText ->
                    // 解析识别结果
                    val resultJson = parseHuaweiOcrResult(mlText, bitmap.width, bitmap.height)
                    callback.onSuccess(resultJson)
                    try {
                        analyzer?.stop()
                    } catch (e: IOException) {
                        Log.e(TAG, "释放华为分析器失败", e)
                    }
                }.addOnFailureListener { e ->
                    Log.e(TAG, "华为 OCR 识别失败: ${e.message}", e)
                    if (e is MLException) {
                        Log.e(TAG, "错误码: ${(e as MLException).errCode}")
                        Log.e(TAG, "错误信息: ${e.message}")
                    }
                    // Four MLException codes map to fixed Chinese messages. Any other code, for
                    // example 19999, yields "华为 OCR 识别失败 [19999]: " plus the message. Exceptions
                    // that are not MLException carry only their message.
                    val errorMsg = if (e is MLException) {
                        when ((e as MLException).errCode) {
                            11301 -> "网络错误，请检查网络连接"
                            11302 -> "参数错误，可能是 API Key 未开通云端 OCR 服务"
                            11303 -> "API Key 无效或已过期"
                            11304 -> "服务未开通"
                            else -> "华为 OCR 识别失败 [${(e as MLException).errCode}]: ${(e as MLException).message}"
                        }
                    } else {
                        "华为 OCR 识别失败: ${e.message}"
                    }
                    callback.onFailure(errorMsg)
                    try {
                        analyzer?.stop()
                    } catch (e: IOException) {
                        Log.e(TAG, "释放华为分析器失败", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "华为 OCR 处理异常: ${e.message}", e)
                callback.onFailure("华为 OCR 处理异常: ${e.message}")
                try {
                    // Only the stop in this catch path can run with analyzer still null; the ?.
                    // call then skips it.
                    analyzer?.stop()
                } catch (e: IOException) {
                    Log.e(TAG, "释放华为分析器失败", e)
                }
            }
        }.start()
    }

    /**
     * 解析华为 OCR 结果为 JSON 格式
     * 与 ML Kit Text Recognition 输出格式兼容
     *
     * 华为 OCR 层级结构：
     * - MLText.Block → MLText.TextLine → MLText.Word
     * - Block 的 content 是 MLText.TextLine 列表
     * - TextLine 的 content 是 MLText.Word 列表
     */
    private fun parseHuaweiOcrResult(mlText: MLText, width: Int, height: Int): String {
        // Flattens three levels (block, text line, word) into the same nesting as the Google
        // output. Words go under "elements", and each word gets an empty "symbols" array. lang,
        // angle and confidence are constants, and "provider":"huawei" is added at the top level.
        val jsonResult = JSONObject()
        val blocksArray = JSONArray()

        // 华为 OCR 结果结构：Block 列表
        // 每个 Block 包含 TextLine（行级），每个 TextLine 包含 Word（词级）
        val blockList = mlText.blocks

        for (block in blockList) {
            val blockObj = JSONObject()
            // A null stringValue becomes "", so every block, line and word always has "text".
            blockObj.put("text", block.stringValue ?: "")

            // 获取块的坐标点
            val blockVertexes = block.vertexes
            // When vertexes are null, the "points" key is left out entirely, whereas the Google
            // parser always writes an array. No level of the Huawei output has "Rect". Consumers
            // must therefore treat both keys as optional.
            if (blockVertexes != null) {
                blockObj.put("points", huaweiPointsToJsonArray(blockVertexes))
            }
            // The recognized language is not read from the result, so lang is always "".
            blockObj.put("lang", "")

            // 获取行级元素（Block 的 content 是 TextLine 列表）
            val linesArray = JSONArray()
            val lineList = block.contents
            for (lineObj in lineList) {
                val lineJson = JSONObject()
                lineJson.put("text", lineObj.stringValue ?: "")

                // 获取行级坐标
                val lineVertexes = lineObj.vertexes
                if (lineVertexes != null) {
                    lineJson.put("points", huaweiPointsToJsonArray(lineVertexes))
                }
                lineJson.put("lang", "")
                // angle 0.0 and confidence 1.0 are fixed placeholders, so Huawei results cannot be
                // filtered by confidence the way Google results can.
                lineJson.put("angle", 0.0)
                lineJson.put("confidence", 1.0)

                // 获取词级元素（TextLine 的 content 是 Word 列表）
                val wordsArray = JSONArray()
                val wordList = lineObj.contents
                for (wordObj in wordList) {
                    val wordJson = JSONObject()
                    wordJson.put("text", wordObj.stringValue ?: "")

                    // 获取词级坐标
                    val wordVertexes = wordObj.vertexes
                    if (wordVertexes != null) {
                        wordJson.put("points", huaweiPointsToJsonArray(wordVertexes))
                    }
                    wordJson.put("angle", 0.0)
                    wordJson.put("lang", "")
                    wordJson.put("confidence", 1.0)
                    // The empty symbols array keeps the element shape identical to Google's, so
                    // shared consumer code can iterate it without a null check.
                    wordJson.put("symbols", JSONArray())
                    wordsArray.put(wordJson)
                }
                lineJson.put("elements", wordsArray)
                linesArray.put(lineJson)
            }
            blockObj.put("lines", linesArray)
            blocksArray.put(blockObj)
        }

        jsonResult.put("code", "success")
        jsonResult.put("blocks", blocksArray)
        jsonResult.put("width", width)
        jsonResult.put("height", height)
        // Only the Huawei parser writes "provider", so its presence is what tells the two result
        // sources apart.
        jsonResult.put("provider", "huawei")

        return jsonResult.toString()
    }


    /**
     * 获取华为离线翻译支持的语言列表
     * @param callback 结果回调
     */
    fun getHuaweiSupportedLanguages(callback: MlKitCallback) {
        // syncGetLocalAllLanguages is a blocking call, so it runs on its own thread, and both
        // outcomes reach the callback from that thread.
        Thread {
            try {
                // 获取华为翻译 SDK 支持的所有离线语言
                val supportedLanguages = MLTranslateLanguage.syncGetLocalAllLanguages()

                // Each language code is copied in iteration order. count equals the array length,
                // so three codes give "count":3.
                val languagesJson = JSONArray()
                for (lang in supportedLanguages) {
                    languagesJson.put(lang)
                }

                val result = JSONObject().apply {
                    put("code", "success")
                    put("languages", languagesJson)
                    put("count", supportedLanguages.size)
                }

                Log.d(TAG, "华为离线翻译支持 ${supportedLanguages.size} 种语言")
                callback.onSuccess(result.toString())
            } catch (e: Exception) {
                Log.e(TAG, "获取支持语言失败: ${e.message}", e)
                callback.onFailure("获取支持语言失败: ${e.message}")
            }
        }.start()
    }

    /**
     * 检查模型是否存在（已下载）
     * @param langCode 语言代码
     * @param callback 结果回调
     */
    fun checkHuaweiTranslateModel(langCode: String, callback: MlKitCallback) {
        // The worker thread only builds the model descriptor and registers listeners. The answer
        // arrives from the isModelExist task.
        Thread {
            try {
                val localManager = MLLocalModelManager.getInstance()
                val model = MLLocalTranslatorModel.Factory(langCode).create()

                localManager.isModelExist(model)
                    .addOnSuccessListener { isExist ->
                        val result = JSONObject().apply {
                            put("code", "success")
                            put("language", langCode)
                            // A completed check reports isDownloaded as true or false. A check
                            // that itself fails goes to onFailure instead of reporting false.
                            put("isDownloaded", isExist)
                        }
                        callback.onSuccess(result.toString())
                    }
                    .addOnFailureListener { e ->
                        callback.onFailure("检查模型失败: ${e.message}")
                    }
            } catch (e: Exception) {
                callback.onFailure("检查模型异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 下载华为离线翻译模型
     *
     * 先检查模型是否已存在，不存在时再下载
     *
     * @param langCode 语言代码，如 "zh", "en", "ja"
     * @param needWifi 是否仅在 WiFi 下下载（默认 true）
     * @param callback 下载结果回调
     */
    fun downloadHuaweiTranslateModel(langCode: String, needWifi: Boolean = true, callback: MlKitCallback) {
        // Checks for the model before downloading, and in every case the callback receives exactly
        // one of the outcomes built below or in downloadModelInternal.
        Thread {
            try {
                val localManager = MLLocalModelManager.getInstance()
                val model = MLLocalTranslatorModel.Factory(langCode).create()

                // 先 isModelExist 检查，不存在才下载
                localManager.isModelExist(model)
                    .addOnSuccessListener { isExist ->
                        if (isExist) {
                            Log.d(TAG, "模型 $langCode 已存在，无需下载")
                            val result = JSONObject().apply {
                                put("code", "success")
                                put("language", langCode)
                                put("message", "模型已存在")
                            }
                            callback.onSuccess(result.toString())
                        } else {
                            downloadModelInternal(langCode, needWifi, localManager, model, callback)
                        }
                    }
                    .addOnFailureListener { e ->
                        // 检查失败，尝试直接下载
                        Log.e(TAG, "检查模型失败，尝试下载: ${e.message}")
                        // A failed existence check does not fail the call. It falls through to a
                        // download attempt, and the download's outcome is what the callback
                        // reports.
                        downloadModelInternal(langCode, needWifi, localManager, model, callback)
                    }
            } catch (e: Exception) {
                Log.e(TAG, "下载模型异常: ${e.message}", e)
                callback.onFailure("下载模型异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 内部下载方法
     */
    private fun downloadModelInternal(
        languageCode: String,
        needWifi: Boolean,
        localManager: MLLocalModelManager,
        model: MLLocalTranslatorModel,
        callback: MlKitCallback
    ) {
        // Runs on whichever thread invokes the isModelExist listener. Any exception before the
        // download task starts is reported as "执行下载异常".
        try {
            // 构建下载策略
            val strategyFactory = MLModelDownloadStrategy.Factory()
            if (needWifi) {
                // When needWifi is false, the factory is created with no network restriction of
                // its own.
                strategyFactory.needWifi()
            }
            val strategy = strategyFactory.create()

            // 下载进度监听器
            val listener = MLModelDownloadListener { alreadyDownLength, totalLength ->
                val progress = if (totalLength > 0) (alreadyDownLength * 100 / totalLength).toInt() else 0
                // The progress computed above multiplies by 100 before dividing: 3,000,000 of
                // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. A totalLength of 0 gives 0
                // instead of dividing by zero.
                Log.d(TAG, "模型 $languageCode 下载进度: $progress% ($alreadyDownLength/$totalLength)")
            }

            Log.d(TAG, "开始下载模型: $languageCode")

            localManager.downloadModel(model, strategy, listener)
                .addOnSuccessListener { _ ->
                    Log.d(TAG, "模型 $languageCode 下载成功")
                    val result = JSONObject().apply {
                        put("code", "success")
                        put("language", languageCode)
                        put("message", "模型下载成功")
                    }
                    callback.onSuccess(result.toString())
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "模型 $languageCode 下载失败: ${e.message}", e)
                    // 判断具体错误类型
                    val errorMsg = when {
                        // Errors are classified by substring of the message, and the first match
                        // wins. A null message fails both checks and falls to the generic text.
                        e.message?.contains("appId is invalid") == true ->
                            "AppID 无效，请检查华为 API Key 配置"
                        e.message?.contains("not download already") == true ->
                            "模型服务器错误，请稍后重试"
                        else -> "模型下载失败: ${e.message}"
                    }
                    callback.onFailure(errorMsg)
                }
        } catch (e: Exception) {
            Log.e(TAG, "执行下载异常: ${e.message}", e)
            callback.onFailure("执行下载异常: ${e.message}")
        }
    }

    /**
     * 使用华为 ML Kit 进行离线翻译
     *
     * @param text 待翻译的文本
     * @param sourceLang 源语言代码，如 "zh", "en", "ja"
     * @param targetLang 目标语言代码，如 "zh", "en", "ja"
     * @param autoDownload 是否先准备（必要时下载）模型（默认 true）
     * @param needWifi 下载时是否仅 WiFi（默认 true）
     * @param callback 翻译结果回调
     */
    fun translateHuawei(
        text: String,
        sourceLang: String,
        targetLang: String,
        autoDownload: Boolean = true,
        needWifi: Boolean = true,
        callback: MlKitCallback
    ) {
        // These checks run on the caller's thread before any thread starts, so an empty or
        // oversized text fails synchronously.
        if (text.isEmpty()) {
            callback.onFailure("文本为空")
            return
        }

        // length counts UTF-16 code units: 5000 passes and 5001 is rejected.
        if (text.length > 5000) {
            callback.onFailure("文本长度超过 5000 字符")
            return
        }

        Thread {
            try {
                // 获取或创建翻译器
                val key = "${sourceLang}_${targetLang}"
                // getOrPut builds a translator only for a new key. Later calls with the same pair
                // reuse it until releaseHuaweiTranslator removes it.
                val translator = huaweiTranslators.getOrPut(key) {
                    val setting = MLLocalTranslateSetting.Factory()
                        .setSourceLangCode(sourceLang)
                        .setTargetLangCode(targetLang)
                        .create()
                    MLTranslatorFactory.getInstance().getLocalTranslator(setting)
                }

                // 如果需要，先准备模型
                if (autoDownload) {
                    // With autoDownload, the model is prepared on every call, even when an earlier
                    // call already prepared it.
                    prepareModel(translator, needWifi) { success ->
                        if (success) {
                            // Translation starts from prepareModel's success listener, not from
                            // this worker thread.
                            performTranslation(translator, text, sourceLang, targetLang, callback)
                        } else {
                            callback.onFailure("模型准备失败，请检查网络和 API Key 配置")
                        }
                    }
                } else {
                    // Without preparation, a missing model surfaces as an asyncTranslate failure,
                    // which performTranslation maps to a message.
                    performTranslation(translator, text, sourceLang, targetLang, callback)
                }
            } catch (e: Exception) {
                Log.e(TAG, "翻译异常: ${e.message}", e)
                callback.onFailure("翻译异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 准备翻译模型
     */
    private fun prepareModel(
        translator: MLLocalTranslator,
        needWifi: Boolean,
        onComplete: (Boolean) -> Unit
    ) {
        // onComplete(true) comes only from the task's success listener. Both the failure listener
        // and a thrown exception report false, and the cause is only logged.
        try {
            val strategyFactory = MLModelDownloadStrategy.Factory()
            if (needWifi) {
                strategyFactory.needWifi()
            }

            val listener = MLModelDownloadListener { alreadyDownLength, totalLength ->
                val progress = if (totalLength > 0) (alreadyDownLength * 100 / totalLength).toInt() else 0
                Log.d(TAG, "模型下载进度: $progress%")
            }

            translator.preparedModel(strategyFactory.create(), listener)
                .addOnSuccessListener {
                    Log.d(TAG, "模型准备成功")
                    onComplete(true)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "模型准备失败: ${e.message}", e)
                    onComplete(false)
                }
        } catch (e: Exception) {
            Log.e(TAG, "准备模型异常: ${e.message}", e)
            onComplete(false)
        }
    }

    /**
     * 执行翻译
     */
    private fun performTranslation(
        translator: MLLocalTranslator,
        text: String,
        sourceLangCode: String,
        targetLangCode: String,
        callback: MlKitCallback
    ) {
        // On success the result echoes the source text and both language codes alongside
        // translatedText. The callback is always driven by the translate task's listeners.
        translator.asyncTranslate(text)
            .addOnSuccessListener { translatedText ->
                Log.d(TAG, "翻译成功: $text -> $translatedText")
                val result = JSONObject().apply {
                    put("code", "success")
                    put("sourceText", text)
                    put("translatedText", translatedText)
                    put("sourceLang", sourceLangCode)
                    put("targetLang", targetLangCode)
                }
                callback.onSuccess(result.toString())
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "翻译失败: ${e.message}", e)
                // Only MLException code 11301 gets a fixed message. Every other failure passes its
                // message through.
                val errorMsg = if (e is MLException) {
                    val errCode = e.errCode
                    when (errCode) {
                        11301 -> "模型未下载"
                        else -> "翻译失败: ${e.message}"
                    }
                } else {
                    "翻译失败: ${e.message}"
                }
                callback.onFailure(errorMsg)
            }
    }

    /**
     * 同步翻译（阻塞方式）
     * 必须在子线程调用
     *
     * @param text 待翻译的文本
     * @param sourceLang 源语言代码
     * @param targetLang 目标语言代码
     * @return 翻译结果 JSON，包含 translatedText 字段
     */
    fun translateHuaweiSync(
        text: String,
        sourceLang: String,
        targetLang: String
    ): String {
        // The same limits as translateHuawei apply, but failures are returned as
        // {"code":"error",...} JSON instead of plain callback strings.
        if (text.isEmpty()) {
            return createErrorJson("文本为空")
        }

        if (text.length > 5000) {
            return createErrorJson("文本长度超过 5000 字符")
        }

        return try {
            val key = "${sourceLang}_${targetLang}"
            // Shares the translator cache with translateHuawei, so either method may create the
            // translator the other later reuses.
            val translator = huaweiTranslators.getOrPut(key) {
                val setting = MLLocalTranslateSetting.Factory()
                    .setSourceLangCode(sourceLang)
                    .setTargetLangCode(targetLang)
                    .create()
                MLTranslatorFactory.getInstance().getLocalTranslator(setting)
            }

            // Blocks the calling thread until translation ends. No model preparation happens here,
            // so the model must already be downloaded, for example through
            // downloadHuaweiTranslateModel.
            val translatedText = translator.syncTranslate(text)

            val result = JSONObject().apply {
                put("code", "success")
                put("sourceText", text)
                put("translatedText", translatedText)
                put("sourceLang", sourceLang)
                put("targetLang", targetLang)
            }
            result.toString()
        } catch (e: MLException) {
            // The MLException clause is listed before the generic Exception clause, so an
            // MLException always reaches this handler first and gets code-specific messages.
            Log.e(TAG, "翻译失败: ${e.message}", e)
            val errorMsg = when (e.errCode) {
                11301 -> "模型未下载，请先下载 $sourceLang 和 $targetLang 的翻译模型"
                else -> "翻译失败: ${e.message}"
            }
            createErrorJson(errorMsg)
        } catch (e: Exception) {
            Log.e(TAG, "翻译异常: ${e.message}", e)
            createErrorJson("翻译异常: ${e.message}")
        }
    }

    /**
     * 删除翻译模型
     * @param langCode 语言代码
     * @param callback 删除结果回调
     */
    fun deleteHuaweiTranslateModel(langCode: String, callback: MlKitCallback) {
        // The worker thread only starts the delete task, and the outcome arrives through its
        // listeners. Cached translators in huaweiTranslators are not touched.
        Thread {
            try {
                val localManager = MLLocalModelManager.getInstance()
                val model = MLLocalTranslatorModel.Factory(langCode).create()

                localManager.deleteModel(model)
                    .addOnSuccessListener { _ ->
                        Log.d(TAG, "模型 $langCode 删除成功")
                        val result = JSONObject().apply {
                            put("code", "success")
                            put("language", langCode)
                            put("message", "模型删除成功")
                        }
                        callback.onSuccess(result.toString())
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "模型 $langCode 删除失败: ${e.message}", e)
                        callback.onFailure("模型删除失败: ${e.message}")
                    }
            } catch (e: Exception) {
                Log.e(TAG, "删除模型异常: ${e.message}", e)
                callback.onFailure("删除模型异常: ${e.message}")
            }
        }.start()
    }

    /**
     * 释放华为翻译资源
     * @param sourceLang 可选，源语言代码
     * @param targetLang 可选，目标语言代码
     */
    fun releaseHuaweiTranslator(sourceLang: String? = null, targetLang: String? = null) {
        // A single pair is released only when both codes are given. Passing one code, for example
        // ("zh", null), falls to the else branch and releases every cached translator.
        try {
            if (sourceLang != null && targetLang != null) {
                val key = "${sourceLang}_${targetLang}"
                val translator = huaweiTranslators[key]
                if (translator != null) {
                    // stop runs before remove. If stop throws, the catch skips removal and the
                    // entry stays in the map.
                    translator.stop()
                    huaweiTranslators.remove(key)
                    Log.d(TAG, "已释放翻译器: $key")
                }
            } else {
                // If one stop throws, the remaining translators are not stopped and clear is never
                // reached, so the map keeps every entry.
                huaweiTranslators.forEach { (key, translator) ->
                    translator.stop()
                    Log.d(TAG, "已释放翻译器: $key")
                }
                huaweiTranslators.clear()
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放翻译器异常: ${e.message}", e)
        }
    }

    // ==================== 通用辅助方法 ====================

    /**
     * 将点数组转换为 JSON 数组
     */
    private fun pointsToJsonArray(points: Array<Point>?): JSONArray {
        // A null array yields an empty JSON array. Otherwise each point becomes {"x":..,"y":..} in
        // the input order.
        val array = JSONArray()
        points?.forEach { point ->
            val pointObj = JSONObject()
            pointObj.put("x", point.x)
            pointObj.put("y", point.y)
            array.put(pointObj)
        }
        return array
    }

    /**
     * 将华为点数组转换为 JSON 数组
     */
    private fun huaweiPointsToJsonArray(points: Array<Point>?): JSONArray {
        // Builds the same output as pointsToJsonArray for the same input. It is kept as a separate
        // name for the Huawei parser.
        val array = JSONArray()
        points?.forEach { point ->
            val pointObj = JSONObject()
            pointObj.put("x", point.x)
            pointObj.put("y", point.y)
            array.put(pointObj)
        }
        return array
    }

    /**
     * 将 Rect 转换为 JSON 对象
     */
    private fun rectToJsonObject(rect: Rect?): JSONObject {
        // A null rect yields {}, so the caller always gets an object, possibly without keys.
        val rectObj = JSONObject()
        if (rect != null) {
            rectObj.put("left", rect.left)
            rectObj.put("top", rect.top)
            rectObj.put("right", rect.right)
            rectObj.put("bottom", rect.bottom)
        }
        return rectObj
    }

    /**
     * 创建成功 JSON 响应
     */
    private fun createSuccessJson(message: String): String {
        // Produces {"code":"success","message":...}. It is used only by initialize.
        val json = JSONObject()
        json.put("code", "success")
        json.put("message", message)
        return json.toString()
    }

    /**
     * 创建错误 JSON 响应
     */
    private fun createErrorJson(message: String?): String {
        // A null message is replaced by "未知错误", so "message" is always a string.
        val json = JSONObject()
        json.put("code", "error")
        json.put("message", message ?: "未知错误")
        return json.toString()
    }
}
