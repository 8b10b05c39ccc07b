/*
 * Turns FloatingButtonManager callbacks into events: clicks, long presses, moves and pauses all go
 * out through sendEvent, and moves and pauses also send position JSON toward the activity. State
 * lives in FloatButtonNative fields: lastMoveX, lastMoveY and lastMoveStatus for deduplication,
 * currentDragSessionId, and dragRecognitionTriggered. A move with status 1 creates the drag
 * session ID that later move, click and long-press events include when it is non-empty.
 * Activity-bound data goes over the "native_to_activity" bus topic when that topic has a
 * subscriber. Otherwise ScreenStartActivity is started with the JSON as params.
 */
package io.fenbetor.floatbutton

import io.dcloud.uts.console

import org.json.JSONObject

/**
 * 悬浮按钮事件转发器
 * 将 FloatingButtonManager 的回调转换为 EventBus 事件
 */
class FloatButtonNativeInitClosure4 : FloatingButtonManager.OnFloatingIconEventListener {
    
    override fun onIconClicked() {
        console.log("FloatButtonNative: 点击事件")
        // The result activity is ensured before the event is sent. The dragSessionId key is added
        // only when a session exists, so a click with no earlier drag sends an empty object.
        FloatButtonNative.ensureResultActivityForEvent("click")
        val clickData = JSONObject()
        if (FloatButtonNative.currentDragSessionId.length > 0) {
            clickData.put("dragSessionId", FloatButtonNative.currentDragSessionId)
        }
        FloatButtonNative.sendEvent("click", "ok", "悬浮按钮被点击", clickData)
    }
    
    override fun onIconClickedLong() {
        console.log("FloatButtonNative: 长按事件")
        // Same flow as a click, keyed "longclick".
        FloatButtonNative.ensureResultActivityForEvent("longclick")
        val longClickData = JSONObject()
        if (FloatButtonNative.currentDragSessionId.length > 0) {
            longClickData.put("dragSessionId", FloatButtonNative.currentDragSessionId)
        }
        FloatButtonNative.sendEvent("longclick", "ok", "悬浮按钮被长按", longClickData)
    }
    
    override fun onIconMoved(status: Int, overlayRect: Map<String, Int>) {
        // status: 1=开始拖动, 2=拖动中, 3=结束拖动
        try {
            // The status bar height is converted to CSS units with the pixel ratio and added to y
            // only. Missing x or y keys default to 0.
            val statusBarHeight = FloatButtonNative.getStatusBarHeight(FloatButtonNative.appContext)
            val dpr = FloatButtonNative.getDevicePixelRatio(FloatButtonNative.appContext)
            val cssStatusBarHeight = FloatButtonNative.pxToCss(statusBarHeight, dpr)
            val x = overlayRect["x"] ?: 0
            val y = (overlayRect["y"] ?: 0) + cssStatusBarHeight

            // 位置和状态都没有变化则跳过
            if (x == FloatButtonNative.lastMoveX && y == FloatButtonNative.lastMoveY && status == FloatButtonNative.lastMoveStatus) {
                return
            }

            FloatButtonNative.lastMoveX = x
            FloatButtonNative.lastMoveY = y
            FloatButtonNative.lastMoveStatus = status

            when (status) {
                1 -> { // 开始拖动
                    // Each drag start creates a new session ID and resets the pause detector, so
                    // pause detection begins fresh for every drag.
                    val sessionId = FloatButtonNative.createNewDragSessionId()
                    FloatButtonNative.intentPauseDetector?.reset()
                    try {
                        FloatButtonNative.appContext?.let { context ->
                            val startData = JSONObject().apply {
                                put("event", "move")
                                put("status", 1)
                                put("dragSessionId", sessionId)
                                put("x", x)
                                put("y", y)
                                put("w", overlayRect["w"] ?: 0)
                                put("h", overlayRect["h"] ?: 0)
                            }
                            // With a subscriber on "native_to_activity", the start data goes
                            // through sendMoveToWebView. Without one, ScreenStartActivity is
                            // launched without capture, carrying the start JSON. Errors here are
                            // only logged, and the sendEvent below still runs.
                            if (AndroidEventBus.hasSubscriber("native_to_activity")) {
                                FloatButtonNative.sendMoveToWebView(startData.toString())
                            } else {
                                context.startActivity(
                                    ScreenStartActivity.createIntent(
                                        context = context,
                                        needCapture = false,
                                        params = startData.toString()
                                    )
                                )
                            }
                        }
                    } catch (intentError: Exception) {
                        console.log("FloatButtonNative: move-start 处理异常: ${intentError.message}")
                    }
                }

                2 -> { // 拖动过程
                    // Intermediate positions are fed to the pause detector as floats, using the
                    // already shifted y.
                    FloatButtonNative.intentPauseDetector?.handleMovePulse(x.toFloat(), y.toFloat())
                }

                3 -> { // 结束拖动
                    FloatButtonNative.intentPauseDetector?.reset()
                }
            }

            // Status 1 was delivered in the branch above, so only other statuses reach
            // sendMoveToWebView here. Every move that is not skipped, including status 1, is also
            // passed to sendEvent below, in a payload without the "event" key.
            if (status != 1) {
                val data = JSONObject().apply {
                    put("event", "move")
                    put("status", status)
                    if (FloatButtonNative.currentDragSessionId.length > 0) {
                        put("dragSessionId", FloatButtonNative.currentDragSessionId)
                    }
                    put("x", x)
                    put("y", y)
                    put("w", overlayRect["w"] ?: 0)
                    put("h", overlayRect["h"] ?: 0)
                }
                FloatButtonNative.sendMoveToWebView(data.toString())
            }

            val data = JSONObject().apply {
                put("status", status)
                if (FloatButtonNative.currentDragSessionId.length > 0) {
                    put("dragSessionId", FloatButtonNative.currentDragSessionId)
                }
                put("x", x)
                put("y", y)
                put("w", overlayRect["w"] ?: 0)
                put("h", overlayRect["h"] ?: 0)
            }
            FloatButtonNative.sendEvent("move", "ok", "悬浮按钮移动", data)
        } catch (e: java.lang.Exception) {
            console.log("FloatButtonNative: 移动事件处理异常: ${e.message}")
        }
    }
    
