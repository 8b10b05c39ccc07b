/*
 * Bridges script calls to native helpers for text recognition, language identification and
 * translation, NLP models, book scanning and image algorithms. Each handler gets MyApiOptions and
 * either parses params as JSON to check required fields or hands the raw params string to a
 * helper. It then answers through options.success with a MyApiResult of 0 for success or -1 for
 * failure, plus JSON text. No handler here has a separate failure callback, so callers must read
 * the numeric code. The ...ByJs functions rebuild MyApiOptions from a MyApiOptionsJSONObject so
 * both entry points run the same handler, and any model or scanner state lives in the helper
 * objects rather than here.
 */
package uts.sdk.modules.fenbetorMlkit

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.fenbetor.bookscannerhelper.BookScannerHelper
import io.fenbetor.imagealgorithmshelper.ImageAlgorithmsHelper
import io.fenbetor.mlkithelpernative.MlKitHelperNative
import io.fenbetor.mlkitmodule.MlKitManager
import io.fenbetor.mlkitmodule.NLPModelHelper
import io.fenbetor.paddlehelper.PaddleOCRHelper

// 初始化模块
val moduleinit: (MyApiOptions) -> Unit = { options ->
    console.log("moduleinit", options.params)
    val manager = MlKitManager.getInstance()
    manager.initialize(null)

    val result = MyApiResult(0, "{\"code\":\"success\",\"message\":\"初始化成功\"}")
    options.success?.invoke(result)
}

// 设置华为 API Key
val setHuaweiApiKey: (MyApiOptions) -> Unit = { options ->
    console.log("setHuaweiApiKey")
    val json = JSON.parse(options.params) as UTSJSONObject
    val apiKey = json.getString("apiKey")
    if (apiKey != null) {
        // The reply below is built without reading anything back from this call, so code 0 only
        // confirms that a key was present and handed over.
        MlKitManager.initHuaweiHMS(apiKey)
        options.success?.invoke(MyApiResult(0, "{\"code\":\"success\",\"message\":\"华为 API Key 设置成功\"}"))
    } else {
        // Only a missing or null apiKey field reaches this branch. The error still goes through
        // success, and -1 is the caller's only sign of failure.
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"API Key 不能为空\"}"))
    }
}

