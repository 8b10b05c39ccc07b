/*
 * Bridges a scripting layer and native Android code for a floating overlay button. init stores an
 * event callback and the application context, checks overlay permission, subscribes to the
 * "activity_to_native" bus channel, and creates the button manager and a pause detector. When the
 * detector fires, it reports the drag position and asks the result screen to capture. Events go
 * out through sendEvent, which builds event/status/message JSON and posts it to the main thread
 * for the callback; capture, move and data requests are published on "native_to_activity" only
 * when that channel has a subscriber, which the code takes as the result screen being open. The
 * drag session fields are shared state, reset by createNewDragSessionId and by the
 * "activity_closed" message, and remove clears the manager, detector and callback so that a later
 * init builds them again.
 */
package io.fenbetor.floatbutton

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.dcloud.uts.console

import org.json.JSONObject

/**
 * 悬浮按钮原生插件
 * 通过 UTS 原生插件机制提供悬浮按钮功能
 */
object FloatButtonNative {
	
	/**
	 * Prefixes every console log line written by this object.
	 */
	private const val TAG = "FloatButtonNative"
	
	/**
	 * 全局 Application Context 引用
	 * 在 init 方法执行时获取
	 * 用于启动 Activity
	 */
	internal var appContext: Context? = null
	
	/**
	 * 存储原生悬浮按钮管理器的引用
	 * 用于在后续方法调用时操作同一个按钮实例
	 */
	private var floatingButtonManager: FloatingButtonManager? = null

    /** 意图停留检测器 */
    internal var intentPauseDetector: IntentPauseDetector? = null
	
	/**
	 * 全局事件回调函数
	 * 用于将原生层的事件发送到 UTS 层进行统一处理
	 */
	private var eventCallback: ((String) -> Unit)? = null
	
	/**
	 * Vue 层请求回调函数
	 * 用于将 WebView 的请求消息转发到 Vue 层
	 */
	private var webViewRequestCallback: ((String) -> Unit)? = null
	
	/** 拖拽会话序列号（确保递增，避免同一时间生成相同ID） */
	private var dragSessionSeq: Int = 0
	
	/**
	 * 当前拖拽会话ID
	 * 用于确保拖拽事件和触发方法使用相同的会话标识
	 */
	internal var currentDragSessionId: String = ""
	
	/**
	 * 确保拖拽会话ID存在；若当前没有，则创建一个新的。
	 */
	internal fun ensureDragSessionId(): String {
		// An existing ID is returned unchanged, so repeated calls during one drag share a value;
		// only an empty ID creates a new one, and the counter bump keeps two IDs made in the same
		// millisecond apart, e.g. counter 3 yields an ID ending in "_4".
		if (currentDragSessionId.isEmpty()) {
			// 使用序列号避免同一毫秒内的ID冲突
			currentDragSessionId = "system_drag_${System.currentTimeMillis()}_${++dragSessionSeq}"
		}
		return currentDragSessionId
	}
	
	/**
	 * Last move coordinates, copied into the intent_pause event; -1 is the value set at each new
	 * session, so it stands for no move recorded since then.
	 */
	internal var lastMoveX: Int = -1
	internal var lastMoveY: Int = -1
	/**
	 * Reset to -1 together with the coordinates whenever a new session starts.
	 */
	internal var lastMoveStatus: Int = -1
    /**
     * Set true when a pause trigger fires, and cleared by a new session or by the
     * "activity_closed" message.
     */
    internal var dragRecognitionTriggered: Boolean = false
	
	/**
	 * 生成新的拖拽会话ID（使用全局序列号避免重复）
	 */
	internal fun createNewDragSessionId(): String {
		// Unlike ensureDragSessionId this always overwrites the ID and clears the move fields and
		// trigger flag, so calling it mid-drag starts a fresh session.
		currentDragSessionId = "system_drag_${System.currentTimeMillis()}_${++dragSessionSeq}"
		// 重置拖拽状态，准备接收新的拖拽事件
        dragRecognitionTriggered = false
		lastMoveX = -1
		lastMoveY = -1
		lastMoveStatus = -1
		return currentDragSessionId
	}
	
