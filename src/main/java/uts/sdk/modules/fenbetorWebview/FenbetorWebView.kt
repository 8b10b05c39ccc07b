/*
 * Wraps one native WebView, tagged with a generated instance id, and forwards each control call
 * and callback registration to FenbetorWebViewBridge under that id. The constructor creates the
 * native view inside the given container, so every later method acts on the view created there.
 * Callback setters wrap the caller's function, or a no-op when it is null, before handing it to
 * the bridge. The synchronous getters turn a null result or any thrown error into fixed JSON
 * strings, so callers always get a string. The book-asset methods are the exception and pass no
 * instance id.
 */
package uts.sdk.modules.fenbetorWebview

import android.content.Context
import android.widget.FrameLayout
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.substring
import io.dcloud.uts.toString

/**
 * UTS WebView 组件
 * 提供 WebView 的所有控制能力
 */
open class FenbetorWebView(container: FrameLayout, context: Context) {
    /**
     * Built in init as "webview_" + current milliseconds + "_" + digits from Math.random(). It is
     * the key for every bridge call on this object.
     */
    open lateinit var instanceId: String
    open lateinit var container: FrameLayout
    open lateinit var context: Context
    /**
     * Holds the last value given to setUpdateTitle; the bridge gets the same value.
     */
    private var _updateTitle: Boolean = true
    
    init {
        this.context = context
        this.container = container
        // The random part takes characters 2 to 10 of the decimal string, skipping "0.". For
        // example 0.123456789012 gives "123456789", so the id ends in up to nine random digits.
        this.instanceId = "webview_" + Date.now().toString(10) + "_" + Math.random().toString(10).substring(2, 11)
        // createWebView runs as an argument to the log call, so the native view is created here
        // during construction and the bridge's return value is only logged.
        console.log("[fenbetor-webview] WebView created:", FenbetorWebViewBridge.createWebView(context, container, this.instanceId))
    }


    /**
     * 设置消息监听器
     */
    open fun setMessageCallback(callback: ((message: UTSJSONObject) -> Unit)?) {
        if (callback != null) {
            // JSON.parse errors and a non-object result (the cast fails) are both caught and
            // logged. In that case the caller's callback is not invoked for that message.
            FenbetorWebViewBridge.setMessageCallback(this.instanceId, fun(messageStr: String) {
                try {
                    val messageData = JSON.parse(messageStr) as UTSJSONObject
                    callback(messageData)
                } catch (e: Throwable) {
                    console.error("[fenbetor-webview] Failed to parse message:", e)
                }
            })
        } else {
            // A null callback is replaced by a no-op, so the bridge is always given a non-null
            // handler for this id.
            FenbetorWebViewBridge.setMessageCallback(this.instanceId, fun(messageStr: String) {})
        }
    }

    /**
     * Register a callback to receive raw message string
     */
    open fun setRawMessageCallback(callback: ((message: String) -> Unit)?) {
        if (callback != null) {
            // Uses the same bridge setMessageCallback as setMessageCallback, but hands over the
            // raw string without any JSON parsing.
            FenbetorWebViewBridge.setMessageCallback(this.instanceId, fun(messageStr: String) {
                callback(messageStr)
            })
        } else {
            FenbetorWebViewBridge.setMessageCallback(this.instanceId, fun(messageStr: String) {})
        }
    }

    /**
     * Register a callback fired after navigation/page load
     */
    open fun setLoadCallback(callback: (() -> Unit)?) {
        if (callback != null) {
            FenbetorWebViewBridge.setLoadCallback(this.instanceId, fun() {
                callback()
            })
        } else {
            FenbetorWebViewBridge.setLoadCallback(this.instanceId, fun() {})
        }
    }
    
    /**
     * 设置错误回调
     */
    open fun setErrorCallback(callback: ((error: String) -> Unit)?) {
        if (callback != null) {
            FenbetorWebViewBridge.setErrorCallback(this.instanceId, fun(error: String) {
                callback(error)
            })
        } else {
            FenbetorWebViewBridge.setErrorCallback(this.instanceId, fun(error: String) {})
        }
    }
    
