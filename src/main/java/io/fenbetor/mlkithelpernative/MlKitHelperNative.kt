/*
 * Exposes OCR, translation, language identification and sentence splitting through a singleton
 * object, and every method reports its outcome as a JSON string passed to an onResult callback,
 * not as a return value. OCR, language lists, model downloads and translation are handed to
 * MlKitManager, and its callbacks are adapted into that JSON form. Language identification and
 * sentence splitting run locally on sdblib detectors. One language detector is built lazily and
 * shared by identifyLanguageKt and splitSentencesKt, while sentence detectors are cached per
 * normalized language under their own lock. No setup call is needed, because each method loads
 * what it needs on first use.
 */
package io.fenbetor.mlkithelpernative

import android.content.Context
import io.dcloud.uts.console
import io.fenbetor.mlkitmodule.MlKitCallback
import io.fenbetor.mlkitmodule.MlKitManager
import io.fenbetor.sdblib.LanguageDetector
import io.fenbetor.sdblib.SentenceBoundaryDetector
import org.json.JSONArray
import org.json.JSONObject

object MlKitHelperNative {
    private const val TAG = "MlKitHelperNative"

    // sdblib 资产名:light 预设
    private const val LANGUAGE_BUNDLE_ASSET = "light"

    // 语言检测器:sdblib LanguageDetector(只加载 light 预设)
    // identifyLanguageKt 与 splitSentencesKt 共用同一实例,避免重复构建
    @Volatile
    private var languageDetector: LanguageDetector? = null
    /**
     * Guards only the construction of languageDetector; reads on the fast path go through the
     * volatile field without taking this lock.
     */
    private val languageDetectorLock = Any()

    /**
     * Double-checked locking: the unlocked read returns a ready detector cheaply, and the second
     * read inside the lock stops two threads from both building one. A failed load returns null
     * and leaves the field null, so the next call tries loading again.
     */
    private fun getOrLoadLanguageDetector(context: Context): LanguageDetector? {
        languageDetector?.let { return it }
        synchronized(languageDetectorLock) {
            languageDetector?.let { return it }
            return try {
                val det = LanguageDetector(context.applicationContext)
                det.loadFromAsset(LANGUAGE_BUNDLE_ASSET)
                // Published only after loadFromAsset succeeds, so the unlocked read in another
                // thread never sees a detector whose asset is not yet loaded.
                languageDetector = det
                console.log("$TAG: sdblib light.bundle 加载成功")
                det
            } catch (t: Throwable) {
                console.log("$TAG: sdblib 加载失败 - ${t.message}")
                null
            }
        }
    }

    // 句子分割:sdblib 模型缓存 (lang -> SentenceBoundaryDetector)
    // 按需加载特定语言,首次调用该语言才加载对应模型到内存
    private val sbdCache = HashMap<String, SentenceBoundaryDetector>()
    /**
     * Every read and write of sbdCache happens under this lock, since HashMap itself is not
     * synchronized; there is no unlocked fast path here.
     */
    private val sbdLock = Any()

    // 支持的语言:"en" / "zh-hans" / "ja" / "ko"
    private val SUPPORTED_SBD_LANGS = setOf("en", "zh-hans", "ja", "ko")

    // 把各种语言码规范化到模型 key,只认 en/zh-hans/ja/ko 这 4 种语言
    // 不在这 4 种语言内 -> 返回 null 让调用方降级到正则
    // 示例:
    //   "en"/"en-us"/"en-gb" -> "en"
    //   "zh"/"zh-CN"/"zh-Hans"/"zh-SG" -> "zh-hans"
    //   "ja"/"ja-JP" -> "ja"
    //   "ko"/"ko-KR" -> "ko"
    //   "fr" -> null (降级正则)
    private fun normalizeSBDLang(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        // Matching is on the lowercased code, so "en-US" becomes "en-us" and maps to "en", while
        // "ZH-TW" becomes "zh-tw", matches no branch and yields null.
        return when (raw.lowercase()) {
            "en", "en-us", "en-gb" -> "en"
            "zh", "zh-cn", "zh-hans", "zh-sg", "chi", "cmn" -> "zh-hans"
            "ja", "ja-jp", "jpn" -> "ja"
            "ko", "ko-kr", "kor" -> "ko"
            else -> if (raw.lowercase() in SUPPORTED_SBD_LANGS) raw.lowercase() else null
        }
    }