	/**
	 * 当结果页未打开时，启动 ScreenStartActivity 以处理从悬浮球触发的操作。
	 */
	internal fun ensureResultActivityForEvent(eventName: String) {
		try {
			// A subscriber on "native_to_activity" is taken to mean the result screen is already
			// running, so nothing is launched and no second copy is started.
			if (AndroidEventBus.hasSubscriber("native_to_activity")) {
				return
			}
			val ctx = appContext
			if (ctx == null) {
				console.log("${TAG}: ${eventName} 时 appContext 为 null，无法启动结果页")
				return
			}
			// The event name goes under both "action" and "event"; dragSessionId is added only
			// when a session exists.
			val payload = JSONObject().apply {
				put("action", eventName)
				put("event", eventName)
				if (currentDragSessionId.isNotEmpty()) {
					put("dragSessionId", currentDragSessionId)
				}
			}
			console.log("${TAG}: ${eventName} 时结果页未打开，启动 ScreenStartActivity")
			// Started from the stored application context, with the payload passed to createIntent
			// as a string.
			ctx.startActivity(ScreenStartActivity.createIntent(ctx, false, payload.toString()))
		} catch (e: Exception) {
			// Failures are logged and swallowed; the caller receives no event.
			console.log("${TAG}: ${eventName} 时启动结果页异常: ${e.message}")
		}
	}
	
	/**
	 * 获取手机状态栏高度
	 * 
	 * @param context Context 上下文
	 * @return 状态栏高度（像素），失败返回默认高度
	 */
	internal fun getStatusBarHeight(context: Context?): Int {
		// A null context returns 0, unlike the density-scaled fallback below.
		if (context == null) {
			return 0
		}
		try {
			val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
			// getIdentifier returns 0 when the system resource is absent, which falls through to
			// the default height.
			if (resourceId > 0) {
				return context.resources.getDimensionPixelSize(resourceId)
			}
		} catch (e: Exception) {
			console.log("${TAG}: 获取状态栏高度失败: ${e.message}")
		}
		// 默认状态栏高度（像素值，而非dp）
		val density = context.resources.displayMetrics.density
		val defaultHeightDp = 25
		// Fallback of 25 dp converted to pixels: at density 3.0 this gives 75 px.
		return (defaultHeightDp * density).toInt()
	}
	
	/**
	 * 获取设备像素比（devicePixelRatio）
	 * 用于将物理像素（px）转换为CSS像素（dp/rpx）
	 * 
	 * @param context Context 上下文
	 * @return 设备像素比，失败返回1.0
	 */
	internal fun getDevicePixelRatio(context: Context?): Float {
		// Returning 1.0 here keeps a division by the ratio, as in pxToCss, an identity scale.
		if (context == null) {
			return 1.0f
		}
		try {
			return context.resources.displayMetrics.density
		} catch (e: Exception) {
			console.log("${TAG}: 获取设备像素比失败: ${e.message}")
			return 1.0f
		}
	}
	
	/**
	 * 检查悬浮窗权限
	 * 
	 * @param context Android Context
	 * @return Boolean 是否有悬浮窗权限
	 */
	fun checkPermission(context: Context): Boolean {
		return Settings.canDrawOverlays(context)
	}
	
	/**
	 * 请求悬浮窗权限（简单版本）
	 * 跳转到系统设置页面请求悬浮窗权限
	 * 
	 * @param context Android Context
	 */
	fun requestPermission(context: Context) {
		try {
			val intent = Intent(
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:${context.packageName}")
			)
			// Required because the context may not be an Activity; starting an activity from a
			// non-Activity context without a new-task flag throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
			console.log("${TAG}: 跳转到悬浮窗权限设置页面")
		} catch (e: Exception) {
			console.log("${TAG}: 请求悬浮窗权限失败: ${e.message}")
		}
	}
	
	/**
	 * 请求悬浮窗权限（带回调）
	 * 跳转到系统设置页面请求悬浮窗权限
	 * 返回请求结果
	 * 
	 * @param activity Android Activity（用于打开设置页面和获取 context）
	 * @param callback 回调函数，返回请求结果 JSON 字符串
	 */
	fun requestPermissionWithCallback(
		activity: Activity,
		callback: (String) -> Unit
	) {
		try {
			console.log("${TAG}: 开始请求悬浮窗权限")
			
			// 检查当前权限状态
			if (Settings.canDrawOverlays(activity)) {
				// Already granted: the callback runs at once with granted true, and no settings
				// page opens.
				val jsonStr = JSONObject().apply {
					put("granted", true)
					put("message", "悬浮窗权限已授予")
				}.toString()
				callback(jsonStr)
				return
			}
			
			// 权限未授予，跳转到设置页面
			val intent = Intent(
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:${activity.packageName}")
			)
			// Launched from the activity itself, so no new-task flag is added here.
			activity.startActivity(intent)
			
			// 返回结果，告知前端已跳转到设置页面
			// 注意：实际权限状态需要前端在返回应用后再次检查
			val jsonStr = JSONObject().apply {
				// granted false here only means the settings page was opened; the user's choice is
				// unknown when the callback runs, hence needManualCheck.
				put("granted", false)
				put("message", "已跳转到设置页面，请手动开启悬浮窗权限")
				put("needManualCheck", true)  // 标记需要手动检查权限
			}.toString()
			callback(jsonStr)
			
		} catch (e: Exception) {
			console.log("${TAG}: 请求悬浮窗权限异常: ${e.message}")
			// Even on an exception the caller still gets JSON with granted false plus an error
			// field.
			val jsonStr = JSONObject().apply {
				put("granted", false)
				put("error", e.message ?: "未知错误")
				put("message", "请求权限时发生异常: ${e.message}")
			}.toString()
			callback(jsonStr)
		}
	}
	
