/*
 * Forwards each request to the shared MlKitManager instance and hands the caller one String
 * through a single callback. A success string passes through unchanged, while a failure is wrapped
 * as a JSON-shaped string whose code field is "error". Callers therefore tell the outcomes apart
 * by parsing that string.
 */
package io.fenbetor.mlkithelper

import io.fenbetor.mlkitmodule.MlKitCallback
import io.fenbetor.mlkitmodule.MlKitManager

object MlKitHelper {
    private const val TAG = "MlKitHelper"

    /**
     * The success string is passed on exactly as the manager produced it, so its format depends on
     * MlKitManager alone.
     */
    fun recognizeText(imagePath: String, onResult: (String) -> Unit) {
        MlKitManager.getInstance().recognizeText(imagePath, object : MlKitCallback {
            override fun onSuccess(result: String) {
                onResult(result)
            }

            override fun onFailure(error: String) {
                onResult("{\"code\":\"error\",\"message\":\"$error\"}")
            }
        })
    }

    fun recognizeTextHuawei(imagePath: String, onResult: (String) -> Unit) {
        MlKitManager.getInstance().recognizeTextHuawei(imagePath, object : MlKitCallback {
            override fun onSuccess(result: String) {
                onResult(result)
            }

            override fun onFailure(error: String) {
                onResult("{\"code\":\"error\",\"message\":\"$error\"}")
            }
        })
    }

    fun getHuaweiSupportedLanguages(onResult: (String) -> Unit) {
        MlKitManager.getInstance().getHuaweiSupportedLanguages(object : MlKitCallback {
            override fun onSuccess(result: String) {
                onResult(result)
            }

            override fun onFailure(error: String) {
                onResult("{\"code\":\"error\",\"message\":\"$error\"}")
            }
        })
    }

    fun downloadHuaweiTranslateModel(sourceLang: String, targetLang: String, onResult: (String) -> Unit) {
        // Source model first, then the target model once that succeeds
        MlKitManager.getInstance().downloadHuaweiTranslateModel(sourceLang, true, object : MlKitCallback {
            // This runs only after the source model has succeeded, and the source's result text is
            // discarded. onResult fires once per call, either from the nested callbacks or from
            // the outer failure below.
            override fun onSuccess(result: String) {
                MlKitManager.getInstance().downloadHuaweiTranslateModel(targetLang, true, object : MlKitCallback {
                    override fun onSuccess(result2: String) {
                        onResult("{\"code\":\"success\",\"message\":\"模型下载完成 (${sourceLang}, ${targetLang})\"}")
                    }

                    override fun onFailure(error: String) {
                        onResult("{\"code\":\"error\",\"message\":\"目标语言模型下载失败: $error\"}")
                    }
                })
            }

            // A source failure ends the chain here, so no download of the target model is
            // attempted.
            override fun onFailure(error: String) {
                onResult("{\"code\":\"error\",\"message\":\"源语言模型下载失败: $error\"}")
            }
        })
    }

    fun translateHuawei(sourceLang: String, targetLang: String, text: String, onResult: (String) -> Unit) {
        // The manager expects the text before the two language codes, which is the reverse of this
        // method's parameter order, so the arguments are reordered here.
        MlKitManager.getInstance().translateHuawei(text, sourceLang, targetLang, true, true, object : MlKitCallback {
            override fun onSuccess(result: String) {
                onResult(result)
            }

            override fun onFailure(error: String) {
                onResult("{\"code\":\"error\",\"message\":\"$error\"}")
            }
        })
    }
}