    // 取 SentenceBoundaryDetector,未加载就加载一次并缓存;加载失败返回 null
    // lang 必须是 normalizeSBDLang 处理后的规范值(en / zh-hans / ja / ko)
    private fun getOrLoadSBD(context: Context, lang: String): SentenceBoundaryDetector? {
        // The lookup and the load share one critical section, so concurrent requests for the same
        // language load it once. A slow load for one language makes requests for every other
        // language wait, and a failure is not cached, so the next call retries.
        synchronized(sbdLock) {
            sbdCache[lang]?.let { return it }
            return try {
                val det = SentenceBoundaryDetector(context.applicationContext)
                det.loadFromAsset(lang)
                sbdCache[lang] = det
                console.log("$TAG: sbdlib $lang.msbd1 加载成功")
                det
            } catch (t: Throwable) {
                console.log("$TAG: sbdlib $lang.msbd1 加载失败 - ${t.message}")
                null
            }
        }
    }

    /**
     * A successful result string is forwarded unchanged; a failure string is embedded as the
     * message of a {"code":"error"} object.
     */
    fun recognizeTextKt(
        imagePath: String,
        onResult: (String) -> Unit
    ) {
        MlKitManager.getInstance().recognizeText(
            imagePath = imagePath,
            callback = object : MlKitCallback {
                override fun onSuccess(result: String) {
                    onResult(result)
                }

                override fun onFailure(error: String) {
                    onResult("""{"code":"error","message":"$error"}""")
                }
            }
        )
    }

    /**
     * Same success and failure mapping as recognizeTextKt, routed to
     * MlKitManager.recognizeTextHuawei.
     */
    fun recognizeTextHuaweiKt(
        imagePath: String,
        onResult: (String) -> Unit
    ) {
        MlKitManager.getInstance().recognizeTextHuawei(
            imagePath = imagePath,
            callback = object : MlKitCallback {
                override fun onSuccess(result: String) {
                    onResult(result)
                }

                override fun onFailure(error: String) {
                    onResult("""{"code":"error","message":"$error"}""")
                }
            }
        )
    }

    // 语言识别:sdblib 本地算法
    // code == "success" 且 language == "und" 表示"无法确定语言"
    // 文本为空、模型加载失败或发生异常时返回 error
    fun identifyLanguageKt(context: Context, text: String, onResult: (String) -> Unit) {
        try {
            // Checked before the detector is touched, so empty text never triggers loading the
            // model.
            if (text.isEmpty()) {
                onResult("""{"code":"error","message":"文本为空"}""")
                return
            }
            val det = getOrLoadLanguageDetector(context) ?: run {
                onResult("""{"code":"error","message":"语言识别模型加载失败"}""")
                return
            }
            // A null result and an empty string both become "und". For example, detect returning
            // "" gives code "success", language "und" and the message 无法确定语言.
            val lang = det.detect(text)?.ifEmpty { "und" } ?: "und"
            val result = JSONObject()
                .put("code", "success")
                .put("language", lang)
                .put("message", if (lang == "und") "无法确定语言" else "")
                .toString()
            onResult(result)
        } catch (t: Throwable) {
            console.log("$TAG: identifyLanguageKt 异常 - ${t.message}")
            // Catches any Throwable, including errors raised by detect, and falls back to "未知错误"
            // when the throwable has no message.
            onResult("""{"code":"error","message":"识别失败：${t.message ?: "未知错误"}"}""")
        }
    }

    // 句子分割:sdblib 多语言模型
    // lang 无法识别时用语言检测器自动判断语言,此时结果里 auto = true
    // 语言不在 sdblib 支持列表时,code = "unsupported",由调用方降级到正则
    fun splitSentencesKt(context: Context, text: String, lang: String?, onResult: (String) -> Unit) {
        try {
            if (text.isEmpty()) {
                onResult("""{"code":"error","message":"文本为空","sentences":[]}""")
                return
            }

            // 解析要用的语言
            var resolvedLang = normalizeSBDLang(lang)
            // Becomes true only when the caller's lang was unusable and detection then produced a
            // supported language.
            var autoDetected = false
            // An explicit but unsupported code also lands here. For example, lang "fr" on English
            // text normalizes to null, detection gives "en", and the text is split as English with
            // auto = true.
            if (resolvedLang == null) {
                // 调用方没指定,sdblib 自动判断(跟 identifyLanguageKt 走同一引擎)
                val det = getOrLoadLanguageDetector(context)
                // If the detector failed to load, det is null, detect is skipped, and
                // normalizeSBDLang(null) leaves resolvedLang null.
                resolvedLang = normalizeSBDLang(det?.detect(text))
                autoDetected = resolvedLang != null
            }

            // Uses code "unsupported" rather than "error" so the caller can tell "switch to regex
            // splitting" apart from a real failure.
            if (resolvedLang == null) {
                // 不支持的语言(比如 fr/de/th)
                onResult(JSONObject()
                    .put("code", "unsupported")
                    .put("message", "暂不支持的语言，请由调用方降级到正则切分")
                    .put("sentences", JSONArray())
                    .toString())
                return
            }

            // 加载模型,失败返回 error
            val det = getOrLoadSBD(context, resolvedLang) ?: run {
                onResult(JSONObject()
                    .put("code", "error")
                    .put("message", "句子分割模型加载失败 ($resolvedLang)")
                    .put("sentences", JSONArray())
                    .toString())
                return
            }

            // Each sentence returned by split becomes one string element of the JSON array, in the
            // order given.
            val sentences = det.split(text)
            val arr = JSONArray()
            for (s in sentences) arr.put(s)

            // Example: lang "ja-JP" normalizes to "ja", gives auto false, and produces
            // {"code":"success","lang":"ja","auto":false,"sentences":[...]}.
            val ok = JSONObject()
                .put("code", "success")
                .put("lang", resolvedLang)
                .put("auto", autoDetected)
                .put("sentences", arr)
                .toString()
            onResult(ok)
        } catch (t: Throwable) {
            console.log("$TAG: splitSentencesKt 异常 - ${t.message}")
            // Every non-success path in this method, including the empty-text literal, carries an
            // empty "sentences" array, so callers can always read that key.
            onResult(JSONObject()
                .put("code", "error")
                .put("message", "分句失败: ${t.message ?: "未知错误"}")
                .put("sentences", JSONArray())
                .toString())
        }
    }

