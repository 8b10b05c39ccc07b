/*
 * Hosts a transparent, full-screen WebView page that opens from a floating button, the system
 * text-selection menu or the share menu, and relays JSON messages between that page and the rest
 * of the app. Native messages arrive on the "native_to_activity" bus topic and go into the page
 * through sendToJs. sendToJs queues up to 20 of them until the page sends "bridge_client_ready".
 * Page messages arrive through WebAppInterface, are dispatched by their "action" or "cmd" field,
 * and are answered on "activity_to_native" or back into the page. Screenshots run through
 * requestScreenCapturePermission, doRequestScreenCapturePermission and performScreenCapture, and
 * while a request or capture is running the isRequestingPermission and isCapturing flags stop the
 * lifecycle callbacks from hiding or closing the activity. exitActivity resets the queued state
 * and finishes the task, and its isExiting flag makes later calls return early.
 */
package io.fenbetor.floatbutton

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import io.dcloud.uni_modules.fenbetorFloatbutton.R
import io.dcloud.uts.console

import org.json.JSONObject

/**
 * ScreenStartActivity - Android 原生透明 Activity
 * 采用原生 Android 实现，结合 WebView 显示 UI
 */
class ScreenStartActivity : Activity() {

    /**
     * Holds the launch helper and one process-wide listener. Because eventListener lives in the
     * companion, every instance of the activity shares it, and it outlives them until it is
     * replaced or set to null.
     */
    companion object {
        private const val TAG = "ScreenStartActivity"
        /**
         * Intent extra keys that createIntent writes and onCreate and onNewIntent read.
         */
        const val EXTRA_NEED_CAPTURE = "needCapture"
        const val EXTRA_PARAMS = "params"
        /**
         * Preferences file and key under which openMainApp stores its relay payload. The same key
         * string is reused as the extra name on the launch intent it starts.
         */
        private const val MAIN_APP_ACTION_PREFS = "FloatButtonPrefs"
        private const val MAIN_APP_ACTION_KEY = "pending_main_app_action"

        // 事件监听器
        private var eventListener: EventListener? = null

        /**
         * NEW_TASK is required when the caller is not an activity, and NEW_DOCUMENT opens this
         * activity as its own document task. params is kept by onCreate and delivered to the page
         * after it loads. For example, createIntent(ctx, true, json) asks for a screenshot on
         * start and hands json to the page.
         */
        fun createIntent(context: Context, needCapture: Boolean = false, params: String = ""): Intent {
            return Intent(context, ScreenStartActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                putExtra(EXTRA_NEED_CAPTURE, needCapture)
                putExtra(EXTRA_PARAMS, params)
            }
        }

        /**
         * Replaces the single shared listener, and null detaches it. Only one listener exists at a
         * time, for all instances.
         */
        fun setEventListener(listener: EventListener?) {
            eventListener = listener
        }

        /**
         * Passes a plain string to the listener if one is set; otherwise the call is dropped. It
         * carries "hidebtn"/"showbtn" around captures, "" on exit, and page data that matches no
         * known action or cmd.
         */
        fun sendEvent(event: String) {
            eventListener?.onEvent(event)
        }

        interface EventListener {
            fun onEvent(event: String)
        }
    }

    /**
     * Created in setupWebView during onCreate. The lifecycle helpers check isInitialized before
     * they touch it.
     */
    private lateinit var webView: WebView
    private var needCapture = false
    private var inputParams: String = ""
    /**
     * Set once by exitActivity and never cleared. sendToJs, onPageFinished and sendDataToActivity
     * drop their work once it is true.
     */
    private var isExiting = false
    /**
     * True from the start of a permission request until the result callback runs. While it is set,
     * exitActivity refuses to exit, and onPause, onUserLeaveHint, onStop and onResume skip their
     * hide or exit handling.
     */
    private var isRequestingPermission = false  // 标记是否正在请求权限
    /**
     * True from performScreenCapture until the capture callback fires. It blocks the same
     * lifecycle handling as isRequestingPermission and makes handleCurrentOcrRequest wait for the
     * capture to end.
     */
    private var isCapturing = false  // 标记是否正在截图
    /**
     * Set by onUserLeaveHint and consumed by the next onResume, which then hides the window and
     * exits.
     */
    private var shouldExitOnNextResume = false  // 标记下次 onResume 时需要退出
    /**
     * Becomes true only when the page sends action "bridge_client_ready". Until then sendToJs
     * queues messages instead of evaluating script, and exitActivity sets it back to false.
     */
    private var isJsClientReady = false
    /**
     * Bounded FIFO of messages waiting for the page. sendToJs drops the oldest entry once the size
     * exceeds 20; for example, queuing a 21st message evicts the first.
     */
    private val pendingJsMessages = mutableListOf<String>()
    /**
     * Copy of the latest "get_current_ocr_result" request. While it is non-null, the capture
     * result goes to FloatButtonNative.forwardWebViewRequest, or to respondCurrentOcrError on
     * failure, instead of to the page. It is cleared once answered or on exit.
     */
    private var pendingCurrentOcrRequest: JSONObject? = null