    override fun onIconPausedWithData(data: Map<String, Any?>) {
        // 停留时复用当前拖动会话 ID，只有首次停留需要截图
        val sessionId = FloatButtonNative.ensureDragSessionId()
        // The first pause sets dragRecognitionTriggered, so shouldCapture is true only when the
        // flag was false before this call.
        val wasTriggered = FloatButtonNative.dragRecognitionTriggered
        val shouldCapture = !wasTriggered
        if (!wasTriggered) {
            FloatButtonNative.dragRecognitionTriggered = true
        }
        val statusBarHeight = FloatButtonNative.getStatusBarHeight(FloatButtonNative.appContext)
        val dpr = FloatButtonNative.getDevicePixelRatio(FloatButtonNative.appContext)
        val cssStatusBarHeight = FloatButtonNative.pxToCss(statusBarHeight, dpr)
        
        // 发送带位置数据的停留事件（适配 WebView 时也需要 x, y, w, h）
        val eventData = JSONObject().apply {
            put("x", data["x"])
            // A y that is not an Int becomes 0 before the CSS status bar height is added. The
            // other size fields are copied as given, and overlayRect is nested only when it is a
            // map.
            put("y", (data["y"] as? Int ?: 0) + cssStatusBarHeight)  // 加上状态栏的 css 高度
            put("w", data["w"])
            put("h", data["h"])
            put("width", data["width"])
            put("height", data["height"])
            
            data["overlayRect"]?.let { rect ->
                if (rect is Map<*, *>) {
                    put("overlayRect", JSONObject().apply {
                        put("x", rect["x"])
                        put("y", (rect["y"] as? Int ?: 0) + cssStatusBarHeight) // 加上状态栏的 css 高度
                        put("w", rect["w"])
                        put("h", rect["h"])
                        put("width", rect["width"])
                        put("height", rect["height"])
                    })
                }
            }
            put("dragSessionId", sessionId)
            put("shouldCapture", shouldCapture)
        }
        FloatButtonNative.sendEvent("pause", "ok", "悬浮按钮停留", eventData)
        
        // 通知 Activity 新的取词位置
        try {
            // Returning here or at the overlayRect check leaves the pause event already sent, but
            // the activity is not notified.
            val context = FloatButtonNative.appContext ?: run {
                console.log("FloatButtonNative: appContext 为 null，无法操作")
                return
            }
            val overlayRect = data["overlayRect"] as? Map<*, *> ?: run {
                console.log("FloatButtonNative: overlayRect 数据为空，无法启动 Activity")
                return
            }
            
            val x = overlayRect["x"] as? Int ?: 0
            val y = overlayRect["y"] as? Int ?: 0
            val w = overlayRect["w"] as? Int ?: 0
            val h = overlayRect["h"] as? Int ?: 0

            // 转为物理像素，原始 y 未包含状态栏高度
            val xPx = (x * dpr).toInt()
            val yPx = (y * dpr).toInt()
            val wPx = (w * dpr).toInt()
            val hPx = (h * dpr).toInt()

            
            val activityData = JSONObject().apply {
                put("action", "new_word_position")
                put("event", "pause")
                put("x", xPx)
                put("y", yPx + statusBarHeight) // 加上状态栏的物理像素高度
                put("w", wPx)
                put("h", hPx)
                put("dragSessionId", sessionId)
                put("shouldCapture", shouldCapture)
            }
            
            
            // Same routing as a drag start: publish to the listening activity, or launch it with
            // the JSON as params when nothing is subscribed.
            if (AndroidEventBus.hasSubscriber("native_to_activity")) {
                AndroidEventBus.publish("native_to_activity", activityData.toString())
            } else {
                context.startActivity(
                    ScreenStartActivity.createIntent(
                        context = context,
                        needCapture = false,
                        params = activityData.toString()
                    )
                )
            }
        } catch (e: java.lang.Exception) {
            console.log("FloatButtonNative: 处理停留事件异常: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Does nothing. Pause handling in this class happens only in onIconPausedWithData.
     */
    override fun onIconPaused(x: Int, y: Int, w: Int, h: Int) {
        // 由 onIconPausedWithData 处理
    }
}