    /**
     * Forwards the language list string unchanged on success and wraps the failure text in an
     * error object.
     */
    fun getHuaweiSupportedLanguagesKt(onResult: (String) -> Unit) {
        MlKitManager.getInstance().getHuaweiSupportedLanguages(
            object : MlKitCallback {
                override fun onSuccess(result: String) {
                    onResult(result)
                }

                override fun onFailure(error: String) {
                    onResult("""{"code":"error","message":"$error"}""")
                }
            }
        )
    }

    /**
     * Downloads run in sequence: the target model download starts only inside the source
     * download's success callback, and either failure names the step that failed. Both downloads
     * require Wi-Fi.
     */
    fun downloadHuaweiTranslateModelKt(
        sourceLang: String,
        targetLang: String,
        onResult: (String) -> Unit
    ) {
        // 先下源语言,成功后再下目标语言
        MlKitManager.getInstance().downloadHuaweiTranslateModel(
            langCode = sourceLang,
            needWifi = true,
            callback = object : MlKitCallback {
                override fun onSuccess(result: String) {
                    MlKitManager.getInstance().downloadHuaweiTranslateModel(
                        langCode = targetLang,
                        needWifi = true,
                        callback = object : MlKitCallback {
                            override fun onSuccess(result: String) {
                                // The result strings from the two downloads are discarded; only a
                                // fixed message naming both language codes is reported.
                                onResult("""{"code":"success","message":"模型下载完成 ($sourceLang, $targetLang)"}""")
                            }
                            override fun onFailure(error: String) {
                                onResult("""{"code":"error","message":"目标语言模型下载失败: $error"}""")
                            }
                        }
                    )
                }

                override fun onFailure(error: String) {
                    onResult("""{"code":"error","message":"源语言模型下载失败: $error"}""")
                }
            }
        )
    }

    fun translateHuaweiKt(
        sourceLang: String,
        targetLang: String,
        text: String,
        onResult: (String) -> Unit
    ) {
        // This try covers only the code that runs before translateHuawei returns. Whatever it
        // catches is turned into error JSON instead of being thrown to the caller.
        try {
            if (text.isEmpty()) {
                onResult("""{"code":"error","message":"翻译文本不能为空"}""")
                return
            }

            // 调用 Manager 执行翻译
            console.log("translateHuaweiKt: 文本长度=${text.length}, $sourceLang -> $targetLang")
            
            // autoDownload = true lets the manager fetch missing models itself, under the same
            // Wi-Fi requirement as downloadHuaweiTranslateModelKt.
            MlKitManager.getInstance().translateHuawei(
                text = text,
                sourceLang = sourceLang,
                targetLang = targetLang,
                autoDownload = true,
                needWifi = true,
                callback = object : MlKitCallback {
                    override fun onSuccess(result: String) {
                        onResult(result)
                    }
                    override fun onFailure(error: String) {
                        onResult("""{"code":"error","message":"$error"}""")
                    }
                }
            )
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it is caught first to get its own
            // message. Any other non-Exception Throwable reaches the last catch and gets the
            // generic 系统错误 text.
            console.log("translateHuaweiKt: 内存溢出 - ${e.message}")
            onResult("""{"code":"error","message":"翻译失败：内存不足，文本可能过长"}""")
        } catch (e: Exception) {
            console.log("translateHuaweiKt: 异常 - ${e.message}")
            onResult("""{"code":"error","message":"翻译失败：${e.message ?: "未知错误"}"}""")
        } catch (t: Throwable) {
            console.log("translateHuaweiKt: 严重错误 - ${t.message}")
            onResult("""{"code":"error","message":"翻译失败：系统错误"}""")
        }
    }

}