    /**
     * Order matters here. The window style and fade run before any content is set. The bus
     * subscription exists before the WebView, and messages that arrive early are queued by
     * sendToJs. needCapture and inputParams are settled from the intent before setupWebView, so
     * onPageFinished can deliver inputParams.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        console.log("${TAG}: ========== onCreate ==========")

        // 设置全屏透明样式
        setupTransparentStyle()
        applyFadeEnterTransition()

        // 设置 EventBus 订阅（接收主 Activity 指令）
        setupEventBusSubscription()

        // 处理不同来源的 Intent
        when {
            // The intent action picks the source. For both text sources needCapture is forced to
            // false, and the text becomes a JSON payload for the page.
            Intent.ACTION_PROCESS_TEXT == intent.action -> {
                // 从系统文本选择菜单触发
                console.log("${TAG}: 从系统文本选择菜单启动")
                // If the text extra is missing the handler calls finish(), but onCreate still
                // continues and builds the WebView. Callbacks that test isFinishing then skip
                // their work.
                handleProcessTextIntent()
            }
            Intent.ACTION_SEND == intent.action -> {
                // 从分享菜单触发
                console.log("${TAG}: 从分享菜单启动")
                handleSendTextIntent()
            }
            else -> {
                // 从悬浮按钮触发
                console.log("${TAG}: 从悬浮按钮启动")
                // Floating-button launch: both extras come from createIntent. A missing params
                // extra becomes "", so onPageFinished sends nothing.
                needCapture = intent.getBooleanExtra(EXTRA_NEED_CAPTURE, false)
                inputParams = intent.getStringExtra(EXTRA_PARAMS) ?: ""
                console.log("${TAG}: needCapture=$needCapture, params=$inputParams")
            }
        }

        // 创建 WebView
        setupWebView()

        // 如果需要截图，检查权限并决定是否请求
        if (needCapture) {
            // hasPermission chooses between capturing at once and the guided request. Either way
            // this starts before the page has loaded, so the messages it sends to the page wait in
            // the queue until bridge_client_ready.
            if (ScreenCaptureManager.hasPermission()) {
                // 已有权限，直接截图
                console.log("${TAG}: 已有截屏权限，直接截图")
                performScreenCapture()
            } else {
                // 没有权限，显示引导或直接请求
                console.log("${TAG}: 没有截屏权限，请求权限")
                requestScreenCapturePermission()
            }
        }
    }

    /**
     * 处理系统文本选择菜单的 Intent
     */
    private fun handleProcessTextIntent() {
        // Builds {"event":"text","text":...,"source":"system_selection"}. JSONObject escapes the
        // text, so quotes and newlines in the selection survive the trip to the page.
        val selectedText = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
        console.log("${TAG}: 选中的文本: $selectedText")

        if (selectedText != null) {
            // 将选中的文本传递给 Vue 端处理
            inputParams = JSONObject().apply {
                put("event", "text")
                put("text", selectedText)
                put("source", "system_selection")
            }.toString()
            needCapture = false
        } else {
            console.log("${TAG}: 没有选中文本，退出")
            finish()
        }
    }

    /**
     * 处理从分享菜单传来的文本
     */
    private fun handleSendTextIntent() {
        // Same as handleProcessTextIntent, but it reads EXTRA_TEXT and tags the source as
        // "share_send", so the page receives distinct source values for the two entry points.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        console.log("${TAG}: 分享的文本: $sharedText")

        if (sharedText != null) {
            // 将分享的文本传递给 Vue 端处理
            inputParams = JSONObject().apply {
                put("event", "text")
                put("text", sharedText)
                put("source", "share_send")
            }.toString()
            needCapture = false
        } else {
            console.log("${TAG}: 没有分享文本，退出")
            finish()
        }
    }

    /**
     * Delivers new params to a running instance, and an empty or missing params extra is ignored.
     * The value is also stored in inputParams, so onPageFinished sends it if the page has not
     * finished loading. needCapture and the text actions are not re-read here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        console.log("${TAG}: onNewIntent")

        val params = intent?.getStringExtra(EXTRA_PARAMS) ?: ""
        if (params.isNotEmpty()) {
            inputParams = params
            sendToJs(params)
        }
    }

    /**
     * 设置 EventBus 订阅
     */
    private fun setupEventBusSubscription() {
        console.log("${TAG}: 设置 EventBus 订阅")

        // Uses the topic name that onDestroy unsubscribes. The handler moves to the UI thread
        // because it touches views and plain fields. Payloads must be JSON; anything that fails to
        // parse is logged and dropped.
        AndroidEventBus.subscribe("native_to_activity") { data ->
            runOnUiThread {
                try {
                    val json = JSONObject(data)
                    val action = json.optString("action", "")
                    // A "cmd" of "open_main_app" takes priority over any "action" in the same
                    // message.
                    if ("open_main_app" == json.optString("cmd", "")) {
                        openMainApp(json)
                        return@runOnUiThread
                    }

                    // Both capture actions skip the first-time guide. They call
                    // doRequestScreenCapturePermission directly when no permission is held.
                    // "webview_response" forwards only its "data" field, and button visibility
                    // notices are swallowed. Every other action, including an empty one, goes
                    // whole to the page.
                    when (action) {
                        "new_word_position" -> {
                            // Stored as well as sent. If the page is still loading, onPageFinished
                            // delivers it once and clears it, and until then performScreenCapture
                            // can read its dragSessionId.
                            inputParams = data
                            sendToJs(data)
                        }
                        "request_capture_permission" -> {
                            // 收到截图请求，检查权限状态
                            console.log("${TAG}: 收到截图请求，检查权限")
                            if (!ScreenCaptureManager.hasPermission()) {
                                // 没有权限，弹出请求权限对话框
                                console.log("${TAG}: 没有截图权限，请求权限")
                                doRequestScreenCapturePermission()
                            } else {
                                // 已有权限，直接截图
                                console.log("${TAG}: 已有截图权限，直接截图")
                                performScreenCapture()
                            }
                        }
                        "request_capture" -> {
                            // 手动触发的截图请求
                            console.log("${TAG}: 收到手动截图请求")
                            if (!ScreenCaptureManager.hasPermission()) {
                                // 没有权限，弹出请求权限对话框
                                console.log("${TAG}: 没有截图权限，请求权限")
                                doRequestScreenCapturePermission()
                            } else {
                                // 已有权限，直接截图
                                console.log("${TAG}: 已有截图权限，直接截图")
                                performScreenCapture()
                            }
                        }
                        "hide_content" -> {
                            sendToJs(data)
                        }
                        "position_response" -> {
                            sendToJs(data)
                        }
                        "button_shown", "button_hidden" -> {
                            // 按钮显隐通知不转发到 WebView
                        }
                        "webview_response" -> {
                            // optString yields "" when "data" is absent, so a wrapper with no data
                            // sends nothing.
                            val webviewData = json.optString("data", "")
                            if (webviewData.isNotEmpty()) {
                                sendToJs(webviewData)
                            }
                        }
                        else -> {
                            sendToJs(data)
                        }
                    }
                } catch (e: Exception) {
                    console.log("${TAG}: 处理 Native 事件异常: ${e.message}")
                    e.printStackTrace()
                }
            }
        }

        console.log("${TAG}: EventBus 订阅完成")
    }