// OCR: 文字识别
val ocrRecognize: (MyApiOptions) -> Unit = { options ->
    console.log("ocrRecognize", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val file = json.getString("file")

    if (file == null) {
        // Validation failures are answered at once with -1 and a fixed JSON message, before any
        // recognizer is touched. If params does not parse to a JSON object, the cast above throws
        // instead and no callback runs.
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"图片路径不能为空\"}"))
    } else {
        // The helper's JSON is passed on unchanged with code 0 every time, so a failure inside
        // recognition shows up only in the JSON text, never in the numeric code.
        MlKitHelperNative.recognizeTextKt(file, { resJSON ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}

// OCR-HMS: 文字识别
val ocrRecognizeHuawei: (MyApiOptions) -> Unit = { options ->
    console.log("ocrRecognizeHuawei", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val file = json.getString("file")

    if (file == null) {
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"图片路径不能为空\"}"))
    } else {
        // Same flow as ocrRecognize but sent to the other recognizer. No API key is checked here,
        // so any need to call setHuaweiApiKey first is enforced, if at all, by the helper.
        MlKitHelperNative.recognizeTextHuaweiKt(file, { resJSON ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}


// NLP: 识别语言
val identifyLanguage: (MyApiOptions) -> Unit = { options ->
    val json = JSON.parse(options.params) as UTSJSONObject
    val text = json.getString("text")

    if (text == null) {
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"文本不能为空\"}"))
    } else {
        // The !! throws a NullPointerException when no current activity exists, and then success
        // is never invoked.
        val uniActivity = UTSAndroid.getUniActivity()!!
        // The callback forwards the helper's result with code 0 whatever it contains.
        MlKitHelperNative.identifyLanguageKt(uniActivity, text, { resJSON ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}

// NLP: 文本分句
val splitSentences: (MyApiOptions) -> Unit = { options ->
    val json = JSON.parse(options.params) as UTSJSONObject
    val text = json.getString("text")

    if (text == null) {
        // This error reply also carries an empty sentences array, so a caller that reads sentences
        // gets a list even on failure.
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"文本不能为空\",\"sentences\":[]}"))
    } else {
        // lang is read only after text has passed the check and may be null. It goes to the helper
        // as is, with no default chosen here.
        val lang = json.getString("lang")
        val uniActivity = UTSAndroid.getUniActivity()!!
        MlKitHelperNative.splitSentencesKt(uniActivity, text, lang, { resJSON ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}

// HMS: 获取翻译支持的语言
val huaweiGetSupportedLanguages: (MyApiOptions) -> Unit = { options ->
    console.log("huaweiGetSupportedLanguages")

    MlKitHelperNative.getHuaweiSupportedLanguagesKt({ resJSON ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

// HMS: 下载翻译模型
val huaweiDownloadTranslateModel: (MyApiOptions) -> Unit = { options ->
    console.log("huaweiDownloadTranslateModel", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val sourceLang = json.getString("sourceLang")
    val targetLang = json.getString("targetLang")

    if (sourceLang == null || targetLang == null) {
        // Both languages are required. For example, params {"sourceLang":"en"} returns -1 here
        // without reaching the helper.
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"源语言和目标语言不能为空\"}"))
    } else {
        // Any download outcome, including a helper-side failure, comes back with code 0 and only
        // the JSON text tells them apart.
        MlKitHelperNative.downloadHuaweiTranslateModelKt(sourceLang, targetLang, { resJSON: String ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}

// HMS: 翻译
val huaweiTranslate: (MyApiOptions) -> Unit = { options ->
    console.log("huaweiTranslate", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val sourceLang = json.getString("sourceLang")
    val targetLang = json.getString("targetLang")
    val text = json.getString("text")

    if (sourceLang == null || targetLang == null || text == null) {
        // All three fields must be present. Missing any one of them gives the same generic -1
        // message, which does not say which field was absent.
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"参数不能为空\"}"))
    } else {
        // The translation result is forwarded with code 0 and is not inspected.
        MlKitHelperNative.translateHuaweiKt(sourceLang, targetLang, text, { resJSON: String ->
            options.success?.invoke(MyApiResult(0, resJSON))
        })
    }
}



// ===== PaddleOCR Handlers =====

val paddleOCRInit: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRInit", options.params)
    val uniActivity = UTSAndroid.getUniActivity()!!
        PaddleOCRHelper.initialize(uniActivity, options.params, { resJSON: String ->
            val json = JSON.parse(resJSON) as UTSJSONObject
            // Here the helper's own reply decides the numeric code. A code field equal to
            // "success" gives 0, and any other value, including a missing code field, gives -1.
            // The JSON text is passed through in both cases.
            if (json.getString("code") == "success") {
                options.success?.invoke(MyApiResult(0, resJSON))
            } else {
                options.success?.invoke(MyApiResult(-1, resJSON))
            }
        })
}

/**
 * Parses params locally only to require a file path, then lets the helper's code field choose
 * between 0 and -1.
 */
val paddleOCRRecognize: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRRecognize", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val file = json.getString("file")
    
    if (file == null) {
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"图片路径不能为空\"}"))
    } else {
        // Inside this callback json is the helper's reply and hides the request object of the same
        // name, which is no longer needed once file has been read.
        PaddleOCRHelper.recognize(file, { resJSON: String ->
            val json = JSON.parse(resJSON) as UTSJSONObject
            if (json.getString("code") == "success") {
                options.success?.invoke(MyApiResult(0, resJSON))
            } else {
                options.success?.invoke(MyApiResult(-1, resJSON))
            }
        })
    }
}

/**
 * The release result is always reported with 0. Unlike init, the helper's code field is not
 * checked.
 */
val paddleOCRRelease: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRRelease")
    PaddleOCRHelper.release({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

/**
 * Same validation and result mapping as paddleOCRRecognize, but the helper is asked to detect text
 * regions instead of recognising text.
 */
val paddleOCRDetect: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRDetect", options.params)
    val json = JSON.parse(options.params) as UTSJSONObject
    val file = json.getString("file")
    if (file == null) {
        options.success?.invoke(MyApiResult(-1, "{\"code\":\"error\",\"message\":\"图片路径不能为空\"}"))
    } else {
        PaddleOCRHelper.detect(file, { resJSON: String ->
            val json = JSON.parse(resJSON) as UTSJSONObject
            if (json.getString("code") == "success") {
                options.success?.invoke(MyApiResult(0, resJSON))
            } else {
                options.success?.invoke(MyApiResult(-1, resJSON))
            }
        })
    }
}

/**
 * params reach the helper unparsed, so nothing is checked here. A malformed request can only be
 * rejected through the helper's code field.
 */
val paddleOCRRecognizeCrops: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRRecognizeCrops", options.params)
    PaddleOCRHelper.recognizeCrops(options.params, { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        if (json.getString("code") == "success") {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}

/**
 * Like paddleOCRRecognizeCrops, the raw params go straight to the helper, and code "success" alone
 * maps to 0.
 */
val paddleOCRRecognizeWithPolygons: (MyApiOptions) -> Unit = { options ->
    console.log("paddleOCRRecognizeWithPolygons", options.params)
    PaddleOCRHelper.recognizeWithPolygons(options.params, { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        if (json.getString("code") == "success") {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}



// ===== NLP Model Handlers =====

val nlpLoadModel: (MyApiOptions) -> Unit = { options ->
    console.log("nlpLoadModel Android", options.params)
    val activity = UTSAndroid.getUniActivity()!!
    NLPModelHelper.nlpLoadModel(activity, options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        // Only code "success" gives 0. If the helper's reply is not a JSON object, the cast above
        // throws inside the callback and success is never called.
        if (json.getString("code") == "success") {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}

/**
 * Unload is always reported with 0. Its JSON is forwarded without checking.
 */
val nlpUnloadModel: (MyApiOptions) -> Unit = { options ->
    console.log("nlpUnloadModel Android")
    NLPModelHelper.nlpUnloadModel({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

/**
 * Unlike the load handler, success here is keyed on a boolean success field. {"success":true}
 * gives 0, while {"success":false} or a reply without that field gives -1.
 */
val nlpProcess: (MyApiOptions) -> Unit = { options ->
    NLPModelHelper.nlpProcess(options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        if (json.getBoolean("success") == true) {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}

val nlpProcessBatch: (MyApiOptions) -> Unit = { options ->
    NLPModelHelper.nlpProcessBatch(options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        // This test is the reverse of the others: only a code of exactly "error" yields -1. For
        // example, {"code":"ok"}, or a reply with no code field at all, gives 0.
        if (json.getString("code") != "error") {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}

/**
 * Uses the same boolean success rule as nlpProcess, so a missing field counts as failure.
 */
val nlpGetVectors: (MyApiOptions) -> Unit = { options ->
    console.log("nlpGetVectors Android", options.params)
    NLPModelHelper.nlpGetVectors(options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        if (json.getBoolean("success") == true) {
            options.success?.invoke(MyApiResult(0, resJSON))
        } else {
            options.success?.invoke(MyApiResult(-1, resJSON))
        }
    })
}

/**
 * Needs a current activity, which is passed to the helper. The result is always forwarded with 0.
 */
val nlpCheckBundleID: (MyApiOptions) -> Unit = { options ->
    console.log("nlpCheckBundleID Android")
    val activity = UTSAndroid.getUniActivity()!!
    NLPModelHelper.nlpCheckBundleID(activity, { resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

/**
 * Status replies are never inspected and always carry 0.
 */
val nlpGetStatus: (MyApiOptions) -> Unit = { options ->
    console.log("nlpGetStatus Android")
    NLPModelHelper.nlpGetStatus({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

// ===== BookScanner Handlers =====

val bookScannerInit: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerInit Android", options.params)
    BookScannerHelper.bookScannerInit(options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        // getBoolean yields a nullable value, so the comparison below must be with true.
        val success = json.getBoolean("success")
        // A true value gives 0. A false value or a missing success field gives -1.
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    })
}

/**
 * The frame payload goes to the helper as the raw params string, or "" when params is null. Only a
 * fixed message is logged, not the payload.
 */
val bookScannerProcessFrame: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerProcessFrame Android")
    BookScannerHelper.bookScannerProcessFrame(options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    })
}

/**
 * Needs a current activity, and the !! throws if none exists. The result follows the same boolean
 * success rule as the other scanner calls.
 */
val bookScannerGetImage: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerGetImage2 Android", options.params)
    val activity = UTSAndroid.getUniActivity()!!
    BookScannerHelper.bookScannerGetImage(activity, options.params ?: "", { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    })
}

/**
 * Reset, release, initialized-check and stats all forward the helper's JSON with a fixed 0.
 */
val bookScannerReset: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerReset Android")
    BookScannerHelper.bookScannerReset({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

val bookScannerRelease: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerRelease Android")
    BookScannerHelper.bookScannerRelease({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

val bookScannerIsInitialized: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerIsInitialized Android")
    BookScannerHelper.bookScannerIsInitialized({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

val bookScannerGetStats: (MyApiOptions) -> Unit = { options ->
    console.log("bookScannerGetStats Android")
    BookScannerHelper.bookScannerGetStats({ resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    })
}

// ========== ImageAlgorithms Handlers ==========

val imageAlgorithmsInit: (MyApiOptions) -> Unit = { options ->
    console.log("imageAlgorithmsInit Android")
    ImageAlgorithmsHelper.init { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        // Init is the only image-algorithms lifecycle call whose code depends on the helper's
        // success field.
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * Release is always reported as 0.
 */
val imageAlgorithmsRelease: (MyApiOptions) -> Unit = { options ->
    console.log("imageAlgorithmsRelease Android")
    ImageAlgorithmsHelper.release { resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    }
}

/**
 * Frame-processor reset is always reported as 0.
 */
val imageAlgorithmsResetFrameProcessor: (MyApiOptions) -> Unit = { options ->
    console.log("imageAlgorithmsResetFrameProcessor Android")
    ImageAlgorithmsHelper.resetFrameProcessor { resJSON: String ->
        options.success?.invoke(MyApiResult(0, resJSON))
    }
}

/**
 * No logging and no local parsing. A null params becomes "" before the helper sees it.
 */
val imageAlgorithmsCalcFrameDiff: (MyApiOptions) -> Unit = { options ->
    ImageAlgorithmsHelper.calcFrameDiff(options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * The blur score is returned inside the helper's JSON. This handler only maps success to 0 or -1.
 */
val imageAlgorithmsCalcBlurScore: (MyApiOptions) -> Unit = { options ->
    ImageAlgorithmsHelper.calcBlurScore(options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * Page detection takes the raw params and uses the same boolean success mapping.
 */
val imageAlgorithmsDetectPage: (MyApiOptions) -> Unit = { options ->
    ImageAlgorithmsHelper.detectPage(options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * The hash is computed from the raw params, and the result code follows the success field.
 */
val imageAlgorithmsComputePHash: (MyApiOptions) -> Unit = { options ->
    ImageAlgorithmsHelper.computePHash(options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * The compared hashes come from params as given. Nothing here checks that the previous
 * computePHash call succeeded.
 */
val imageAlgorithmsComparePHash: (MyApiOptions) -> Unit = { options ->
    ImageAlgorithmsHelper.comparePHash(options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * Needs a current activity, unlike the other image-algorithm calls apart from inpainting.
 */
val imageAlgorithmsPerspectiveCrop: (MyApiOptions) -> Unit = { options ->
    val activity = UTSAndroid.getUniActivity()!!
    ImageAlgorithmsHelper.perspectiveCrop(activity, options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}


// ========== ImageInpaint Handlers ==========

val imageInpaintTextRegions: (MyApiOptions) -> Unit = { options ->
    val activity = UTSAndroid.getUniActivity()!!
    ImageAlgorithmsHelper.inpaintTextRegions(activity, options.params ?: "") { resJSON: String ->
        val json = JSON.parse(resJSON) as UTSJSONObject
        // Inpainting is served by ImageAlgorithmsHelper too and also needs a current activity. A
        // false or missing success field gives -1.
        val success = json.getBoolean("success")
        options.success?.invoke(MyApiResult(if (success == true) 0 else -1, resJSON))
    }
}

/**
 * Copies params and relays each MyApiResult to options.success unchanged. If options.success is
 * null, the result is dropped quietly because of the ?. call. Every ...ByJs function below follows
 * this same pattern.
 */
fun moduleinitByJs(options: MyApiOptionsJSONObject) {
    moduleinit(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * Errors raised inside the handler, such as a failed cast of params, propagate out of this
 * function rather than becoming a -1 result.
 */
fun setHuaweiApiKeyByJs(options: MyApiOptionsJSONObject) {
    setHuaweiApiKey(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun ocrRecognizeByJs(options: MyApiOptionsJSONObject) {
    ocrRecognize(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun ocrRecognizeHuaweiByJs(options: MyApiOptionsJSONObject) {
    ocrRecognizeHuawei(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun identifyLanguageByJs(options: MyApiOptionsJSONObject) {
    identifyLanguage(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun splitSentencesByJs(options: MyApiOptionsJSONObject) {
    splitSentences(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * params are copied even though the wrapped handler never reads them.
 */
fun huaweiGetSupportedLanguagesByJs(options: MyApiOptionsJSONObject) {
    huaweiGetSupportedLanguages(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun huaweiDownloadTranslateModelByJs(options: MyApiOptionsJSONObject) {
    huaweiDownloadTranslateModel(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun huaweiTranslateByJs(options: MyApiOptionsJSONObject) {
    huaweiTranslate(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * The wrapped init reads params as raw text, so they are handed on without being re-encoded.
 */
fun paddleOCRInitByJs(options: MyApiOptionsJSONObject) {
    paddleOCRInit(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun paddleOCRRecognizeByJs(options: MyApiOptionsJSONObject) {
    paddleOCRRecognize(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun paddleOCRReleaseByJs(options: MyApiOptionsJSONObject) {
    paddleOCRRelease(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun paddleOCRDetectByJs(options: MyApiOptionsJSONObject) {
    paddleOCRDetect(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun paddleOCRRecognizeCropsByJs(options: MyApiOptionsJSONObject) {
    paddleOCRRecognizeCrops(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun paddleOCRRecognizeWithPolygonsByJs(options: MyApiOptionsJSONObject) {
    paddleOCRRecognizeWithPolygons(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}



/**
 * A null params becomes "" only later, inside nlpLoadModel, not here.
 */
fun nlpLoadModelByJs(options: MyApiOptionsJSONObject) {
    nlpLoadModel(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpUnloadModelByJs(options: MyApiOptionsJSONObject) {
    nlpUnloadModel(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpProcessByJs(options: MyApiOptionsJSONObject) {
    nlpProcess(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpProcessBatchByJs(options: MyApiOptionsJSONObject) {
    nlpProcessBatch(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpGetVectorsByJs(options: MyApiOptionsJSONObject) {
    nlpGetVectors(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpCheckBundleIDByJs(options: MyApiOptionsJSONObject) {
    nlpCheckBundleID(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun nlpGetStatusByJs(options: MyApiOptionsJSONObject) {
    nlpGetStatus(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * The scanner wrappers add no validation, so every check happens in the helper.
 */
fun bookScannerInitByJs(options: MyApiOptionsJSONObject) {
    bookScannerInit(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerProcessFrameByJs(options: MyApiOptionsJSONObject) {
    bookScannerProcessFrame(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerGetImageByJs(options: MyApiOptionsJSONObject) {
    bookScannerGetImage(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerResetByJs(options: MyApiOptionsJSONObject) {
    bookScannerReset(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerReleaseByJs(options: MyApiOptionsJSONObject) {
    bookScannerRelease(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerIsInitializedByJs(options: MyApiOptionsJSONObject) {
    bookScannerIsInitialized(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun bookScannerGetStatsByJs(options: MyApiOptionsJSONObject) {
    bookScannerGetStats(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * params are forwarded although the wrapped init handler does not use them.
 */
fun imageAlgorithmsInitByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsInit(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsReleaseByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsRelease(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsResetFrameProcessorByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsResetFrameProcessor(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsCalcFrameDiffByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsCalcFrameDiff(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsCalcBlurScoreByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsCalcBlurScore(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsDetectPageByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsDetectPage(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsComputePHashByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsComputePHash(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsComparePHashByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsComparePHash(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

fun imageAlgorithmsPerspectiveCropByJs(options: MyApiOptionsJSONObject) {
    imageAlgorithmsPerspectiveCrop(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}

/**
 * This last wrapper relays the inpainting result, with the same rule of dropping it when no
 * success callback is set.
 */
fun imageInpaintTextRegionsByJs(options: MyApiOptionsJSONObject) {
    imageInpaintTextRegions(MyApiOptions(options.params, { maybeResult: MyApiResult ->
        options.success?.invoke(maybeResult)
    }))
}