    /**
     * 设置进度回调
     */
    open fun setProgressCallback(callback: ((progress: Number) -> Unit)?) {
        if (callback != null) {
            FenbetorWebViewBridge.setProgressCallback(this.instanceId, fun(progress: Number) {
                callback(progress)
            })
        } else {
            FenbetorWebViewBridge.setProgressCallback(this.instanceId, fun(progress: Number) {})
        }
    }
    
    /**
     * 设置是否更新标题
     */
    open fun setUpdateTitle(update: Boolean) {
        this._updateTitle = update
        // The setting is stored locally and also sent to the bridge for this instance.
        FenbetorWebViewBridge.setUpdateTitle(this.instanceId, update)
    }

    /**
     * 加载 URL
     */
    open fun loadUrl(url: String) {
        FenbetorWebViewBridge.loadUrl(this.instanceId, url)
    }
    
    /**
     * 执行 JavaScript
     */
    open fun evalJS(script: String) {
        FenbetorWebViewBridge.evalJS(this.instanceId, script)
    }
    
    /**
     * 后退
     */
    open fun goBack() {
        console.log("[fenbetor-webview] goBack called, instanceId:", this.instanceId)
        FenbetorWebViewBridge.goBack(this.instanceId)
    }
    
    /**
     * 前进
     */
    open fun goForward(){
        console.log("[fenbetor-webview] goForward called, instanceId:", this.instanceId)
        FenbetorWebViewBridge.goForward(this.instanceId)
    }
    
    /**
     * 重载
     */
    open fun reload(){
        console.log("[fenbetor-webview] reload called, instanceId:", this.instanceId)
        FenbetorWebViewBridge.reload(this.instanceId)
    }
    
    /**
     * 停止加载
     */
    open fun stopLoading() {
        FenbetorWebViewBridge.stopLoading(this.instanceId)
    }
    
    /**
     * 获取当前页面信息
     */
    open fun getCurrentInfo(): String {
        console.log("[fenbetor-webview] getCurrentInfo called, instanceId:", this.instanceId)
        try {
            val infoStr = FenbetorWebViewBridge.getCurrentInfo(this.instanceId)
            console.log("[fenbetor-webview] getCurrentInfo result from Bridge (raw):", infoStr)
            
            // The result is chosen three ways. Null gives the empty url/title JSON. A non-string
            // value is converted with toString(). A string is returned unchanged.
            val result = if (infoStr == null) {
                "{\"url\":\"\",\"title\":\"\"}"
            } else if (UTSAndroid.`typeof`(infoStr) != "string") {
                val converted = infoStr.toString()
                console.log("[fenbetor-webview] Converted result to string:", converted)
                converted
            } else {
                infoStr
            }
            
            console.log("[fenbetor-webview] Returning string:", result, "type:", UTSAndroid.`typeof`(result))
            return result
        } catch (e: Throwable) {
            console.error("[fenbetor-webview] Error in getCurrentInfo:", e)
            // Any error from the bridge or the conversion gives the same empty url/title JSON, so
            // this method never throws to its caller.
            return "{\"url\":\"\",\"title\":\"\"}"
        }
    }
    
    /**
     * 获取导航状态
     */
    open fun getNavigationState(callback: (canGoBack: Boolean, canGoForward: Boolean) -> Unit) {
        FenbetorWebViewBridge.getNavigationState(this.instanceId, fun(jsonStr: String) {
            try {
                // A missing or non-Boolean canGoBack or canGoForward makes the cast throw. The
                // catch then reports false, false to the caller.
                val statusData = JSON.parse(jsonStr) as UTSJSONObject
                callback(
                    statusData.get("canGoBack") as Boolean,
                    statusData.get("canGoForward") as Boolean
                )
            } catch (e: Throwable) {
                console.error("[fenbetor-webview] Failed to parse navigation state:", e)
                callback(false, false)
            }
        })
    }
    