    /**
     * Drawing the system bar backgrounds lets the transparent status bar color take effect. The
     * layout flags let the page extend under the status bar with stable insets.
     * clearExitWindowFlags removes any input-blocking flags left by hideWindowImmediately.
     */
    private fun setupTransparentStyle() {
        // 设置全屏透明样式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        // 设置系统UI可见性，实现全屏透明
        val decorView = window.decorView
        decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )

        // 清除可能遗留的退出动画遮罩标志
        clearExitWindowFlags()
    }

    /**
     * One WebAppInterface object is registered under two script names, so pages using either name
     * reach the same handlers. The client's onPageFinished installs the bridge helpers and
     * delivers inputParams. The page loads from app assets, and this must run before anything
     * posts to or changes the visibility of webView.
     */
    private fun setupWebView() {
        webView = WebView(this)
        setContentView(webView)

        // 设置WebView透明背景
        webView.setBackgroundColor(Color.TRANSPARENT)

        // WebView 设置
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            // 设置用户代理
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
        }

        // 启用 WebView 调试
        WebView.setWebContentsDebuggingEnabled(true)

        // 添加 JavaScript 接口
        val webAppInterface = WebAppInterface()
        webView.addJavascriptInterface(webAppInterface, "Android")
        // The helper injected in onPageFinished tries FenbetorFloatButton first and falls back to
        // Android, so both names must expose the same methods.
        webView.addJavascriptInterface(webAppInterface, "FenbetorFloatButton")

        // WebViewClient
        webView.webViewClient = object : android.webkit.WebViewClient() {
            // The two request-based error callbacks only log; the page keeps loading.
            override fun onReceivedHttpError(
                view: android.webkit.WebView?,
                request: android.webkit.WebResourceRequest?,
                errorResponse: android.webkit.WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                console.log("${TAG}: 资源加载 HTTP 错误: ${request?.url} - ${errorResponse?.statusCode}")
            }

            override fun onReceivedError(
                view: android.webkit.WebView?,
                request: android.webkit.WebResourceRequest?,
                error: android.webkit.WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                console.log("${TAG}: 资源加载错误: ${request?.url} - ${error?.description}")
            }

            // Runs after each page load. It returns early once exiting, which also covers the
            // about:blank load that exitActivity starts after setting isExiting. Otherwise it
            // injects two scripts and then hands over inputParams.
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (isExiting || isFinishing || isDestroyed) {
                    console.log("${TAG}: 忽略退出阶段的 onPageFinished: $url")
                    return
                }
                console.log("${TAG}: WebView 页面加载完成")
                // 页面加载完成，同步 JS-Native 桥接方法到 window（兼容不同脚本引用方式）
                val bridgeProbeJs = """
                    |(function() {
                    |    try {
                    |        if (typeof window !== 'undefined') {
                    |            window.__fenbetorSendToActivity = function(payload) {
                    |                var text = typeof payload === 'string' ? payload : JSON.stringify(payload);
                    |                if (typeof FenbetorFloatButton !== 'undefined' && FenbetorFloatButton && FenbetorFloatButton.sendDataToActivity) {
                    |                    FenbetorFloatButton.sendDataToActivity(text);
                    |                    return 'fenbetor';
                    |                }
                    |                if (typeof Android !== 'undefined' && Android && Android.sendDataToActivity) {
                    |                    Android.sendDataToActivity(text);
                    |                    return 'android';
                    |                }
                    |                if (window.FenbetorFloatButton && window.FenbetorFloatButton.sendDataToActivity) {
                    |                    window.FenbetorFloatButton.sendDataToActivity(text);
                    |                    return 'window_fenbetor';
                    |                }
                    |                if (window.Android && window.Android.sendDataToActivity) {
                    |                    window.Android.sendDataToActivity(text);
                    |                    return 'window_android';
                    |                }
                    |                return 'none';
                    |            };
                    |            window.__fenbetorReceiveFromActivity = function(payload) {
                    |                if (typeof window.receiveDataFromActivity === 'function') {
                    |                    window.receiveDataFromActivity(payload);
                    |                }
                    |                if (typeof window.receiveDataFromMainActivity === 'function') {
                    |                    window.receiveDataFromMainActivity(payload);
                    |                }
                    |            };
                    |            if (!window.FenbetorFloatButton && typeof FenbetorFloatButton !== 'undefined') {
                    |                window.FenbetorFloatButton = FenbetorFloatButton;
                    |            }
                    |            if (!window.Android && typeof Android !== 'undefined') {
                    |                window.Android = Android;
                    |            }
                    |        }
                    |        return JSON.stringify({
                    |            hasAndroid: !!(typeof Android !== 'undefined' && Android && Android.sendDataToActivity),
                    |            hasWindowAndroid: !!(window.Android && window.Android.sendDataToActivity),
                    |            hasFenbetor: !!(typeof FenbetorFloatButton !== 'undefined' && FenbetorFloatButton && FenbetorFloatButton.sendDataToActivity),
                    |            hasWindowFenbetor: !!(window.FenbetorFloatButton && window.FenbetorFloatButton.sendDataToActivity),
                    |            hasHelper: !!(window.__fenbetorSendToActivity),
                    |            hasReceiveHelper: !!(window.__fenbetorReceiveFromActivity)
                    |        });
                    |    } catch (e) {
                    |        return JSON.stringify({
                    |            bridgeProbeError: String(e && e.message ? e.message : e)
                    |        });
                    |    }
                    |})();
                """.trimMargin()
                // The script defines window.__fenbetorSendToActivity, which calls
                // sendDataToActivity on the first bridge object that has it and returns that
                // object's name, or 'none'. It also defines window.__fenbetorReceiveFromActivity,
                // which calls receiveDataFromActivity and receiveDataFromMainActivity when they
                // are defined. It copies the global bridge objects onto window. It returns a JSON
                // summary of what exists, which is only logged, and script errors are caught and
                // returned in that JSON.
                view?.evaluateJavascript(bridgeProbeJs) { result ->
                    console.log("${TAG}: JS Bridge Probe = $result")
                }

                val bridgePingJs = """
                    |(function() {
                    |    try {
                    |        if (typeof window !== 'undefined' && typeof window.__fenbetorSendToActivity === 'function') {
                    |            return window.__fenbetorSendToActivity(JSON.stringify({ action: 'bridge_probe_ping' }));
                    |        }
                    |        return 'helper_missing';
                    |    } catch (e) {
                    |        return 'ping_error:' + String(e && e.message ? e.message : e);
                    |    }
                    |})();
                """.trimMargin()
                // Sends 'bridge_probe_ping' through the new helper. If the page exposes no helper
                // the result is 'helper_missing'. A ping that reaches sendDataToActivity is
                // answered with "native_bridge_probe_ack", which still waits in the queue until
                // the page reports ready.
                view?.evaluateJavascript(bridgePingJs) { result ->
                    console.log("${TAG}: JS Bridge Ping = $result")
                }

                // 如果有待发送的参数，发送给 WebView
                if (inputParams.isNotEmpty()) {
                    // Delivers the launch payload once and clears it, so a later page-finished
                    // callback has nothing to resend. sendToJs still queues it if the page has not
                    // reported ready.
                    sendToJs(inputParams)
                    inputParams = ""
                }
            }

            // Older signature of the load-error callback; it only logs.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                console.log("${TAG}: WebView 加载错误 (旧API): $description at $failingUrl")
            }
        }

        // 加载 HTML
        val htmlPath = "file:///android_asset/apps/__UNI__A1C689D/www/hybrid/html/floatbutton/index.html"
        // Loads the bundled page from the app's assets. All later traffic goes through the
        // injected helpers and WebAppInterface.
        webView.loadUrl(htmlPath)
    }

    /**
     * JavaScript 接口 - 用于 JS 与 Native 通信
     */
    inner class WebAppInterface {
        /**
         * Alternate entry name that hands the data to sendDataToActivity unchanged.
         */
        @android.webkit.JavascriptInterface
        fun sendDataToMainActivity(data: String) {
            console.log("${TAG}: 收到 WebView 数据(兼容旧接口 sendDataToMainActivity): $data")
            sendDataToActivity(data)
        }

        /**
         * The WebView calls JavascriptInterface methods on a background thread. This exiting check
         * is only a first filter, and the dispatch below is posted with runOnUiThread.
         */
        @android.webkit.JavascriptInterface
        fun sendDataToActivity(data: String) {
            console.log("${TAG}: 收到 WebView 数据: $data")

            if (isExiting || isFinishing || isDestroyed) {
                console.log("${TAG}: 忽略退出阶段的 WebView 数据: $data")
                return
            }

            runOnUiThread {
                try {
                    // A JSON object is dispatched by "action", and an empty or unknown action
                    // falls through to a "cmd" check. Text that is not a JSON object throws here
                    // and reaches the catch block, where a few plain words are still recognised.
                    val json = JSONObject(data)
                    val action = json.optString("action", "")

                    when (action) {
                        "get_button_position" -> {
                            console.log("${TAG}: WebView 请求悬浮按钮位置")
                            val payload = JSONObject().apply {
                                put("action", "get_position")
                            }
                            // Only a request is published here, with no reply in this method. A
                            // "position_response" that later arrives on the subscription is
                            // forwarded to the page.
                            AndroidEventBus.publish("activity_to_native", payload.toString())
                        }
                        "request_screenshot" -> {
                            console.log("${TAG}: WebView 请求截图")
                            // Unlike the bus capture actions, this path goes through
                            // requestScreenCapturePermission. That method may show the first-time
                            // guide and wait 2 seconds before asking.
                            if (ScreenCaptureManager.hasPermission()) {
                                performScreenCapture()
                            } else {
                                requestScreenCapturePermission()
                            }
                        }
                        "hide_button" -> {
                            console.log("${TAG}: WebView 请求隐藏悬浮按钮")
                            val payload = JSONObject().apply {
                                put("action", "hide_button")
                            }
                            AndroidEventBus.publish("activity_to_native", payload.toString())
                        }
                        "show_button" -> {
                            console.log("${TAG}: WebView 请求显示悬浮按钮")
                            val payload = JSONObject().apply {
                                put("action", "show_button")
                            }
                            AndroidEventBus.publish("activity_to_native", payload.toString())
                        }
                        "bridge_client_ready" -> {
                            console.log("${TAG}: WebView bridge client ready")
                            // From here on sendToJs evaluates script directly, and everything
                            // queued earlier is replayed in its original order.
                            isJsClientReady = true
                            flushPendingJsMessages()
                        }
                        "bridge_probe_ping" -> {
                            console.log("${TAG}: WebView bridge probe ping received")
                            val payload = JSONObject().apply {
                                put("event", "native_bridge_probe_ack")
                                put("message", "ok")
                            }
                            // The ack goes through sendToJs like any other message, so the page
                            // only receives it once the ready flag is set.
                            sendToJs(payload.toString())
                        }
                        "open_main_app" -> {
                            openMainApp(json)
                        }
                        "close" -> {
                            console.log("${TAG}: WebView 请求关闭 action=close")
                            exitActivity()
                        }
                        else -> {
                            // "get_current_ocr_result" is handled locally, and any other non-empty
                            // cmd is passed unchanged to FloatButtonNative.forwardWebViewRequest.
                            // A message with neither a known action nor a cmd goes to the shared
                            // listener.
                            val cmd = json.optString("cmd", "")
                            if ("get_current_ocr_result" == cmd) {
                                console.log("${TAG}: WebView 请求当前 OCR 结果")
                                handleCurrentOcrRequest(json)
                                return@runOnUiThread
                            }

                            if (cmd.isNotEmpty()) {
                                console.log("${TAG}: WebView 业务请求: cmd=$cmd，转发给 Vue 层")
                                FloatButtonNative.forwardWebViewRequest(data)
                            } else {
                                console.log("${TAG}: 未知 action: $action，使用旧方式处理")
                                sendEvent(data)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 非 JSON 数据，使用旧的处理方式
                    console.log("${TAG}: 非 JSON 数据，使用旧方式处理: $data")
                    // Fallback for payloads that are not JSON objects. JSONObject("") throws, so
                    // an empty string lands here and closes the activity, just like
                    // "close_activity".
                    when (data) {
                        "close_activity" -> {
                            console.log("${TAG}: 收到关闭命令，退出 Activity")
                            exitActivity()
                        }
                        "ocr" -> {
                            performScreenCapture()
                        }
                        "" -> {
                            // 空字符串，关闭 Activity
                            exitActivity()
                        }
                        else -> {
                            // 其他未知字符串数据，尝试通过 sendEvent 发送
                            sendEvent(data)
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送数据到 JavaScript
     */
    private fun sendToJs(data: String) {
        // 检查 Activity 状态
        if (isExiting || isFinishing || isDestroyed) {
            // Messages sent after exiting begins are dropped, not queued.
            return
        }
        // Before the page reports ready, messages are queued instead of evaluated. With more than
        // 20 waiting, the oldest is removed, so the queue holds at most 20.
        if (!isJsClientReady) {
            pendingJsMessages.add(data)
            if (pendingJsMessages.size > 20) {
                pendingJsMessages.removeAt(0)
            }
            return
        }
        // Evaluation is posted to the WebView's queue, so the script always runs on the UI thread.
        webView.post {
            try {
                // JSONObject.quote turns the payload into a quoted, escaped string literal, for
                // example {"a":1} becomes "{\"a\":1}". The page therefore receives the raw text,
                // not a parsed object.
                val quoted = JSONObject.quote(data)
                val js = """
                    |(function() {
                    |    if (typeof window !== 'undefined' && typeof window.__fenbetorReceiveFromActivity === 'function') {
                    |        window.__fenbetorReceiveFromActivity($quoted);
                    |        return;
                    |    }
                    |    if (typeof receiveDataFromActivity === 'function') {
                    |        receiveDataFromActivity($quoted);
                    |    }
                    |    if (typeof receiveDataFromMainActivity === 'function') {
                    |        receiveDataFromMainActivity($quoted);
                    |    }
                    |})();
                """.trimMargin()
                // The helper installed by onPageFinished takes precedence. Only when it is missing
                // are the page's own global receivers called directly. The script's result is
                // ignored.
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
                console.log("${TAG}: 发送数据到 WebView 异常: ${e.message}")
            }
        }
    }

    /**
     * Copies then clears the queue before replaying it, so the list is not changed while it is
     * iterated. With the ready flag set, each copy goes straight to evaluation in the original
     * order.
     */
    private fun flushPendingJsMessages() {
        if (!isJsClientReady || pendingJsMessages.isEmpty()) {
            return
        }
        val cachedMessages = pendingJsMessages.toList()
        pendingJsMessages.clear()
        cachedMessages.forEach { sendToJs(it) }
    }

    /**
     * 回到主应用并重新激活 APP
     */
    private fun openMainApp(json: JSONObject?) {
        try {
            val relayPayload = JSONObject()
            // Copies every field except "action"; a null request gives "{}". For example,
            // {"action":"open_main_app","page":"x"} becomes {"page":"x"}. From the bus path the
            // "cmd" field is kept.
            json?.keys()?.forEach { key ->
                if ("action" != key) {
                    relayPayload.put(key, json.opt(key))
                }
            }

            // The payload is written to preferences and also added to the launch intent, so it is
            // available both ways. apply() commits the write asynchronously.
            getSharedPreferences(MAIN_APP_ACTION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(MAIN_APP_ACTION_KEY, relayPayload.toString())
                .apply()

            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            // Without a launcher intent the method returns and this activity stays open.
            if (launchIntent == null) {
                console.log("${TAG}: 找不到主应用启动 Intent")
                return
            }

            // With CLEAR_TOP and SINGLE_TOP, a launcher activity that is already running in its
            // task receives the intent instead of being recreated. NEW_TASK starts it from this
            // separate document task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchIntent.putExtra(MAIN_APP_ACTION_KEY, relayPayload.toString())
            startActivity(launchIntent)

            // Exits 500 ms after starting the main app. exitActivity still returns early if a
            // permission request is in progress at that moment.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ exitActivity() }, 500L)
        } catch (e: Exception) {
            console.log("${TAG}: 回到主应用异常: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 请求截图权限
     */
    private fun requestScreenCapturePermission() {
        console.log("${TAG}: 请求截屏权限")
        // Set at once, even on the delayed first-time path, so leaving during the 2-second guide
        // does not close the activity. On API 34 and above the guide is skipped and permission is
        // requested directly.
        isRequestingPermission = true

        // Android 14+: 自动返回整个屏幕，无需引导
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            console.log("${TAG}: Android 14+，自动选择整个屏幕，无需引导")
            // 直接请求权限，不显示任何引导
            doRequestScreenCapturePermission()
            return
        }

        // Android 13 及以下：显示引导提示
        val prefs = getSharedPreferences("ScreenCapturePrefs", android.content.Context.MODE_PRIVATE)
        // "first_time_capture" defaults to true, so the full guide appears once. The flag is
        // written false right after the guide is sent, before any permission result is known.
        val isFirstTime = prefs.getBoolean("first_time_capture", true)

        if (isFirstTime) {
            // 首次请求，发送引导信息给 WebView
            console.log("${TAG}: 首次请求截屏权限，发送引导给 WebView")
            val guideJson = JSONObject().apply {
                put("event", "permission_guide")
                put("type", "first_time")
                put("message", "即将请求屏幕录制权限\n\n请在弹出的对话框中：\n1. 选择「整个屏幕」\n2. 点击「继续」按钮")
                put("tip", "Vivo 手机需要每次手动选择，熟悉后操作很快")
            }
            // The guide may still sit in the queue if the page is not ready. The request follows
            // 2000 ms later either way.
            sendToJs(guideJson.toString())

            // 标记已经引导过
            prefs.edit().putBoolean("first_time_capture", false).apply()

            // 延迟 2 秒后开始请求权限
            webView.postDelayed({
                doRequestScreenCapturePermission()
            }, 2000)
        } else {
            // 非首次请求，直接在 WebView 显示简单提示
            val hintJson = JSONObject().apply {
                put("event", "permission_hint")
                put("message", "请选择「整个屏幕」")
            }
            // Later requests show a short hint and ask straight away.
            sendToJs(hintJson.toString())

            // 直接请求权限
            doRequestScreenCapturePermission()
        }
    }

    /**
     * 执行权限请求
     */
    private fun doRequestScreenCapturePermission() {
        console.log("${TAG}: 开始请求截屏权限")
        isRequestingPermission = true
        // The result is a JSON string with a boolean "granted"; a missing field counts as denied.
        // Text that fails to parse is reported to any pending current-OCR request.
        ScreenCaptureManager.requestPermission(this) { result ->
            console.log("${TAG}: 截屏权限结果: $result")
            // Cleared before the finishing check, so the flag is reset even when the activity is
            // already closing.
            isRequestingPermission = false  // 权限请求完成

            // 检查 Activity 是否已销毁
            if (isFinishing || isDestroyed) {
                console.log("${TAG}: Activity 已销毁，取消截图")
                return@requestPermission
            }

            try {
                val json = JSONObject(result)
                val granted = json.optBoolean("granted", false)
                // On grant, capture waits 500 ms. A pending current-OCR request makes it
                // performScreenCapture(true), so the result answers that request instead of going
                // to the page.
                if (granted) {
                    console.log("${TAG}: 截屏权限已授予")
                    // 发送成功消息给 WebView
                    val successJson = JSONObject().apply {
                        put("event", "permission_success")
                        put("message", "权限已授予，正在截图...")
                    }
                    sendToJs(successJson.toString())

                    // 延迟 500ms 后截图
                    webView.postDelayed({
                        // 再次检查 Activity 是否已销毁
                        if (!isFinishing && !isDestroyed) {
                            if (pendingCurrentOcrRequest != null) {
                                performScreenCapture(true)
                            } else {
                                performScreenCapture()
                            }
                        } else {
                            console.log("${TAG}: Activity 已销毁，取消延迟截图")
                        }
                    }, 500)
                } else {
                    console.log("${TAG}: 截屏权限被拒绝")
                    // 发送错误消息给 WebView
                    val errorJson = JSONObject().apply {
                        put("event", "permission_denied")
                        put("message", "权限被拒绝")
                    }
                    sendToJs(errorJson.toString())
                    // Besides "permission_denied" to the page, a pending current-OCR request gets
                    // an error reply so it is settled and cleared.
                    respondCurrentOcrError("权限被拒绝")
                }
            } catch (e: Exception) {
                console.log("${TAG}: 解析权限结果异常: ${e.message}")
                respondCurrentOcrError(e.message ?: "解析权限结果异常")
            }
        }
    }

    /**
     * 执行截图
     */
    private fun performScreenCapture(forCurrentOcr: Boolean = false) {
        console.log("${TAG}: 执行截图")

        // 检查 Activity 是否已销毁
        if (isFinishing || isDestroyed) {
            console.log("${TAG}: Activity 已销毁，取消截图")
            return
        }

        // 标记正在截图
        isCapturing = true

        // Only a forCurrentOcr call uses the pending request. It is deep-copied through its string
        // form, so later changes to the field do not alter this capture. currentOcrSource keeps
        // the original reference for the identity check below.
        val currentOcrSource = if (forCurrentOcr) pendingCurrentOcrRequest else null
        val currentOcrRequest = currentOcrSource?.let { JSONObject(it.toString()) }

        // 截图前隐藏 WebView
        webView.visibility = WebView.INVISIBLE

        // 隐藏悬浮按钮
        val hideButton = JSONObject().apply {
            put("action", "hide_button")
        }
        // The WebView is made invisible and the floating button is asked to hide, over the bus and
        // through the listener, so neither is in the screenshot. The capture starts 100 ms later.
        AndroidEventBus.publish("activity_to_native", hideButton.toString())
        sendEvent("hidebtn")

        // 延迟 100ms 后截图
        webView.postDelayed({
            ScreenCaptureManager.capture(this) { result ->
                console.log("${TAG}: 截图结果: $result")

                // Cleared first in the callback so the retry check at the end sees the capture as
                // finished. Visibility is restored through runOnUiThread because this callback's
                // thread is not assumed.
                isCapturing = false

                runOnUiThread {
                    webView.visibility = WebView.VISIBLE
                }

                try {
                    val json = JSONObject(result)
                    val success = json.optBoolean("success", false)

                    if (success) {
                        // Taken from the OCR request when there is one, otherwise from inputParams
                        // if it still holds JSON. Anything else, such as inputParams already
                        // cleared by onPageFinished or unparsable text, gives "".
                        val dragSessionId = try {
                            when {
                                currentOcrRequest != null -> currentOcrRequest.optString("dragSessionId", "")
                                inputParams.isNotEmpty() -> JSONObject(inputParams).optString("dragSessionId", "")
                                else -> ""
                            }
                        } catch (_: Exception) {
                            ""
                        }

                        if (currentOcrRequest != null) {
                            // Clears the pending request only if it is still the object this
                            // capture started with. A newer one stored meanwhile by
                            // handleCurrentOcrRequest survives and is retried at the end of this
                            // callback.
                            if (pendingCurrentOcrRequest === currentOcrSource) pendingCurrentOcrRequest = null
                            // One-shot "ocr" command carrying the file path and the request's
                            // event. mode defaults to "native_text", and withLayout and useCache
                            // default to false.
                            val forwardRequest = JSONObject().apply {
                                put("cmd", "ocr")
                                put("event", currentOcrRequest.optString("event", ""))
                                put("once", true)
                                put("filePath", json.optString("filePath", ""))
                                put("mode", currentOcrRequest.optString("mode", "native_text"))
                                put("withLayout", currentOcrRequest.optBoolean("withLayout", false))
                                put("useCache", currentOcrRequest.optBoolean("useCache", false))
                            }
                            console.log("${TAG}: 截图成功，转发 OCR 请求给 Vue 层")
                            FloatButtonNative.forwardWebViewRequest(forwardRequest.toString())
                        } else {
                        // Plain capture: the raw result goes to the page. A "capture_success"
                        // summary with file path, width, height and dragSessionId is published on
                        // the bus.
                        console.log("${TAG}: 截图成功，准备识别...")

                        // 将完整的JSON响应发送到 WebView（包含 filePath）
                        sendToJs(result)

                        // 同时通知主应用截图成功（包含 filePath 和 dragSessionId）
                        val successJson = JSONObject().apply {
                            put("event", "capture_success")
                            put("status", "ok")
                            put("message", "截图成功")
                            put("data", JSONObject().apply {
                                put("filePath", json.optString("filePath", ""))
                                put("width", json.optInt("width"))
                                put("height", json.optInt("height"))
                                put("dragSessionId", dragSessionId)
                            })
                        }
                        AndroidEventBus.publish("activity_to_native", successJson.toString())
                        }
                    } else {
                        val error = json.optString("message", "未知错误")
                        if (currentOcrRequest != null) {
                            console.log("${TAG}: 截图失败: $error")
                            respondCurrentOcrError(error)
                        } else {
                            // Without an OCR request, a failed capture finishes this instance. 300
                            // ms later it starts a new one through the application context, with
                            // needCapture true and a "new_word_position"/"pause" payload, so the
                            // new instance checks permission again on start. The application
                            // context is used because this activity is finishing.
                            console.log("${TAG}: 截图失败: $error，关闭当前 Activity 并立即重新请求权限")

                            val appContext = applicationContext
                            val repeatParams = JSONObject().apply {
                                put("action", "new_word_position")
                                put("event", "pause")
                            }.toString()

                            finish()

                            // 稍作延迟后拉起新的 Activity
                            Handler(Looper.getMainLooper()).postDelayed({
                                val newIntent = createIntent(appContext, true, repeatParams)
                                appContext.startActivity(newIntent)
                                console.log("${TAG}: 新 Activity 已启动，将重新请求截屏权限")
                            }, 300L)
                        }
                    }
                } catch (e: Exception) {
                    console.log("${TAG}: 处理截图结果异常: ${e.message}")
                    // Only a current-OCR request gets an error reply here; a plain capture just
                    // logs.
                    if (currentOcrRequest != null) {
                        respondCurrentOcrError(e.message ?: "处理截图结果异常")
                    }
                }

                // 显示悬浮按钮
                val showButton = JSONObject().apply {
                    put("action", "show_button")
                }
                // Runs after every outcome, success, failure or parse error, so the floating
                // button is always asked to reappear.
                AndroidEventBus.publish("activity_to_native", showButton.toString())
                sendEvent("showbtn")

                runOnUiThread {
                    // Retries a request that arrived during the capture, unless another capture
                    // has started or the activity is closing.
                    pendingCurrentOcrRequest?.let { if (!isCapturing && !isFinishing && !isDestroyed) handleCurrentOcrRequest(it) }
                }
            }
        }, 100)
    }

    /**
     * The latest request replaces any earlier pending one, stored as a copy. While a capture runs
     * it waits for that capture's callback to retry. Otherwise it captures directly, or goes
     * through the guided permission request, whose grant path then captures for this request.
     */
    private fun handleCurrentOcrRequest(request: JSONObject) {
        pendingCurrentOcrRequest = JSONObject(request.toString())

        if (isCapturing) {
            console.log("${TAG}: 当前正在截图，等待当前流程结束")
            return
        }

        if (ScreenCaptureManager.hasPermission()) {
            performScreenCapture(true)
        } else {
            requestScreenCapturePermission()
        }
    }

    /**
     * Sends {"event":<request event>,"status":"error","result":{"error":msg}} to the page and
     * clears the pending request. A request with no event is cleared without a reply, and with no
     * pending request nothing happens.
     */
    private fun respondCurrentOcrError(error: String) {
        val pendingRequest = pendingCurrentOcrRequest ?: return
        val event = pendingRequest.optString("event", "")
        if (event.isEmpty()) {
            pendingCurrentOcrRequest = null
            return
        }

        val failurePayload = JSONObject().apply {
            put("event", event)
            put("status", "error")
            put("result", JSONObject().apply {
                put("error", error)
            })
        }
        pendingCurrentOcrRequest = null
        sendToJs(failurePayload.toString())
    }

    /**
     * 处理 Activity 结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        console.log("${TAG}: onActivityResult requestCode=$requestCode, resultCode=$resultCode")

        // Every result goes to ScreenCaptureManager.onActivityResult together with this activity;
        // there is no filtering by request code here.
        ScreenCaptureManager.onActivityResult(requestCode, resultCode, data, this)
    }

    /**
     * 退出 Activity
     * @param immediate 是否立即退出（不使用 webView.post，用于后台退出场景）
     */
    private fun exitActivity(immediate: Boolean = false) {
        // Guards run in order: a running permission request, an activity already finishing, then a
        // repeated call, and each returns without exiting. After them, the queue, ready flag and
        // pending OCR request are reset, and the listener receives "".
        console.log("${TAG}: exitActivity invoked")

        // 如果正在请求权限，不退出
        if (isRequestingPermission) {
            console.log("${TAG}: 正在请求权限，不退出")
            return
        }

        // 检查 Activity 状态，避免重复执行
        if (isFinishing || isDestroyed) {
            console.log("${TAG}: Activity 已在关闭流程中")
            return
        }

        if (isExiting) {
            console.log("${TAG}: exitActivity 已执行，忽略重复调用")
            return
        }

        isExiting = true
        console.log("${TAG}: 退出 Activity")
        isJsClientReady = false
        pendingJsMessages.clear()
        pendingCurrentOcrRequest = null
        sendEvent("")

        // 后台退出场景：立即执行，不延迟
        if (immediate) {
            console.log("${TAG}: 立即退出 Activity（后台退出路径）")
            try {
                webView.stopLoading()
            } catch (e: Exception) {
                console.log("${TAG}: 后台退出 stopLoading 异常: ${e.message}")
            }
            try {
                // finishAndRemoveTask closes the document task created by createIntent and removes
                // it from recents. finish() is the fallback if it throws.
                finishAndRemoveTask()
                console.log("${TAG}: immediate finish called")
                applyFadeExitTransition()
            } catch (e: Exception) {
                console.log("${TAG}: immediate exit 异常: ${e.message}")
                finish()
                applyFadeExitTransition()
            }
            return
        }

        // 使用 WebView.post 在 WebView 的消息队列中执行
        webView.post {
            console.log("${TAG}: exitActivity webView.post start")

            // 先停止 WebView 加载并清空页面
            try {
                webView.stopLoading()
                webView.loadUrl("about:blank")  // 清空 WebView
            } catch (e: Exception) {
                console.log("${TAG}: 关闭前清理 WebView 异常: ${e.message}")
            }

            try {
                finishAndRemoveTask()
                console.log("${TAG}: finish called")
                applyFadeExitTransition()
            } catch (e: Exception) {
                console.log("${TAG}: 退出 Activity 异常: ${e.message}")
                // 退出失败时直接 finish
                finish()
                applyFadeExitTransition()
            }
        }
    }

    /**
     * The enter and exit helpers apply the same fade pair. The exit helper is called right after
     * finishing, so the fade applies to the closing transition.
     */
    private fun applyFadeEnterTransition() {
        try {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } catch (e: Exception) {
            console.log("${TAG}: applyFadeEnterTransition 异常: ${e.message}")
        }
    }

    private fun applyFadeExitTransition() {
        try {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } catch (e: Exception) {
            console.log("${TAG}: applyFadeExitTransition 异常: ${e.message}")
        }
    }

    /**
     * 离开界面时立即隐藏窗口并屏蔽触摸与焦点。
     */
    private fun hideWindowImmediately() {
        // Blocks touch and focus and makes the content fully transparent, so a paused instance
        // neither shows nor takes input. restoreWindowImmediately undoes each of these steps.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

            if (::webView.isInitialized) {
                webView.visibility = View.INVISIBLE
                webView.alpha = 0f
            }

            window.decorView?.alpha = 0f
            console.log("${TAG}: 窗口已立即隐藏")
        } catch (e: Exception) {
            console.log("${TAG}: hideWindowImmediately 异常: ${e.message}")
        }
    }

    private fun restoreWindowImmediately() {
        try {
            clearExitWindowFlags()
            if (::webView.isInitialized) {
                webView.visibility = View.VISIBLE
                webView.alpha = 1f
            }
            window.decorView?.alpha = 1f
            console.log("${TAG}: 窗口已恢复显示")
        } catch (e: Exception) {
            console.log("${TAG}: restoreWindowImmediately 异常: ${e.message}")
        }
    }

    /**
     * Removes the two input-blocking flags set by hideWindowImmediately. It is called on creation,
     * on restore, and from onResume while exiting.
     */
    private fun clearExitWindowFlags() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } catch (e: Exception) {
            console.log("${TAG}: clearExitWindowFlags 异常: ${e.message}")
        }
    }

    /**
     * Hides the window but does not exit. It is skipped during a permission request or capture,
     * and once the activity is already closing.
     */
    override fun onPause() {
        super.onPause()
        console.log("${TAG}: onPause - Activity 暂停")
        
        // 权限请求和截屏过程中不隐藏
        if (isRequestingPermission || isCapturing) {
            console.log("${TAG}: 正在请求权限或截图中，onPause 不隐藏")
            return
        }
        
        if (!isExiting && !isFinishing && !isDestroyed) {
            hideWindowImmediately()
        } else {
            console.log("${TAG}: Activity 已在退出流程中，onPause 不重复处理")
        }
    }

    /**
     * Only arms shouldExitOnNextResume, and not during a permission request, capture or exit.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        console.log("${TAG}: onUserLeaveHint - 用户离开当前 Activity")
        
        // 权限请求和截屏过程中不退出
        if (isRequestingPermission || isCapturing || isExiting) {
            console.log("${TAG}: 关键流程中，不设置 onResume 自动退出")
            return
        }
        
        // 设置标记：下次 onResume 时退出
        shouldExitOnNextResume = true
        console.log("${TAG}: 已设置 onResume 自动退出")
    }

    /**
     * Any stop outside a permission request or capture closes the activity immediately, so moving
     * away ends the session.
     */
    override fun onStop() {
        super.onStop()
        console.log("${TAG}: onStop - Activity 进入后台")

        // 权限请求和截屏过程中不退出
        if (isRequestingPermission || isCapturing) {
            console.log("${TAG}: 正在请求权限或截图中，不退出")
            return
        }

        console.log("${TAG}: 非关键操作中，自动退出")

        // 应用进入后台，立即退出 Activity（不使用 webView.post）
        exitActivity(immediate = true)
    }

    /**
     * If the leave flag is armed and no request, capture or exit is running, the window is hidden
     * and the activity exits. Otherwise the window is restored, or only the input-blocking flags
     * are cleared when exiting.
     */
    override fun onResume() {
        super.onResume()
        
        // 检查是否标记了需要退出（用户离开后又返回的情况）
        if (shouldExitOnNextResume && !isRequestingPermission && !isCapturing && !isExiting) {
            console.log("${TAG}: onResume 检测到用户离开后又返回，立即退出")
            shouldExitOnNextResume = false
            hideWindowImmediately()
            exitActivity(immediate = true)
            return
        }
        
        if (!isExiting && !isFinishing && !isDestroyed) {
            restoreWindowImmediately()
        } else {
            clearExitWindowFlags()
        }
        console.log("${TAG}: onResume - Activity 回到前台")
    }

    /**
     * Unsubscribes from the bus topic and publishes "activity_closed" on "activity_to_native". The
     * WebView is destroyed only if it was created, and errors there are logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        console.log("${TAG}: ========== onDestroy ==========")

        // 取消 EventBus 订阅
        AndroidEventBus.unsubscribe("native_to_activity")
        console.log("${TAG}: 已取消 EventBus 订阅")

        // 发送 Activity 关闭通知
        val notifyJson = JSONObject().apply {
            put("action", "activity_closed")
        }
        AndroidEventBus.publish("activity_to_native", notifyJson.toString())

        // 如果 WebView 已创建，进行销毁
        if (::webView.isInitialized) {
            try {
                webView.removeAllViews()
                webView.destroy()
                console.log("${TAG}: WebView 已销毁")
            } catch (e: Exception) {
                console.log("${TAG}: 销毁 WebView 异常: ${e.message}")
            }
        }

        console.log("${TAG}: Activity 清理完成")
    }
}
