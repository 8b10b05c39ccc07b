/*
 * Hosts native Android WebViews, each stored under an instance id chosen by the caller, and drives
 * them on behalf of a script-side host. Each instance builds a WebView inside the FrameLayout it
 * was given and turns page start, finish, error, progress and console events into optional Kotlin
 * callbacks. It forwards navigation, scripting, cookie, user-agent and snapshot requests, and most
 * of them are posted to the main looper. Pages send messages back through a JavaScript object
 * named "uni". A shared registry of local files, filled by registerBookAsset, is served to every
 * instance from shouldInterceptRequest, with single byte ranges and CORS headers. createWebView
 * must run for an id before any other call for it; calls for unknown ids return a neutral default
 * or do nothing.
 */
package uts.sdk.modules.fenbetorWebview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.WebViewAssetLoader

import io.dcloud.uts.toString
import io.dcloud.uts.console

import java.io.FileOutputStream
import java.net.URLDecoder

import kotlin.jvm.JvmStatic

/**
 * Android 原生 WebView 桥接类
 * 管理多个 WebView 实例，处理 JS 注入和消息通信
 */
object FenbetorWebViewBridge {
    /**
     * Passed as the first argument to every console call, so all log lines from this bridge share
     * one prefix.
     */
    private const val TAG = "FenbetorWebViewBridge"
    
    // WebView 实例管理
    private val webViewInstances = mutableMapOf<String, WebViewInstance>()
    