	/**
	 * 初始化原生悬浮按钮
	 * 通过事件方式返回初始化结果
	 * 
	 * @param context Android Context
	 * @param callback 事件回调函数，用于发送初始化结果到 UTS 层
	 */
	fun init(context: Context, callback: (String) -> Unit) {
		try {
			// Stored before the permission check so that the fail event below reaches the caller,
			// since sendEvent reads this field.
			eventCallback = callback
			
			// 保存 Application Context，用于启动 Activity
			appContext = context.applicationContext
			
			// 权限检查
			if (!checkPermission(context)) {
				console.log("${TAG}: 没有悬浮窗权限")
				// Returns before anything is created, so init can be called again once permission
				// is granted.
				sendEvent("init", "fail", "没有悬浮窗权限，请先授权")
				return
			}
			
			// 检查是否已经初始化
			if (floatingButtonManager != null) {
				// A repeated init reports success without subscribing again, although the callback
				// and context above have already been replaced.
				console.log("${TAG}: 悬浮按钮已经初始化")
				sendEvent("init", "success", "悬浮按钮已经初始化")
				return
			}
			
			// 订阅全局事件总线（接收 Activity 的事件）
			AndroidEventBus.subscribe("activity_to_native") { data ->
				console.log("${TAG}: 收到 Activity 事件 (EventBus): ${data}")
				
				// Data that is not JSON throws in the parse and is then handled by the
				// plain-string branch in the catch below.
				try {
					// 尝试解析 JSON，检查是否是特殊事件
					val json = JSONObject(data)
					val action = json.optString("action", "")
					
					when (action) {
						"get_position" -> {
							// Only logged; no position reply is published.
							console.log("${TAG}: Activity 请求悬浮按钮位置")
						}
						"hide_button" -> {
							console.log("${TAG}: 隐藏悬浮按钮")
							// If there is no manager the visibility change is skipped, but the
							// confirmation is still published.
							floatingButtonManager?.setVisibility(false)
							
							// 发送隐藏按钮成功的消息
							val successJson = JSONObject().apply {
								put("action", "button_hidden")
								put("success", true)
							}
							val successStr = successJson.toString()
							// The reply goes on "native_to_activity", the channel the Activity
							// listens on.
							AndroidEventBus.publish("native_to_activity", successStr)
						}
						"show_button" -> {
							console.log("${TAG}: 显示悬浮按钮")
							floatingButtonManager?.setVisibility(true)
							
							// 发送显示按钮成功的消息
							val successJson = JSONObject().apply {
								put("action", "button_shown")
								put("success", true)
							}
							val successStr = successJson.toString()
							AndroidEventBus.publish("native_to_activity", successStr)
						}
						"activity_closed" -> {
							console.log("${TAG}: Activity 已关闭，显示悬浮按钮")
							// Activity 关闭时，显示悬浮按钮
							floatingButtonManager?.setVisibility(true)
							// 重置拖拽状态
							currentDragSessionId = ""
                            // Clearing the ID makes the next ensureDragSessionId create a new one;
                            // the move coordinates are left as they are.
                            dragRecognitionTriggered = false
						}
						else -> {
							// 检查事件类型
							val eventType = json.optString("event", "")
							// Capture results are re-emitted under their own event name, with
							// status defaulting to "ok" and the nested "data" object passed
							// through; {"event":"capture_failed","status":"fail"} becomes a
							// capture_failed event with status fail.
							if (eventType == "capture_success" || eventType == "capture_failed") {
								console.log("${TAG}: 收到截图事件: ${eventType}")
								// 解析截图结果并发送到 UTS 层
								val status = json.optString("status", "ok")
								val message = json.optString("message", "")
								val eventData = json.optJSONObject("data")
								sendEvent(eventType, status, message, eventData)
							} else {
								// Any other JSON message is forwarded whole, as the message text
								// of an "activity" event.
								console.log("${TAG}: 转发事件到 UTS 层: ${action}")
								// 转发其他事件到 UTS 层
								sendEvent("activity", "ok", data)
							}
						}
					}
				} catch (e: Exception) {
					// Also reached when a step above throws after a successful parse; the data is
					// then still JSON and goes through the else branch below.
					console.log("${TAG}: 处理 Activity 事件异常: ${e.message}")
					e.printStackTrace()
					// 非 JSON 时按简单字符串事件处理
					when (data) {
						"hidebtn" -> {
							floatingButtonManager?.setVisibility(false)
						}
						"showbtn" -> {
							floatingButtonManager?.setVisibility(true)
						}
						"" -> {
							// An empty string fails the JSON parse and shows the button, just like
							// "showbtn".
							floatingButtonManager?.setVisibility(true)
						}
						else -> {
							// 转发到 UTS 层
							sendEvent("activity", "ok", data)
						}
					}
				}
			}
			
			// 设置 ScreenStartActivity 的事件监听器
			ScreenStartActivity.setEventListener(FloatButtonNativeInitClosure2())
			
			// 创建原生悬浮按钮管理器实例
			floatingButtonManager = FloatingButtonManager(context)

            // 创建意图停留检测器（120ms 静止阈值，35px 半径）
            this.intentPauseDetector = IntentPauseDetector(120L, 35f) {
                // The detector is created with a 120 ms stillness threshold and a 35 px radius,
                // and on trigger it calls onIntentPauseTriggered; it is rebuilt by each full init
                // after remove.
                this.onIntentPauseTriggered()
            }

            // 设置拖拽事件监听器
            floatingButtonManager?.setOnFloatingIconEventListener(FloatButtonNativeInitClosure4())
			
			// Success is reported only after the manager, detector and listeners are all in place.
			console.log("${TAG}: 悬浮按钮初始化成功")
			sendEvent("init", "success", "悬浮按钮初始化成功")
		} catch (e: Exception) {
			console.log("${TAG}: 悬浮按钮初始化失败: ${e.message}")
			// The fail event carries the exception message so the caller can show it.
			sendEvent("init", "fail", "初始化失败: ${e.message}")
		}
	}