    /**
     * 同步获取导航状态
     */
    open fun getNavigationStateSync(): String {
        try {
            val statusDict = FenbetorWebViewBridge.getNavigationStateSync(this.instanceId)
            // A null result from the bridge means neither direction is available, and the JSON
            // fallback says so.
            if (statusDict == null) {
                return "{\"canGoBack\":false,\"canGoForward\":false}"
            }
            // Whatever object the bridge returns is turned into text with toString(); no JSON
            // check is done here.
            return statusDict.toString()
        } catch (e: Throwable) {
            console.error("[fenbetor-webview] Error in getNavigationStateSync:", e)
            return "{\"canGoBack\":false,\"canGoForward\":false}"
        }
    }
    
    /**
     * 调整尺寸
     */
    open fun resize(width: Number, height: Number) {
        // toInt() drops any fraction, so a width of 320.7 reaches the bridge as 320.
        FenbetorWebViewBridge.resize(this.instanceId, width.toInt(), height.toInt())
    }
    
    /**
     * 销毁
     */
    open fun destroy() {
        FenbetorWebViewBridge.destroy(this.instanceId)
    }
    
    /**
     * 捕获 WebView 快照
     */
    open fun captureSnapshot(callback: (String) -> Unit) {
        console.log("[fenbetor-webview] captureSnapshot called in webview.uts, instanceId:", this.instanceId)
        // The bridge supplies a file path for the snapshot, which is logged and then passed to the
        // caller unchanged.
        FenbetorWebViewBridge.captureSnapshot(this.instanceId, fun(filePath: String) {
            console.log("[fenbetor-webview] captureSnapshot callback received, path:", filePath)
            callback(filePath)
        })
    }

    open fun setUserAgent(userAgent: String, append: Boolean) {
        // The append flag is forwarded as given; the bridge decides whether it adds to the current
        // user agent or replaces it.
        FenbetorWebViewBridge.setUserAgent(this.instanceId, userAgent, append)
    }

    /**
     * Returns the bridge's value directly, which may be null.
     */
    open fun getUserAgent(): String? {
        return FenbetorWebViewBridge.getUserAgent(this.instanceId)
    }

    open fun clearCache(types: UTSArray<String>, callback: (success: Boolean) -> Unit) {
        // The UTSArray is copied into a Kotlin array for the bridge; the bridge's success flag is
        // passed straight to the callback.
        FenbetorWebViewBridge.clearCache(this.instanceId, types.toTypedArray()) {
            callback(it)
        }
    }

    open fun getCookies(url: String, callback: (cookies: String) -> Unit) {
        // The bridge's cookie string is passed to the caller without parsing.
        FenbetorWebViewBridge.getCookies(this.instanceId, url) {
            callback(it)
        }
    }

    open fun setCookie(cookieJson: String, callback: (success: Boolean) -> Unit) {
        // cookieJson is forwarded as text; this method does not parse it.
        FenbetorWebViewBridge.setCookie(this.instanceId, cookieJson) {
            callback(it)
        }
    }

        open fun registerBookAsset(key: String, filePath: String, size: Number, mime: String) {
                // Builds a flat JSON object from the four arguments, e.g. key "b1", size 1024
                // gives {"key":"b1","filePath":…,"size":1024,"mime":…}. A null stringify result
                // becomes "".
                val payload = JSON.stringify(_uO(
                        "key" to key,
                        "filePath" to filePath,
                        "size" to size,
                        "mime" to mime
                )) ?: ""
                console.log("[fenbetor-webview] registerBookAsset payload:", payload)
                // No instanceId is sent, so the registration is keyed only by the asset key, not
                // by this WebView.
                FenbetorWebViewBridge.registerBookAsset(payload)
        }

        open fun unregisterBookAsset(key: String) {
                // Removal is by key alone, matching registerBookAsset.
                FenbetorWebViewBridge.unregisterBookAsset(key)
        }
}