    /**
     * WebView 实例类
     */
    private class WebViewInstance(
        private val context: Context,
        private val container: FrameLayout
    ) {
        private var assetLoader: WebViewAssetLoader? = null
        // Null before init and again after destroy. Every operation checks it before posting its
        // work to the main looper, and the posted block uses it again when it runs.
        private var webView: WebView? = null
        // Runs on the main thread through the hand-off in the "uni" postMessage bridge. It is read
        // when the posted block runs, not when the message arrives.
        var onMessage: ((String) -> Unit)? = null
        // Called from onPageFinished for every finished page that reports a non-null url.
        var onLoad: (() -> Unit)? = null
        // Receives only main-frame load errors, as a description string. Sub-resource errors and
        // HTTP status errors never reach it.
        var onError: ((String) -> Unit)? = null
        // Receives the raw 0–100 value from onProgressChanged; setProgressCallback wraps it to
        // hand callers a Double.
        var onProgress: ((Int) -> Unit)? = null
        // Only controls whether received titles are logged. currentTitle is updated either way.
        var updateTitle: Boolean = true
        
        // Set in onPageStarted and never cleared. getCookies and setCookie use it as the target
        // when they get no url or domain, so before the first page starts that target is an empty
        // string.
        private var currentUrl: String = ""
        // Last title reported by onReceivedTitle. It can still hold the previous page's title
        // until the new page reports its own.
        private var currentTitle: String = ""
        
        // Builds the WebView, its settings, the two clients and the "uni" interface, adds it to
        // the container, and installs layout listeners. The view work runs directly on the calling
        // thread, so createWebView must be called on the thread that owns the container. A second
        // call returns early and leaves the existing setup unchanged.
        fun init() {
            if (webView != null) {
                console.log(TAG, "WebView already initialized")
                return
            }
            
            // Uses the context given to createWebView; the alert and confirm dialogs below are
            // built from the same context.
            webView = WebView(context)
            // 禁用过度滚动
            webView?.overScrollMode = View.OVER_SCROLL_NEVER
            val settings = webView!!.settings
            
            // 初始化 WebViewAssetLoader，将 appassets.androidplatform.net/assets/ 映射到应用 assets
            assetLoader = WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .addPathHandler("/assets/", 
                    WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
                .build()
            
            // JavaScript 设置
            settings.javaScriptEnabled = true
            // Enables localStorage and sessionStorage, which clearCache later empties by running
            // script in the page.
            settings.domStorageEnabled = true  // 启用 DOM 存储
            settings.databaseEnabled = true  // 启用数据库存储
            
            // 缓存设置
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            
            // 文件访问设置
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
                
            
            // 缩放设置
            settings.setSupportZoom(true)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            
            // 多窗口支持
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = true
            
            // 图片和网络设置
            settings.loadsImagesAutomatically = true
            settings.blockNetworkImage = false
            settings.blockNetworkLoads = false
            
            // 混合内容模式（允许 HTTP/HTTPS 混合）
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            
            
            // WebViewClient
            webView!!.webViewClient = object : WebViewClient() {
                // 拦截所有 URL 请求，特别是自定义协议（如 mathask://）
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A null request or url returns false, which lets the WebView load the
                    // navigation itself.
                    val url = request?.url?.toString() ?: return false
                    console.log(TAG, "shouldOverrideUrlLoading: $url")
                    
                    // 处理自定义协议（如 mathask://）
                    if (url.startsWith("mathask://") || url.startsWith("uniwebview://")) {
                        // Navigations to these two schemes are swallowed. Nothing beyond this log
                        // line acts on them here.
                        console.log(TAG, "Custom protocol: $url")
                        // 返回 true 表示拦截，不让 WebView 尝试加载
                        return true
                    }
                    
                    // 允许 HTTP/HTTPS 和 file:// 协议正常加载
                    if (url.startsWith("http://") || 
                        url.startsWith("https://") || 
                        url.startsWith("file://") ||
                        url.startsWith("blob:") ||
                        url.startsWith("data:") ||
                        url.startsWith("about:")) {
                        // The listed schemes stay inside the WebView as ordinary navigation.
                        return false  // 让 WebView 正常处理
                    }
                    
                    // 其他协议：尝试从 url= 参数取出 http(s) 地址并加载，否则拦截
                    val extracted = extractUrlFromCustomScheme(url)
                    if (extracted != null && (extracted.startsWith("http://") || extracted.startsWith("https://"))) {
                        console.log(TAG, "Extracted URL from custom scheme: $extracted")
                        view?.loadUrl(extracted)
                        return true
                    }
                    console.log(TAG, "Unknown custom scheme, blocking: $url")
                    return true
                }
                
                // Overload used by older platform levels. It repeats the request-based logic
                // branch for branch, so the two must be changed together.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (url == null) return false
                    console.log(TAG, "shouldOverrideUrlLoading (deprecated): $url")
                    
                    if (url.startsWith("mathask://") || url.startsWith("uniwebview://")) {
                        console.log(TAG, "Custom protocol: $url")
                        return true
                    }
                    
                    if (url.startsWith("http://") || 
                        url.startsWith("https://") || 
                        url.startsWith("file://") ||
                        url.startsWith("blob:") ||
                        url.startsWith("data:") ||
                        url.startsWith("about:")) {
                        return false
                    }
                    
                    val extracted = extractUrlFromCustomScheme(url)
                    if (extracted != null && (extracted.startsWith("http://") || extracted.startsWith("https://"))) {
                        console.log(TAG, "Extracted URL from custom scheme: $extracted")
                        view?.loadUrl(extracted)
                        return true
                    }
                    console.log(TAG, "Unknown custom scheme, blocking: $url")
                    return true
                }
                
                // 从自定义协议 URL 的 url= 参数中取出并解码真实地址
                private fun extractUrlFromCustomScheme(customUrl: String): String? {
                    // Takes the text from the first "url=" up to the next '&', or to the end of
                    // the string, and URL-decodes it as UTF-8, so '+' becomes a space. A missing
                    // parameter returns null, and a malformed percent escape is logged and also
                    // returns null.
                    return try {
                        val paramIdx = customUrl.indexOf("url=")
                        if (paramIdx == -1) return null
                        val valueStart = paramIdx + "url=".length
                        val valueEnd = customUrl.indexOf('&', valueStart)
                        val encoded = customUrl.substring(valueStart, if (valueEnd == -1) customUrl.length else valueEnd)
                        URLDecoder.decode(encoded, "UTF-8")
                    } catch (e: Exception) {
                        console.error(TAG, "Failed to extract URL from custom scheme", e)
                        null
                    }
                }
                
                // 先交给 WebViewAssetLoader 处理本地资源，再处理 bookassets 请求
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    // WebView calls this off the main thread, which is why the book-asset registry
                    // is a concurrent map. Asset-loader hits win. Requests the asset loader leaves
                    // alone go to interceptBookAsset when they use the bookassets scheme or a
                    // /__bookasset__/ path on any host. Everything else returns null and loads
                    // from the network.
                    val url = request?.url ?: return null
                    
                    // 首先尝试使用 WebViewAssetLoader 处理本地资源请求
                    val resp = assetLoader?.shouldInterceptRequest(url)
                    if (resp != null) return resp
                    
                    // 处理自定义 bookassets:// 协议或 /__bookasset__/ 路径
                    val scheme = url.scheme
                    val path = url.path ?: ""
                    val isBookAsset = scheme == "bookassets" || path.startsWith("/__bookasset__/")
                    if (isBookAsset) {
                        // The Range header, when present, is passed through untouched. The method
                        // defaults to GET, so only OPTIONS is treated differently downstream.
                        val rangeHeader = request.requestHeaders?.get("Range")
                        return interceptBookAsset(url, rangeHeader, request.method ?: "GET")
                    }
                    
                    return null
                }
                
                // currentUrl is updated only here, so during redirects it follows each page start
                // rather than the final committed page.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    url?.let {
                        console.log(TAG, "Page started: $it")
                        currentUrl = it
                    }
                }
                
                // onLoad takes no arguments; callers who need the address read it through
                // getCurrentInfo.
                override fun onPageFinished(view: WebView?, url: String?) {
                    url?.let {
                        console.log(TAG, "Page finished: $it")
                        onLoad?.invoke()
                    }
                }
                
                // This is the WebResourceRequest overload, so it only fires on platform levels
                // that deliver that form. The isForMainFrame check decides whether onError fires.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: android.webkit.WebResourceError?
                ) {
                    // 只处理主框架的加载错误
                    // 避免将 iframe 或子资源的错误误报为主框架错误
                    val isMainFrame = request?.isForMainFrame ?: false
                    
                    // Failing iframes, images and scripts are only logged, so a page with broken
                    // sub-resources still reports as loaded.
                    if (!isMainFrame) {
                        // 子资源错误（如 iframe、图片等），记录但不触发主框架错误回调
                        if (error == null) return
                        val errorUrl = request?.url?.toString() ?: "unknown"
                        console.log(TAG, "Sub-resource error (ignored): ${error.description} url: $errorUrl")
                        return
                    }
                    // A main-frame error without an error object is dropped without a log or
                    // callback.
                    if (error == null) return
                    
                    // 主框架错误，处理主框架加载失败
                    val errorMsg = error.description?.toString(10) ?: "Unknown error"
                    val errorCode = error.errorCode
                    val errorUrl = request?.url?.toString() ?: "unknown"
                    console.error(TAG, "Main frame error: $errorMsg (code: $errorCode, url: $errorUrl)")
                    onError?.invoke(errorMsg)
                }
                
                // HTTP 4xx/5xx responses are only logged; they do not reach onError. The status
                // reads 0 when no response object is supplied.
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    val errorUrl = request?.url?.toString() ?: return
                    val statusCode = errorResponse?.statusCode ?: 0
                    console.error(TAG, "HTTP Error: $statusCode for $errorUrl")
                }
            }
            
            
            // WebChromeClient
            webView!!.webChromeClient = object : WebChromeClient() {
                // The super call runs first, then the raw integer progress goes to onProgress.
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    onProgress?.invoke(newProgress)
                }
                
                // Null titles are ignored. A non-null title always replaces currentTitle, and
                // updateTitle only gates the log line.
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    title?.let {
                        currentTitle = it
                        if (updateTitle) {
                            console.log(TAG, "Title: $it")
                        }
                    }
                }
                
                // Returning true marks the message as handled. ERROR-level entries go to
                // console.error and every other level to console.log.
                override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        val level = it.messageLevel()
                        val message = it.message() ?: ""
                        if (level == android.webkit.ConsoleMessage.MessageLevel.ERROR) {
                            console.error(TAG, "Console: $message")
                        } else {
                            console.log(TAG, "Console: $message")
                        }
                    }
                    return true
                }
                
                // The dialog is shown and result.confirm() runs straight after show, not on
                // dismissal, so page script resumes while the dialog is still on screen. A null
                // message shows nothing but still confirms.
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // 处理 alert，显示系统对话框
                    message?.let {
                        android.app.AlertDialog.Builder(context)
                            .setMessage(it)
                            .setPositiveButton("确定", null)
                            .create()
                            .show()
                    }
                    result?.confirm()
                    return true
                }
                
                // Unlike alert, the result stays pending until the user picks a button. Cancelling
                // the dialog another way (back key or outside touch) counts as cancel, so page
                // script stays blocked until one of these happens.
                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    // 处理 confirm，显示系统对话框
                    message?.let {
                        android.app.AlertDialog.Builder(context)
                            .setMessage(it)
                            .setPositiveButton("确定") { _, _ -> result?.confirm() }
                            .setNegativeButton("取消") { _, _ -> result?.cancel() }
                            .setOnCancelListener { result?.cancel() }
                            .create()
                            .show()
                    }
                    // With no message there is no dialog to resolve the result, so it is cancelled
                    // here and the page's confirm() returns false.
                    if (message == null) result?.cancel()
                    return true
                }
            }
            
            // JavaScript Interface（用于 postMessage）
            val jsInterface = object {
                // Exposed to pages as window.uni.postMessage(string); only @JavascriptInterface
                // methods are callable from script. It runs on a WebView binder thread, so it only
                // logs and hands the message to the main looper. Exceptions thrown by onMessage
                // are caught there and do not reach the WebView.
                @JavascriptInterface
                fun postMessage(message: String) {
                    // 限制日志长度避免刷屏，但记录是否收到消息
                    val preview = if (message.length > 200) message.substring(0, 200) + "…" else message
                    // The preview limits log size. A 250-character message logs its first 200
                    // characters plus an ellipsis, along with len=250.
                    console.log(TAG, "uni.postMessage received (binder thread), len=${message.length}, preview=$preview")
                    // A callback registered after the message arrived but before this block runs
                    // still receives it. Without a callback the message is dropped with a warning.
                    Handler(Looper.getMainLooper()).post {
                        val cb = onMessage
                        console.log(TAG, "uni.postMessage on main thread, hasCallback=${cb != null}")
                        if (cb != null) {
                            try {
                                cb.invoke(message)
                                console.log(TAG, "onMessage callback invoked OK")
                            } catch (e: Exception) {
                                console.error(TAG, "onMessage callback threw", e)
                            }
                        } else {
                            console.warn(TAG, "onMessage callback is null, message dropped")
                        }
                    }
                }
            }
            // The name "uni" must match the removeJavascriptInterface call in destroy. Injected
            // objects become visible to pages from the next page load onward.
            webView!!.addJavascriptInterface(jsInterface, "uni")

            // 添加到容器
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // MATCH_PARENT in both directions makes the WebView fill the container, which is what
            // the layout listener relies on. A later resize with fixed values replaces these
            // params.
            webView!!.layoutParams = layoutParams
            
            // 设置白色背景
            webView!!.setBackgroundColor(Color.WHITE)
            
            // 确保 WebView 可见
            webView!!.visibility = View.VISIBLE
            // The container is forced visible as well, in case the host created it hidden.
            container.visibility = View.VISIBLE
            
            // The WebView is attached only after every client and interface is set, so the first
            // load already sees them.
            container.addView(webView)
            
            // 监听容器尺寸变化，确保 WebView 填满容器
            // 监听父视图，无父视图时监听容器本身
            val parentView = container.parent as? android.view.View
            // The parent is read once here, so if the container is later moved to a different
            // parent, the listener stays on the old one.
            val listenerTarget = parentView ?: container
            
            // Acts only when the container's height differs from the last height seen, which keeps
            // repeated layout passes from re-running the fix. A positive height just requests
            // layout so MATCH_PARENT takes effect. A zero height with a measured parent copies the
            // parent's height into the container's params; for example, container 0 and parent
            // 1200 sets the container height to 1200. If both are 0, it only records the height.
            val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                var lastHeight = 0
                override fun onGlobalLayout() {
                    val containerHeight = container.height
                    val containerWidth = container.width
                    
                    // 如果容器高度有变化，记录并确保 WebView 填满
                    if (containerHeight != lastHeight) {
                        lastHeight = containerHeight
                        console.log(TAG, "Layout changed, container size: ${containerWidth}x${containerHeight}, parent size: ${listenerTarget.width}x${listenerTarget.height}")
                        
                        if (containerHeight > 0) {
                            // 简单触发布局刷新，让 MATCH_PARENT 自动生效
                            container.requestLayout()
                            container.invalidate()
                            webView?.requestLayout()
                            webView?.invalidate()
                            console.log(TAG, "WebView layout refreshed, webView size: ${webView?.width}x${webView?.height}")
                        } else if (listenerTarget.height > 0) {
                            // 如果容器高度为 0，按父视图高度强制设置（备用方案）
                            val params = container.layoutParams
                            if (params != null) {
                                params.height = listenerTarget.height
                                container.layoutParams = params
                                container.requestLayout()
                                webView?.requestLayout()
                                console.log(TAG, "Forced container height to ${listenerTarget.height}")
                            }
                        }
                    }
                }
            }
            
            val viewTreeObserver = listenerTarget.viewTreeObserver
            // A dead observer cannot take listeners, so in that case only the posted initial check
            // below runs.
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                console.log(TAG, "ViewTreeObserver added to ${if (parentView != null) "parent" else "container"}")
            }
            
            // 触发初始布局检查 - 延迟执行确保布局已完成
            container.post {
                // Runs once after the current layout pass, using the same two branches as the
                // listener. This covers a container whose size is already final, where the
                // listener might never see a height change.
                val initialContainerWidth = container.width
                val initialContainerHeight = container.height
                val initialParentWidth = listenerTarget.width
                val initialParentHeight = listenerTarget.height
                console.log(TAG, "Initial layout check, container: ${initialContainerWidth}x${initialContainerHeight}, parent: ${initialParentWidth}x${initialParentHeight}")
                
                if (initialContainerHeight > 0) {
                    // 触发布局刷新
                    container.requestLayout()
                    container.invalidate()
                    webView?.requestLayout()
                    webView?.invalidate()
                } else if (initialParentHeight > 0) {
                    // 如果容器高度为 0，作为备用方案强制设置
                    val params = container.layoutParams
                    if (params != null) {
                        params.height = initialParentHeight
                        container.layoutParams = params
                        container.requestLayout()
                        webView?.requestLayout()
                        console.log(TAG, "Forced container height to $initialParentHeight")
                    }
                }
            }
            
            console.log(TAG, "WebView initialized")
        }
        
        /**
         * 加载 URL
         */
        fun loadUrl(url: String) {
            // The null check happens on the calling thread and the load is posted, so loads run in
            // the same order as the other posted calls for this instance.
            console.log(TAG, "WebViewInstance.loadUrl() called, url: $url, webView: $webView")
            
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    console.log(TAG, "Loading URL: $url")
                    webView!!.loadUrl(url)
                    console.log(TAG, "loadUrl() executed")
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 执行 JavaScript
         */
        fun evalJS(script: String) {
            // The result callback is null, so a script's return value is discarded. Data meant for
            // native code must come back through uni.postMessage.
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    console.log(TAG, "Evaluating JavaScript on main thread")
                    webView!!.evaluateJavascript(script, null)
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 后退
         */
        fun goBack() {
            // canGoBack is checked inside the posted block, on the main thread, right before
            // goBack, so the history state cannot change between the check and the call. At the
            // start of history it only logs.
            console.log(TAG, "WebViewInstance.goBack() called, webView: $webView")
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    val canGoBack = webView!!.canGoBack()
                    console.log(TAG, "goBack called, canGoBack: $canGoBack")
                    if (canGoBack) {
                        webView!!.goBack()
                        console.log(TAG, "goBack() executed")
                    } else {
                        console.log(TAG, "Cannot go back, no history")
                    }
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 前进
         */
        fun goForward() {
            // Mirrors goBack: the forward history is checked and used within one main-thread
            // block, and the call is a logged no-op at the end of history.
            console.log(TAG, "WebViewInstance.goForward() called, webView: $webView")
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    val canGoForward = webView!!.canGoForward()
                    console.log(TAG, "goForward called, canGoForward: $canGoForward")
                    if (canGoForward) {
                        webView!!.goForward()
                        console.log(TAG, "goForward() executed")
                    } else {
                        console.log(TAG, "Cannot go forward, no history")
                    }
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 刷新
         */
        fun reload() {
            // Posted like the other navigation calls. Like them, it does nothing when called
            // before init or after destroy.
            console.log(TAG, "WebViewInstance.reload() called, webView: $webView")
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    console.log(TAG, "Reloading page")
                    webView!!.reload()
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 停止加载
         */
        fun stopLoading() {
            // Posted as well, so it stops whatever load is in progress when the block runs, not
            // when the call was made.
            console.log(TAG, "WebViewInstance.stopLoading() called, webView: $webView")
            if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    console.log(TAG, "Stopping loading")
                    webView!!.stopLoading()
                }
            } else {
                console.warn(TAG, "WebView not initialized")
            }
        }
        
        /**
         * 获取当前地址和标题
         */
        fun getCurrentInfo(): Map<String, String> {
            // Returns the values cached by the client callbacks without touching the WebView, so
            // any thread may call it. After destroy it still returns the last url and title.
            return mapOf(
                "url" to currentUrl,
                "title" to currentTitle
            )
        }
        
        /**
         * 获取导航状态（是否可以前进/后退）
         */
        fun getNavigationState(callback: (Boolean, Boolean) -> Unit) {
            // On the main thread the callback runs before this method returns, which
            // getNavigationStateSync depends on. From other threads it runs later on the main
            // thread. Without a WebView it reports false, false at once.
            if (webView != null && Looper.myLooper() == Looper.getMainLooper()) {
                // 主线程直接读取，同步调用方才能拿到结果
                callback(webView!!.canGoBack(), webView!!.canGoForward())
            } else if (webView != null) {
                Handler(Looper.getMainLooper()).post {
                    val canGoBack = webView!!.canGoBack()
                    val canGoForward = webView!!.canGoForward()
                    callback(canGoBack, canGoForward)
                }
            } else {
                callback(false, false)
            }
        }
        
        /**
         * 调整 WebView 尺寸
         */
        fun resize(width: Int, height: Int) {
            // A width or height of 0 or less leaves that dimension unchanged; for example,
            // resize(0, 800) keeps the current width and sets the height to 800. The container is
            // updated only if its params are FrameLayout.LayoutParams, meaning its parent is a
            // FrameLayout. The WebView gets the same fixed sizes, replacing its MATCH_PARENT.
            console.log(TAG, "WebViewInstance.resize() called, width: $width, height: $height")
            Handler(Looper.getMainLooper()).post {
                // 获取容器的布局参数
                val containerLayoutParams = container.layoutParams
                if (containerLayoutParams is FrameLayout.LayoutParams) {
                    // 更新容器的布局参数，只更新大于 0 的尺寸
                    if (width > 0) {
                        containerLayoutParams.width = width
                    }
                    if (height > 0) {
                        containerLayoutParams.height = height
                    }
                    container.layoutParams = containerLayoutParams
                    console.log(TAG, "Container layout params updated: ${containerLayoutParams.width}x${containerLayoutParams.height}")
                }
                
                // 同时更新 WebView 的布局参数
                webView?.let { wv ->
                    val layoutParams = wv.layoutParams
                    if (layoutParams is FrameLayout.LayoutParams) {
                        // 只更新大于 0 的尺寸
                        if (width > 0) {
                            layoutParams.width = width
                        }
                        if (height > 0) {
                            layoutParams.height = height
                        }
                        wv.layoutParams = layoutParams
                        console.log(TAG, "WebView layout params updated: ${layoutParams.width}x${layoutParams.height}")
                    }
                    
                    // 触发布局刷新
                    container.requestLayout()
                    wv.requestLayout()
                    console.log(TAG, "Layout requested for container and WebView")
                }
            }
        }
        
        /**
         * 销毁 WebView
         */
        fun destroy() {
            // Removes the interface and destroys the WebView before detaching it. Setting the
            // field to null makes later calls log "not initialized", and a second destroy does
            // nothing.
            webView?.let {
                it.removeJavascriptInterface("uni")
                it.destroy()
                container.removeView(it)
                webView = null
                console.log(TAG, "WebView destroyed")
            }
        }
        
        /**
         * 获取 WebView 当前内容的截图（返回文件路径）
         */
        fun captureSnapshot(callback: (String) -> Unit) {
            // With no WebView the callback gets "" at once; otherwise it runs on the main thread
            // after the posted work. An empty path always means failure.
            if (webView == null) {
                console.warn(TAG, "WebView not initialized for snapshot")
                callback("")
                return
            }
            
            Handler(Looper.getMainLooper()).post {
                try {
                    // 创建 Bitmap
                    val bitmap = Bitmap.createBitmap(
                        webView!!.width,
                        webView!!.height,
                        Bitmap.Config.ARGB_8888
                    )
                    // The bitmap matches the view's current pixel size. A view not yet laid out
                    // has width or height 0, so createBitmap throws, and the catch turns that into
                    // callback("").
                    val canvas = Canvas(bitmap)
                    webView!!.draw(canvas)
                    
                    // 保存到临时文件
                    val cacheDir = context.cacheDir
                    // A random UUID in the name keeps each call from overwriting an earlier
                    // snapshot. Files pile up in cacheDir because nothing here deletes them.
                    val file = java.io.File(cacheDir, "webview_snapshot_${java.util.UUID.randomUUID()}.png")
                    
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    
                    console.log(TAG, "Snapshot saved: ${file.absolutePath}")
                    callback(file.absolutePath)
                } catch (e: Exception) {
                    console.error(TAG, "Failed to capture snapshot", e)
                    callback("")
                }
            }
        }
        
        /**
         * 设置 User-Agent
         */
        fun setUserAgent(userAgent: String, append: Boolean) {
            // Append mode joins with one space: default "Mozilla/5.0 …" plus "MyApp/1" becomes
            // "Mozilla/5.0 … MyApp/1". Each further append adds another suffix. The change is
            // posted, so getUserAgent called immediately afterwards can still return the old
            // string.
            Handler(Looper.getMainLooper()).post {
                webView?.let {
                    val settings = it.settings
                    
                    if (append) {
                        // 追加模式：获取当前 UA 并追加
                        val currentUA = settings.userAgentString
                        val newUA = "$currentUA $userAgent"
                        settings.userAgentString = newUA
                        console.log(TAG, "User-Agent set (appended): ${settings.userAgentString}")
                    } else {
                        // 替换模式：直接设置新 UA
                        settings.userAgentString = userAgent
                        console.log(TAG, "User-Agent set (replaced): $userAgent")
                    }
                }
            }
        }

        /**
         * 获取 User-Agent
         */
        fun getUserAgent(): String {
            // Reads the settings on the calling thread and returns "" when there is no WebView.
            return webView?.settings?.userAgentString ?: ""
        }
        
        /**
         * 清除数据
         * @param types 要清除的数据类型：["cookies", "localStorage", "sessionStorage", "cache", "all"]
         * @param callback 回调，参数表示是否成功
         */
        fun clearCache(types: Array<String>, callback: (Boolean) -> Unit) {
            // Types are matched case-insensitively, unknown names are ignored, and the callback
            // still reports true even when nothing matched. Cookies go through the process-wide
            // CookieManager, so clearing them affects every instance. The storage clear runs as
            // script in the current page, so it only empties that page's origin. Both the script
            // and removeAllCookies(null) finish asynchronously, so callback(true) can fire before
            // the data is gone.
            Handler(Looper.getMainLooper()).post {
                try {
                    for (type in types) {
                        // "localstorage" and "sessionstorage" run the same script, so asking for
                        // either one clears both.
                        when (type.lowercase()) {
                            "cache" -> {
                                // 清除 HTTP 缓存
                                webView?.clearCache(true)
                            }
                            "cookies" -> {
                                // 清除 Cookie
                                val cookieManager = CookieManager.getInstance()
                                cookieManager.removeAllCookies(null)
                            }
                            "localstorage", "sessionstorage" -> {
                                // 清除 localStorage 和 sessionStorage 需要通过 JavaScript
                                webView?.evaluateJavascript("localStorage.clear(); sessionStorage.clear();", null)
                            }
                            "all" -> {
                                // 清除所有数据
                                webView?.clearCache(true)
                                // "all" also clears back/forward history and form data, which no
                                // single type covers.
                                webView?.clearHistory()
                                webView?.clearFormData()
                                val cookieManager = CookieManager.getInstance()
                                cookieManager.removeAllCookies(null)
                                webView?.evaluateJavascript("localStorage.clear(); sessionStorage.clear();", null)
                            }
                        }
                    }
                    console.log(TAG, "Cache cleared: ${types.joinToString()}")
                    callback(true)
                } catch (e: Exception) {
                    console.error(TAG, "Failed to clear cache", e)
                    callback(false)
                }
            }
        }
        
        /**
         * 获取 Cookie（返回 JSON 字符串）
         */
        fun getCookies(url: String, callback: (String) -> Unit) {
            // Runs on the calling thread. An empty url means currentUrl. The cookie header holds
            // only name=value pairs, with no attributes.
            try {
                val cookieManager = CookieManager.getInstance()
                val cookieString = cookieManager.getCookie(if (url.isNotEmpty()) url else currentUrl) ?: ""
                
                // 解析 Cookie 字符串并转换为 JSON 数组
                val cookies = mutableListOf<Map<String, String>>()
                if (cookieString.isNotEmpty()) {
                    val cookiePairs = cookieString.split(";")
                    for (pair in cookiePairs) {
                        // limit = 2 keeps any '=' inside the value: "a=1; b=x=y" gives
                        // [{"name":"a","value":"1"},{"name":"b","value":"x=y"}]. Pieces without
                        // '=' are dropped.
                        val parts = pair.trim().split("=", limit = 2)
                        if (parts.size == 2) {
                            cookies.add(mapOf(
                                "name" to parts[0].trim(),
                                "value" to parts[1].trim()
                            ))
                        }
                    }
                }
                
                // 转换为 JSON 字符串
                val jsonArray = org.json.JSONArray()
                for (cookie in cookies) {
                    val jsonObj = org.json.JSONObject()
                    for ((key, value) in cookie) {
                        jsonObj.put(key, value)
                    }
                    jsonArray.put(jsonObj)
                }
                
                callback(jsonArray.toString())
            } catch (e: Exception) {
                console.error(TAG, "Failed to get cookies", e)
                // Any failure, including one inside CookieManager, reports an empty JSON array
                // rather than an error.
                callback("[]")
            }
        }
        
        /**
         * 设置 Cookie
         */
        fun setCookie(cookieJson: String, callback: (Boolean) -> Unit) {
            // name and value are required: getString throws when either is missing, and the catch
            // reports false. path defaults to "/", and expiresDate is appended exactly as given.
            try {
                val jsonObj = org.json.JSONObject(cookieJson)
                val name = jsonObj.getString("name")
                val value = jsonObj.getString("value")
                val domain = jsonObj.optString("domain", "")
                val path = jsonObj.optString("path", "/")
                
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                
                // 构建 Cookie 字符串
                var cookieString = "$name=$value; path=$path"
                if (domain.isNotEmpty()) {
                    cookieString += "; domain=$domain"
                }
                if (jsonObj.has("expiresDate")) {
                    val expiresDate = jsonObj.getString("expiresDate")
                    cookieString += "; expires=$expiresDate"
                }
                if (jsonObj.optBoolean("isSecure", false)) {
                    cookieString += "; secure"
                }
                
                cookieManager.setCookie(if (domain.isNotEmpty()) "https://$domain" else currentUrl, cookieString)
                cookieManager.flush()
                
                console.log(TAG, "Cookie set: $name=$value")
                callback(true)
            } catch (e: Exception) {
                console.error(TAG, "Failed to set cookie", e)
                callback(false)
            }
        }
    }
    
    // ------------------------------------------------------------------
    // bookassets:// 协议处理 —— 在原生侧调用
    // ------------------------------------------------------------------

    /**
     * 已注册的本地文件：路径、大小与 MIME 类型。
     * shouldInterceptRequest 根据 URL 的 host（或 /__bookasset__/<key> 路径）查找注册项，
     * 并按 Range 读取本地文件内容返回。
     */
    private data class BookAssetEntry(
        val filePath: String,
        val size: Long,
        val mime: String,
    )

    /**
     * Shared by every instance. It is a concurrent map because shouldInterceptRequest reads it on
     * WebView threads while register and unregister may run on others. Keys are "host/path" for
     * bookassets URLs, or the text after /__bookasset__/ minus any /r/ suffix.
     */
    private val bookAssetRegistry = java.util.concurrent.ConcurrentHashMap<String, BookAssetEntry>()

    /**
     * 注册本地文件。
     * JSON: {"key":"...","filePath":"/abs/path","size":N,"mime":"video/mp4"}
     */
    @JvmStatic
    fun registerBookAsset(payloadJson: String) {
        /**
         * Expects JSON such as
         * {"key":"lib/a.mp4","filePath":"/data/…/a.mp4","size":1048576,"mime":"video/mp4"}.
         * Payloads without a key or filePath, or with size 0 or less, are rejected with a warning.
         * The size is taken as given rather than read from the file. Registering the same key
         * again replaces the earlier entry.
         */
        try {
            val obj = org.json.JSONObject(payloadJson)
            val key = obj.optString("key", "")
            val filePath = obj.optString("filePath", "")
            val size = obj.optLong("size", 0L)
            val mime = obj.optString("mime", "application/octet-stream")
            if (key.isEmpty() || filePath.isEmpty() || size <= 0L) {
                console.warn(TAG, "registerBookAsset: invalid payload: $payloadJson")
                return
            }
            bookAssetRegistry[key] = BookAssetEntry(filePath, size, mime)
            console.log(TAG, "registerBookAsset key=$key size=$size mime=$mime path=$filePath registrySize=${bookAssetRegistry.size}")
        } catch (e: Exception) {
            console.error(TAG, "registerBookAsset: bad JSON payload", e)
        }
    }

    @JvmStatic
    fun unregisterBookAsset(key: String) {
        // Removing a key that is not registered does nothing. Later requests for the key get 404.
        bookAssetRegistry.remove(key)
        console.log(TAG, "unregisterBookAsset key=$key")
    }

    /**
     * 响应 bookassets://<host>/<path> 或 /__bookasset__/<key> 请求。
     *
     * 处理 GET + Range（仅支持单个范围）。
     * 响应带 CORS 头，使页面可以跨域读取这些资源。
     */
    private fun interceptBookAsset(
        url: android.net.Uri,
        rangeHeader: String?,
        method: String,
    ): WebResourceResponse? {
        // Preflight requests get a 204 with the CORS headers and never touch the registry. Every
        // other method, HEAD included, gets the same full or ranged body as GET.
        if (method.equals("OPTIONS", ignoreCase = true)) {
            return preflightResponse()
        }

        // 两种入口：bookassets://<host>/<path>，key 为 "host/path"；
        // 或 /__bookasset__/<key> 路径。
        val path = url.path ?: ""
        val key: String
        var rangeOverride: Pair<Long, Long>? = null
        if (url.scheme == "bookassets") {
            val host = url.host ?: ""
            val tail = path.trimStart('/')
            if (host.isEmpty() || tail.isEmpty()) {
                return errorResponse(400, "malformed URL: $url")
            }
            key = "$host/$tail"
        } else if (path.startsWith("/__bookasset__/")) {
            // replaceFirst removes the prefix, so for /__bookasset__/book1/a.mp4 the rest is
            // "book1/a.mp4".
            val rest = path.replaceFirst("/__bookasset__/", "")
            if (rest.isEmpty()) return errorResponse(400, "malformed URL: $url path=$path rest empty")
            // 可选的 `/r/<start>-<end>` 后缀，在 URL 中指定读取范围；没有此后缀时 key 即为整个 rest
            val rIdx = rest.indexOf("/r/")
            // The key is cut at the first "/r/" even when the range part fails to parse. For
            // example, book1/a.mp4/r/100-199 gives key "book1/a.mp4" with range 100..199, while
            // book1/a.mp4/r/abc gives the same key with no override, so the whole file is served.
            if (rIdx >= 0) {
                val rangeStr = rest.substring(rIdx + 3)
                val dashIdx = rangeStr.indexOf('-')
                // A range needs digits before the dash and start <= end; anything else leaves
                // rangeOverride null.
                if (dashIdx > 0) {
                    val s = rangeStr.substring(0, dashIdx).toLongOrNull()
                    val e = rangeStr.substring(dashIdx + 1).toLongOrNull()
                    if (s != null && e != null && s <= e) rangeOverride = s to e
                }
                key = rest.substring(0, rIdx)
            } else {
                key = rest
            }
        } else {
            return errorResponse(400, "malformed URL: $url path=$path")
        }

        val entry = bookAssetRegistry[key]
        if (entry == null) {
            console.warn(TAG, "interceptBookAsset: no entry for key=$key, registry has ${bookAssetRegistry.size} entries: ${bookAssetRegistry.keys.joinToString()}")
            return errorResponse(404, "no asset registered for $key")
        }

        val size = entry.size
        var start = 0L
        // end is inclusive, so a 1000-byte file defaults to bytes 0..999. registerBookAsset never
        // stores a size of 0, so the 0 branch only guards the arithmetic.
        var end = if (size == 0L) 0L else size - 1L  // 闭区间；空文件边界情况
        // URL 中的范围优先于 Range 头，并钳位到文件边界
        if (rangeOverride != null) {
            // The URL range beats any Range header and is clamped to the file. With size 1000,
            // 900-1500 becomes 900..999, and a start of 1000 gives 416.
            start = rangeOverride.first
            end = rangeOverride.second
            if (start >= size) return errorResponse(416, "range start beyond size: $start >= $size")
            if (end >= size) end = size - 1L
            if (end < start) return errorResponse(416, "invalid range: start=$start end=$end")
        } else {
            // Range: bytes=N-M 或 bytes=N-（一直到文件末尾）。不支持多范围。
            if (rangeHeader != null && rangeHeader.isNotEmpty()) {
                // Only used when the URL carries no range. A malformed or unsatisfiable header
                // gives 416 rather than the full file.
                val parsed = parseSingleRange(rangeHeader, size)
                    ?: return errorResponse(416, "unsatisfiable range: $rangeHeader")
                start = parsed.first
                end = parsed.second
            }
        }

        // Inclusive bounds, so 100..199 gives a length of 100.
        val length = end - start + 1L
        try {
            val stream = openFileSlice(entry.filePath, start, length)
            // Only a Range header produces 206 with Content-Range. A URL range is served as 200 OK
            // with a body of just that slice, and a header sent alongside it is ignored.
            val partial = rangeOverride == null && !rangeHeader.isNullOrEmpty()
            val headers = mutableMapOf(
                "Content-Length" to length.toString(),
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to "*",
                "Accept-Ranges" to "bytes",
            )
            // For example, bytes=100-199 on a 1000-byte file gives "bytes 100-199/1000".
            if (partial) headers["Content-Range"] = "bytes $start-$end/$size"
            // The encoding is null because the body is raw file bytes. The content type comes from
            // the registered mime.
            return WebResourceResponse(
                entry.mime,
                null,
                if (partial) 206 else 200,
                if (partial) "Partial Content" else "OK",
                headers,
                stream,
            )
        } catch (e: Exception) {
            console.error(TAG, "interceptBookAsset failed", e)
            // A missing or unreadable file surfaces here, from opening the RandomAccessFile, as a
            // 500 carrying the exception message.
            return errorResponse(500, "read failed: ${e.message ?: ""}")
        }
    }

    /**
     * Opens the file and seeks to offset, closing the handle again if the seek throws. The
     * returned stream owns the open file until its close() is called, and whoever consumes the
     * response must close it.
     */
    private fun openFileSlice(path: String, offset: Long, length: Long): java.io.InputStream {
        val raf = java.io.RandomAccessFile(path, "r")
        try {
            raf.seek(offset)
        } catch (e: Exception) {
            raf.close()
            throw e
        }
        return object : java.io.InputStream() {
            private var remaining = length
            override fun read(): Int {
                // remaining counts down from length, so the stream ends at the slice boundary even
                // when the file goes on further.
                if (remaining <= 0) return -1
                val b = raf.read()
                if (b >= 0) remaining--
                return b
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                // Each read asks for at most the remaining bytes: remaining 100 with len 8192
                // reads at most 100. If the file is shorter than the registered size, raf returns
                // -1 early and the body ends before Content-Length.
                val n = raf.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n > 0) remaining -= n
                return n
            }
            override fun close() = raf.close()
        }
    }

    /**
     * 解析 `Range: bytes=start-end` 或 `bytes=start-`（最多到文件尾）。
     * 若请求不可满足则返回 null，调用方以 416 响应。
     */
    private fun parseSingleRange(raw: String, totalSize: Long): Pair<Long, Long>? {
        // For a 1000-byte file: "bytes=0-499" gives 0..499, "bytes=500-" gives 500..999, and
        // "bytes=900-2000" is clamped to 900..999. "bytes=-500" (suffix form), "bytes=0-1,5-9"
        // (multiple ranges) and any start at or past the size return null. The caller turns null
        // into 416.
        val s = raw.trim()
        // The unit prefix is matched case-insensitively, but spaces after "=" are not trimmed.
        // "bytes= 0-1" fails toLongOrNull and gives null.
        if (!s.lowercase().startsWith("bytes=")) return null
        val r = s.substring("bytes=".length)
        if (r.contains(",")) return null  // 本实现不支持多范围
        val dash = r.indexOf('-')
        if (dash < 0) return null
        val startStr = r.substring(0, dash)
        val endStr = r.substring(dash + 1)
        if (startStr.isEmpty()) return null
        val start = startStr.toLongOrNull() ?: return null
        if (start >= totalSize) return null
        var end = if (totalSize == 0L) 0L else totalSize - 1L
        if (endStr.isNotEmpty()) {
            end = endStr.toLongOrNull() ?: return null
        }
        if (end >= totalSize) end = totalSize - 1L
        if (end < start) return null
        return start to end
    }

    /**
     * The body is the plain-text message. The CORS header lets page script read the status and the
     * text across origins. Codes not listed get the reason phrase "Error".
     */
    private fun errorResponse(statusCode: Int, message: String): WebResourceResponse {
        val status = when (statusCode) {
            400 -> "Bad Request"
            404 -> "Not Found"
            416 -> "Range Not Satisfiable"
            500 -> "Internal Server Error"
            else -> "Error"
        }
        val headers = mapOf("Access-Control-Allow-Origin" to "*")
        val body = message.toByteArray(Charsets.UTF_8)
        return WebResourceResponse("text/plain", "utf-8", statusCode, status, headers,
            java.io.ByteArrayInputStream(body))
    }

    /**
     * Access-Control-Max-Age is in seconds, so 86400 lets the page cache a preflight result for
     * one day. Range is in the allowed headers and Content-Range in the exposed ones, so scripts
     * can make ranged fetches and read the results.
     */
    private fun preflightResponse(): WebResourceResponse {
        val headers = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Allow-Methods" to "GET,HEAD,OPTIONS",
            "Access-Control-Allow-Headers" to "Range,Content-Type,Accept,If-Modified-Since,If-None-Match",
            "Access-Control-Expose-Headers" to "Content-Range,Content-Length,Accept-Ranges",
            "Access-Control-Max-Age" to "86400",
        )
        return WebResourceResponse("text/plain", "utf-8", 204, "No Content", headers,
            java.io.ByteArrayInputStream(ByteArray(0)))
    }

    /**
     * 创建新的 WebView 实例
     */
    @JvmStatic
    fun createWebView(context: Context, container: FrameLayout, instanceId: String): String {
        // Returns a JSON string rather than throwing. On failure the error field holds the
        // exception message, or the text null when there is none.
        return try {
            console.log(TAG, "Creating WebView instance: $instanceId")
            val instance = WebViewInstance(context, container)
            instance.init()
            // The instance is stored only after init succeeds. Reusing an id replaces the stored
            // instance in the map.
            webViewInstances[instanceId] = instance
            "{\"success\": true, \"instanceId\": \"$instanceId\"}"
        } catch (e: Exception) {
            console.error(TAG, "Failed to create WebView", e)
            "{\"success\": false, \"error\": \"${e.message}\"}"
        }
    }
    
    /**
     * 设置消息回调
     */
    @JvmStatic
    fun setMessageCallback(instanceId: String, callback: (message: String) -> Unit) {
        // Must come after createWebView for the same id; for an unknown id it only logs. Messages
        // posted before a callback exists are dropped with a warning.
        val instance = webViewInstances[instanceId]
        console.log(TAG, "setMessageCallback called, instanceId=$instanceId, instanceFound=${instance != null}")
        instance?.onMessage = callback
    }
    
    /**
     * 设置加载完成回调
     */
    @JvmStatic
    fun setLoadCallback(instanceId: String, callback: () -> Unit) {
        // Setters for unknown ids do nothing without any log, so the callback is simply never
        // installed.
        webViewInstances[instanceId]?.onLoad = callback
    }
    
    /**
     * 设置错误回调
     */
    @JvmStatic
    fun setErrorCallback(instanceId: String, callback: (error: String) -> Unit) {
        webViewInstances[instanceId]?.onError = callback
    }
    
    /**
     * 设置进度回调
     */
    @JvmStatic
    fun setProgressCallback(instanceId: String, callback: (progress: Double) -> Unit) {
        // The Int progress is widened for the caller, so 42 arrives as 42.0.
        webViewInstances[instanceId]?.onProgress = { progress ->
            callback(progress.toDouble())
        }
    }
    
    /**
     * 设置是否更新标题
     */
    @JvmStatic
    fun setUpdateTitle(instanceId: String, update: Boolean) {
        webViewInstances[instanceId]?.updateTitle = update
    }
    
    /**
     * 加载 URL
     */
    @JvmStatic
    fun loadUrl(instanceId: String, url: String) {
        // Logs every known id before the lookup so a mismatched id can be spotted in the log. The
        // instance then posts the actual load.
        console.log(TAG, "Bridge loadUrl called, instanceId: $instanceId, url: $url")
        console.log(TAG, "Available instances: ${webViewInstances.keys.joinToString()}")
        
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            console.log(TAG, "Instance found, calling loadUrl()")
            instance.loadUrl(url)
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId, available: ${webViewInstances.keys.joinToString()}")
        }
    }
    
    /**
     * 执行 JavaScript
     */
    @JvmStatic
    fun evalJS(instanceId: String, script: String) {
        // Does nothing without any log when the id is unknown, unlike the navigation wrappers.
        webViewInstances[instanceId]?.evalJS(script)
    }
    
    /**
     * 后退
     */
    @JvmStatic
    fun goBack(instanceId: String) {
        console.log(TAG, "Bridge goBack called, instanceId: $instanceId")
        console.log(TAG, "Available instances: ${webViewInstances.keys.joinToString()}")
        
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            console.log(TAG, "Instance found, calling goBack()")
            instance.goBack()
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId, available: ${webViewInstances.keys.joinToString()}")
        }
    }
    
    /**
     * 前进
     */
    @JvmStatic
    fun goForward(instanceId: String) {
        console.log(TAG, "Bridge goForward called, instanceId: $instanceId")
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.goForward()
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
        }
    }
    
    /**
     * 刷新
     */
    @JvmStatic
    fun reload(instanceId: String) {
        console.log(TAG, "Bridge reload called, instanceId: $instanceId")
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.reload()
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
        }
    }
    
    /**
     * 获取当前地址和标题（JSON 字符串）
     */
    @JvmStatic
    fun getCurrentInfo(instanceId: String): String {
        // The url and title are cached values, so this is safe to call right after a page event on
        // any thread.
        console.log(TAG, "Bridge getCurrentInfo called, instanceId: $instanceId")
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            val info = instance.getCurrentInfo()
            
            // 手动构建 JSON 字符串
            val url = info["url"] ?: ""
            val title = info["title"] ?: ""
            console.log(TAG, "Current info - url: $url, title: $title")
            
            // 转义 JSON 特殊字符
            val escapedUrl = url.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
            // Backslashes are escaped first so the backslashes added by later replacements are not
            // doubled. For example, He said "hi" becomes He said \"hi\". Only \n, \r and \t among
            // the control characters are escaped.
            val escapedTitle = title.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
            
            // 构建 JSON 字符串（手动拼接，避免 JSONObject）
            val jsonStr = "{\"url\":\"" + escapedUrl + "\",\"title\":\"" + escapedTitle + "\"}"
            
            console.log(TAG, "Returning JSON: $jsonStr")
            return jsonStr
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId, available: ${webViewInstances.keys.joinToString()}")
            // An unknown id returns empty strings for both fields rather than an error object.
            return "{\"url\":\"\",\"title\":\"\"}"
        }
    }
    
    /**
     * 获取导航状态（通过回调返回）
     */
    @JvmStatic
    fun getNavigationState(instanceId: String, callback: (state: String) -> Unit) {
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            // Whether the callback runs before this call returns depends on the calling thread, as
            // described on the instance method.
            instance.getNavigationState { canGoBack, canGoForward ->
                val jsonStr = "{\"canGoBack\":$canGoBack,\"canGoForward\":$canGoForward}"
                callback(jsonStr)
            }
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
            callback("{\"canGoBack\":false,\"canGoForward\":false}")
        }
    }
    
    /**
     * 获取导航状态（同步版本，返回 JSON 字符串）
     */
    @JvmStatic
    fun getNavigationStateSync(instanceId: String): String {
        val instance = webViewInstances[instanceId]
        if (instance == null) {
            console.warn(TAG, "WebView instance not found: $instanceId")
            return "{\"canGoBack\":false,\"canGoForward\":false}"
        }
        
        // On the main thread the instance calls back synchronously, so jsonStr has been replaced
        // by the time it is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            var jsonStr = "{\"canGoBack\":false,\"canGoForward\":false}"
            instance.getNavigationState { canGoBack, canGoForward ->
                jsonStr = "{\"canGoBack\":$canGoBack,\"canGoForward\":$canGoForward}"
            }
            return jsonStr
        }
        
        // From other threads the read is posted to the main looper, and this thread waits on the
        // latch. countDown/await makes the two flags written on the main thread visible here.
        val latch = java.util.concurrent.CountDownLatch(1)
        var canGoBack = false
        var canGoForward = false
        
        // By the time this block runs it is on the main thread, so the inner call answers at once,
        // or reports false, false if the WebView was destroyed.
        Handler(Looper.getMainLooper()).post {
            instance.getNavigationState { canGoB, canGoF ->
                canGoBack = canGoB
                canGoForward = canGoF
                latch.countDown()
            }
        }
        
        try {
            // The await result is ignored. If the main thread does not answer within one second,
            // the false defaults are returned as if there were no history.
            latch.await(1, java.util.concurrent.TimeUnit.SECONDS)
        } catch (e: Exception) {
            console.error(TAG, "Error waiting for navigation state", e)
        }
        
        // Blocking on a non-main thread while the main thread is busy adds up to one second of
        // delay to the caller.
        return "{\"canGoBack\":$canGoBack,\"canGoForward\":$canGoForward}"
    }
    
    /**
     * 停止加载
     */
    @JvmStatic
    fun stopLoading(instanceId: String) {
        // An unknown id only logs a warning; there is no callback to report the miss.
        console.log(TAG, "Bridge stopLoading called, instanceId: $instanceId")
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.stopLoading()
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
        }
    }
    
    /**
     * 调整 WebView 尺寸
     */
    @JvmStatic
    fun resize(instanceId: String, width: Int, height: Int) {
        // Width and height keep the instance's rule: values of 0 or less leave that dimension as
        // it is.
        console.log(TAG, "Bridge resize called, instanceId: $instanceId, width: $width, height: $height")
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.resize(width, height)
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
        }
    }
    
    /**
     * 销毁 WebView 实例
     */
    @JvmStatic
    fun destroy(instanceId: String) {
        // The instance is destroyed before its map entry is removed, so the WebView is torn down
        // even though the id disappears. An unknown id does nothing.
        webViewInstances[instanceId]?.destroy()
        webViewInstances.remove(instanceId)
    }
    
    /**
     * 获取 WebView 当前内容的截图
     */
    @JvmStatic
    fun captureSnapshot(instanceId: String, callback: (filePath: String) -> Unit) {
        // An unknown id reports "" through the callback, the same failure value the instance uses.
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.captureSnapshot(callback)
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
            callback("")
        }
    }

    /**
     * 设置 User-Agent
     * @param userAgent UA 字符串
     * @param append 是否追加到现有 UA（true 追加，false 替换）
     */
    @JvmStatic
    fun setUserAgent(instanceId: String, userAgent: String, append: Boolean) {
        // Append or replace is decided by the instance when its posted block runs.
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.setUserAgent(userAgent, append)
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
        }
    }

    /**
     * 获取当前 User-Agent
     */
    @JvmStatic
    fun getUserAgent(instanceId: String): String {
        // Returns "" both for an unknown id and for an instance without a WebView.
        val instance = webViewInstances[instanceId]
        return if (instance != null) {
            instance.getUserAgent()
        } else {
            ""
        }
    }
    
    /**
     * 清除数据
     * @param types 要清除的数据类型：["cookies", "localStorage", "sessionStorage", "cache", "all"]
     */
    @JvmStatic
    fun clearCache(instanceId: String, types: Array<String>, callback: (success: Boolean) -> Unit) {
        // An unknown id reports false at once, while a known one reports from the main thread once
        // the posted work runs.
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.clearCache(types, callback)
        } else {
            console.warn(TAG, "WebView instance not found: $instanceId")
            callback(false)
        }
    }
    
    /**
     * 获取 Cookie
     */
    @JvmStatic
    fun getCookies(instanceId: String, url: String, callback: (cookies: String) -> Unit) {
        // An unknown id reports an empty JSON array, matching what the instance reports on
        // failure.
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.getCookies(url, callback)
        } else {
            callback("[]")
        }
    }
    
    /**
     * 设置 Cookie
     */
    @JvmStatic
    fun setCookie(instanceId: String, cookieJson: String, callback: (success: Boolean) -> Unit) {
        // An unknown id reports false without parsing the cookie JSON.
        val instance = webViewInstances[instanceId]
        if (instance != null) {
            instance.setCookie(cookieJson, callback)
        } else {
            callback(false)
        }
    }
}