    /**
     * 意图停留触发回调
     * 当检测器判定停留时，通知 UTS 层，并在结果页存在时通过事件总线请求截图
     */
    private fun onIntentPauseTriggered() {
        console.log("${TAG}: 意图停留触发，准备截图")
        // Without a context, which init supplies, nothing is sent and the trigger flag is left
        // unchanged.
        if (appContext == null) return
        dragRecognitionTriggered = true
        // 发送事件通知 UTS 层
        val data = JSONObject().apply {
            if (currentDragSessionId.isNotEmpty()) {
                put("dragSessionId", currentDragSessionId)
            }
            // These are -1 when no move has been recorded since the last session reset.
            put("x", lastMoveX)
            put("y", lastMoveY)
        }
        sendEvent("intent_pause", "ok", "意图停留触发", data)
        
        // 通过事件总线通知结果页执行截图
        if (AndroidEventBus.hasSubscriber("native_to_activity")) {
            val payload = JSONObject().apply {
                put("action", "request_capture")
                put("event", "capture")
                if (currentDragSessionId.isNotEmpty()) {
                    put("dragSessionId", currentDragSessionId)
                }
            }
            AndroidEventBus.publish("native_to_activity", payload.toString())
        } else {
            console.log("${TAG}: Activity 不存在，无法截图")
        }
    }
	
	/**
	 * 发送拖拽移动信息到 WebView
	 * 结果页存在时通过 EventBus 转发，否则忽略
	 */
	internal fun sendMoveToWebView(jsonString: String) {
        // 通过 EventBus 将消息转发给 Activity 的 WebView
        if (AndroidEventBus.hasSubscriber("native_to_activity")) {
            // The move JSON is wrapped as a string under "data" with action webview_response, the
            // same envelope sendDataToWebView uses; without a subscriber the message is dropped.
            val payload = JSONObject().apply {
                put("action", "webview_response")
                put("data", jsonString)
            }
            AndroidEventBus.publish("native_to_activity", payload.toString())
        }
	}
	
	/**
	 * 发送事件到 UTS 层
	 * 
	 * @param event 事件类型，如 init、activity、intent_pause
	 * @param status 事件状态，如 success、fail、ok
	 * @param message 事件消息
	 * @param data 可选的 JSON 对象（用于传递结构化数据）
	 */
	internal fun sendEvent(event: String, status: String, message: String, data: JSONObject? = null) {
		try {
			// For example, sendEvent("init","fail","x") yields
			// {"event":"init","status":"fail","message":"x"}; data, when given, is nested as an
			// object and not as a string.
			val json = JSONObject().apply {
				put("event", event)
				put("status", status)
				put("message", message)
				if (data != null) {
					put("data", data)
				}
			}
			val jsonStr = json.toString()
			
			// 确保在主线程执行事件回调
			Handler(Looper.getMainLooper()).post {
				try {
					// eventCallback is read when the post runs, so events still queued when remove
					// clears it are dropped.
					eventCallback?.invoke(jsonStr)
				} catch (e: Exception) {
					console.log("${TAG}: [sendEvent] 回调执行失败: ${e.message}")
				}
			}
		} catch (e: Exception) {
			console.log("${TAG}: [sendEvent] 发送事件失败: ${e.message}")
			e.printStackTrace()
		}
	}
	
	/**
	 * 设置悬浮按钮可见性
	 * 开发者可以通过此方法控制悬浮按钮的显示/隐藏
	 * 
	 * @param visible true 表示显示，false 表示隐藏
	 */
	fun setVisibility(visible: Boolean) {
		// Does nothing before init or after remove, since there is no manager.
		floatingButtonManager?.setVisibility(visible)
	}
	
	/**
	 * 应用“是否贴边”配置到原生悬浮按钮
	 *
	 * @param jsonString JSON 字符串，格式：{ enabled: boolean }
	 */
	fun applySnapToEdge(jsonString: String) {
		try {
			val json = JSONObject(jsonString)
			// A missing "enabled" key defaults to true; malformed JSON is logged and leaves the
			// setting unchanged.
			val enabled = json.optBoolean("enabled", true)
			floatingButtonManager?.setSnapToEdge(enabled)
		} catch (e: Exception) {
			console.log("${TAG}: applySnapToEdge 解析失败: ${e.message}")
		}
	}
	
	/**
	 * 移除原生悬浮按钮并释放相关资源
	 */
	fun remove() {
		try {
			floatingButtonManager?.removeFloatingIcon()
			// Nulling the manager lets a later init pass its already-initialized check and build a
			// new button.
			floatingButtonManager = null
            this.intentPauseDetector?.destroy()
            this.intentPauseDetector = null
            // appContext is kept, so context-dependent paths still pass their null check after
            // removal.
            eventCallback = null
			console.log("${TAG}: 悬浮按钮已移除")
		} catch (e: Exception) {
			console.log("${TAG}: 移除悬浮按钮失败: ${e.message}")
		}
	}
	
	/**
	 * 判断悬浮按钮是否正在显示
	 * 
	 * @return Boolean 是否显示中
	 */
	fun isShowing(): Boolean {
		// false when no manager exists.
		return floatingButtonManager?.isShowing() ?: false
	}
	
    /**
     * 检查屏幕录制权限是否已授予
     */
    fun hasScreenCapturePermission(): Boolean {
        return ScreenCaptureManager.hasPermission()
    }

    /**
     * 获取最近一次缓存的截图位图（存在则返回，不存在返回 null）
     */
    fun getLastCaptureBitmap(): Bitmap? {
        return BitmapCache.getBitmap()
    }

    /**
     * 清理截图缓存
     */
    fun clearCaptureBitmap() {
        BitmapCache.clear()
    }

    /**
     * 停止屏幕截图服务
     */
    fun stopScreenCaptureService(context: Context) {
        ScreenCaptureManager.stop(context)
    }
    
    /**
     * 触发截图（由 UTS 层调用）
     * 通过 EventBus 向结果页发送截图请求
     */
    fun triggerCapture() {
        console.log("${TAG}: triggerCapture 被调用")
        val ctx = appContext
        // appContext is set only by init, so before init the capture fails with a capture_failed
        // event.
        if (ctx == null) {
            console.log("${TAG}: appContext 为 null，无法截图")
            sendEvent("capture_failed", "fail", "无法获取应用上下文")
            return
        }
        // 没有订阅者说明 Activity 不在，无法截图
        if (!AndroidEventBus.hasSubscriber("native_to_activity")) {
             // Capture needs the result screen, so the caller is told to open it; unlike
             // ensureResultActivityForEvent, nothing is launched here.
             console.log("${TAG}: Activity 不存在，无法截图")
             sendEvent("capture_failed", "fail", "请先打开结果页")
             return
        }
        
        // 通过 EventBus 发送截图请求
        console.log("${TAG}: 通过 EventBus 发送截图请求")
        try {
            val payload = JSONObject().apply {
                put("action", "request_capture")
                put("event", "capture")
                // The session ID is included only when set, so the screen can link the capture to
                // the current drag.
                if (currentDragSessionId.isNotEmpty()) {
                    put("dragSessionId", currentDragSessionId)
                }
            }
            AndroidEventBus.publish("native_to_activity", payload.toString())
        } catch (e: Exception) {
            console.log("${TAG}: 发送截图请求异常: ${e.message}")
            sendEvent("capture_failed", "fail", "发送截图请求失败: ${e.message}")
        }
    }
    
    /**
     * 打开主应用（由 UTS 层调用）
     * 通过 EventBus 向 Activity 发送打开主应用的请求
     * 
     * @param jsonString 要发送给 Activity 的 JSON 字符串
     */
    fun openMainApp(jsonString: String) {
        console.log("${TAG}: openMainApp 被调用")
        console.log("${TAG}: openMainApp jsonString=${jsonString}")
        
        val ctx = appContext
        if (ctx == null) {
            console.log("${TAG}: appContext 为 null，无法打开主应用")
            // Failures in this method are only logged; the caller gets no event.
            return
        }
        
        // 检查 Activity 是否存在
        if (!AndroidEventBus.hasSubscriber("native_to_activity")) {
            console.log("${TAG}: Activity 不存在，无法打开主应用")
            return
        }
        
        // 通过 EventBus 发送打开主应用请求
        console.log("${TAG}: 通过 EventBus 发送 open_main_app 请求")
        try {
            // The string is published as is, with no JSON check or wrapping, unlike
            // sendDataToWebView.
            AndroidEventBus.publish("native_to_activity", jsonString)
            console.log("${TAG}: open_main_app 请求已发送")
        } catch (e: Exception) {
            console.log("${TAG}: 发送 open_main_app 请求异常: ${e.message}")
        }
    }
    
    /**
     * 设置 Vue 层请求回调函数
     * 用于将 WebView 的请求消息转发到 Vue 层
     * 
     * @param callback Vue 层的请求回调函数
     */
    fun setWebViewRequestCallback(callback: (String) -> Unit) {
        // Replaces any earlier callback; remove does not clear this one.
        webViewRequestCallback = callback
        console.log("${TAG}: WebView 请求回调已设置")
    }
    
    /**
     * 转发 WebView 请求到 Vue 层
     * 将 WebView 的请求消息转发到 Vue 层
     * 
     * @param data JSON 字符串，包含请求类型和参数
     */
    fun forwardWebViewRequest(data: String) {
        console.log("${TAG}: 转发 WebView 请求到 Vue 层: ${data}")
        
        // 确保在主线程执行回调
        Handler(Looper.getMainLooper()).post {
            try {
                // Read when the post runs on the main thread; if no callback is set the data is
                // dropped.
                webViewRequestCallback?.invoke(data)
            } catch (e: Exception) {
                console.log("${TAG}: 转发 WebView 请求失败: ${e.message}")
            }
        }
    }
    
    /**
     * 发送数据到 WebView
     * 用于将 Vue 层的数据发送到 WebView
     * 
     * @param data JSON 字符串，包含要发送的数据
     */
    fun sendDataToWebView(data: String) {
        // 通过 EventBus 发送数据到 Activity，然后转发到 WebView
        if (AndroidEventBus.hasSubscriber("native_to_activity")) {
            // 校验 data 为合法 JSON
            JSONObject(data)
            // The parse above throws on invalid JSON, and since it is not caught here the
            // exception reaches the caller and nothing is published.
            val payload = JSONObject().apply {
                put("action", "webview_response")
                put("data", data)
            }
            AndroidEventBus.publish("native_to_activity", payload.toString())
        }
    }

    /**
     * 将物理像素转换为 CSS 像素
     */
    internal fun pxToCss(px: Int, pixelRatio: Float): Int {
        // Float division, then truncation toward zero: 100 px at ratio 3.0 gives 33.
        return (px / pixelRatio).toInt()
    }
}
