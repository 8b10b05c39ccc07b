/*
 * Connects script-side calls to FloatButtonNative on Android. Each entry point gets the app
 * Context or the uni Activity from UTSAndroid when the native call needs one, calls a single
 * native method, and turns exceptions into log lines, false, null or "" results, or JSON error
 * strings passed to callbacks. The event channel and the WebView-request channel each keep the
 * caller's callback in a top-level var. Each channel also has one forwarder lambda that is built
 * on first use and then reused, and that forwarder reads the var on every call, so a later
 * registration changes the target without a new forwarder. The ByJs functions adapt JSON-object
 * options and UTSCallback values to the Kotlin-typed entry points.
 */
package uts.sdk.modules.fenbetorFloatbutton

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.fenbetor.floatbutton.FloatButtonNative

/**
 * 悬浮按钮 UTS 插件（Android）
 * - 提供：初始化监听、权限检查/请求、命令下发、屏幕截图 Bitmap 获取/清除/服务停止、WebView数据发送
 */

// 全局事件回调引用
var globalEventCallback: ((String) -> Unit)? = null
/**
 * Handed to FloatButtonNative.init; once set, it is never reset, so every later openFloatButton
 * passes this same instance.
 */
var globalNativeEventForwarder: ((String) -> Unit)? = null

// 全局 WebView 请求回调引用
var globalWebViewRequestCallback: ((String) -> Unit)? = null
/**
 * Same scheme as the event forwarder, for requests coming from the WebView.
 */
var globalNativeWebViewRequestForwarder: ((String) -> Unit)? = null

/**
 * This file only reads and removes this preferences file and key, in consumePendingMainAppAction;
 * nothing here writes them.
 */
val MAIN_APP_ACTION_PREFS = "FloatButtonPrefs"
val MAIN_APP_ACTION_KEY = "pending_main_app_action"

/**
 * 发送悬浮按钮命令
 *支持命令：remove / hide / show / capture / open_main_app / snap_to_edge
 */
val setFloatButtonCommand: (FloatButtonCommandOptions) -> Unit = { options: FloatButtonCommandOptions ->
    try {
        // Each known cmd maps to one native call, and an unknown cmd throws so that control lands
        // in the catch and reaches fail instead of success.
        when (options.cmd) {
            "open_main_app" -> {
                console.log("📦 悬浮按钮 - 打开主应用命令")
                // The whole options object is serialized, so the native side receives cmd, enabled
                // and the rest of the options as one JSON string.
                val optionsJson = JSON.stringify(options)
                console.log("📦 悬浮按钮 - open_main_app payload: " + optionsJson)
                FloatButtonNative.openMainApp(optionsJson)
            }
            "remove" -> {
                FloatButtonNative.remove()
            }
            "hide" -> {
                FloatButtonNative.setVisibility(false)
            }
            "show" -> {
                FloatButtonNative.setVisibility(true)
            }
            "capture" -> {
                FloatButtonNative.triggerCapture()
            }
            "snap_to_edge" -> {
                val optionsJson = JSON.stringify(options)
                FloatButtonNative.applySnapToEdge(optionsJson)
            }
            else -> {
                console.log("📦 悬浮按钮 - 未知命令: ${options.cmd}")
                throw IllegalArgumentException("未知命令: ${options.cmd}")
            }
        }
        // Reached only when the chosen native call returned without throwing; a null success is
        // skipped.
        options.success?.invoke(FloatButtonResult())
    } catch (e: Exception) {
        console.log("命令执行异常: ${e.message}")
        // Falls back to toString() when the exception has no message, so fail always gets a
        // non-null string.
        options.fail?.invoke(e.message ?: e.toString())
    }
}

/**
 * 检查应用是否已获取悬浮窗权限（Android）
 * - 无 Context 时返回 false
 */
val checkFloatButtonPermission = {
    val context = UTSAndroid.getAppContext()
    
    if (context == null) {
        // Without a Context the check reports false, the same result as when the native check
        // throws.
        false
    } else {
        try {
            FloatButtonNative.checkPermission(context)
        } catch (e: Exception) {
            console.log("📦 悬浮按钮 - 检查权限异常: ${e.message}")
            false
        }
    }
}

/**
 * 请求悬浮窗权限
 * - 跳转到权限设置页面
 */
val requestFloatButtonPermission = {
    console.log("📦 悬浮按钮 - 请求权限（Android）")
    val context = UTSAndroid.getAppContext()
    
    if (context == null) {
        // The caller gets no signal in this case: nothing is returned and no callback fires.
        console.log("📦 悬浮按钮 - 无法获取应用上下文")
        // 无 Context
    } else {
        try {
            // 调用原生方法请求权限
            FloatButtonNative.requestPermission(context)
            console.log("📦 悬浮按钮 - 已跳转到权限设置页面")
        } catch (e: Exception) {
            console.log("📦 悬浮按钮 - 请求权限异常: ${e.message}")
        }
    }
}

/**
 * 请求悬浮窗权限（带回调）
 * - 支持权限请求结果回调
 * - 回调格式：{"granted": boolean, "error"?: string, "message"?: string}
 */
val requestFloatButtonPermissionWithCallback = fun(callback: (String) -> Unit) {
    console.log("📦 悬浮按钮 - 请求权限（带回调）")
    
    // This path needs the uni Activity rather than the app Context; without one, the callback
    // still fires once with granted false.
    val activity = UTSAndroid.getUniActivity()
    
    if (activity == null) {
        console.log("📦 悬浮按钮 - 无法获取 Activity")
        val errorJson = "{\"granted\":false,\"error\":\"无法获取Activity\",\"message\":\"无法获取Activity上下文\"}"
        callback(errorJson)
    } else {
        try {
            // 调用原生方法，结果通过回调返回
            FloatButtonNative.requestPermissionWithCallback(activity, { resultJson ->
                console.log("📦 悬浮按钮 - 权限请求结果: $resultJson")
                // The native result string is passed through unchanged, so its shape is whatever
                // the native side produces.
                callback(resultJson)
            })
        } catch (e: Exception) {
            console.log("📦 悬浮按钮 - 请求权限异常: ${e.message}")
            // A synchronous throw from the native call is reported through the same callback with
            // granted false, so the caller gets one result on the error paths.
            val errorJson = "{\"granted\":false,\"error\":\"${e.message}\",\"message\":\"请求权限时发生异常\"}"
            callback(errorJson)
        }
    }
}

/**
 * 获取最近一次屏幕截图的 Bitmap（Android）
 * - 异常时返回 null
 */
val getLastCaptureBitmap: () -> Any? = {
    console.log("📦 屏幕截图 - 获取缓存的 Bitmap")
    try {
        // Whatever native returns is passed on untyped; any exception becomes null.
        FloatButtonNative.getLastCaptureBitmap()
    } catch (e: Exception) {
        console.log("📦 屏幕截图 - 获取 Bitmap 异常: ${e.message}")
        null
    }
}

/**
 * 清除原生内保存的截图 Bitmap（Android）
 */
val clearCaptureBitmap = {
    console.log("📦 屏幕截图 - 清除 Bitmap 缓存")
    try {
        FloatButtonNative.clearCaptureBitmap()
    } catch (e: Exception) {
        console.log("📦 屏幕截图 - 清除 Bitmap 异常: ${e.message}")
    }
}

/**
 * 停止屏幕截图服务并释放资源（Android）
 */
val stopScreenCaptureService = {
    console.log("📦 屏幕截图 - 停止服务")
    val context = UTSAndroid.getAppContext()
    
    if (context == null) {
        console.log("📦 屏幕截图 - 无法获取上下文")
        // 无 Context 无法停止
    } else {
        try {
            FloatButtonNative.stopScreenCaptureService(context)
        } catch (e: Exception) {
            console.log("📦 屏幕截图 - 停止服务异常: ${e.message}")
        }
    }
}

/**
 * 发送数据给页面（WebView）（Android）
 */
val sendDataToWebView = fun(jsonString: String) {
    try {
        // 调用原生方法发送数据给页面
        FloatButtonNative.sendDataToWebView(jsonString)
    } catch (e: Exception) {
        console.log("📦 发送数据给 WebView 异常: ${e.message}")
    }
}

/**
 * 初始化悬浮按钮监听
 */
fun openFloatButton(options: InitFloatButtonOptions) {
    console.log("📦 悬浮按钮 - 打开并监听事件（Android）")
    
    // 获取应用上下文
    val context = UTSAndroid.getAppContext()
    
    // The global callback and forwarder stay as they were; only this call's callback hears about
    // the failure.
    if (context == null) {
        // 无法获取应用上下文，返回错误回调
        val errorJson = "{\"event\":\"init\",\"status\":\"fail\",\"message\":\"无法获取应用上下文\"}"
        if (options.callback != null) {
            options.callback!!(errorJson)
        }
    } else {
        try {
            // 保存全局事件回调
            globalEventCallback = options.callback
            
            // 创建事件回调转换函数
            if (globalNativeEventForwarder == null) {
                // Catches Throwable so that an error in the script callback is logged here instead
                // of propagating into the native event delivery.
                globalNativeEventForwarder = { eventJson: String ->
                    try {
                        // 转发事件给全局回调
                        if (globalEventCallback != null) {
                            globalEventCallback!!(eventJson)
                        }
                    } catch (e: Throwable) {
                        console.log("📦 处理事件异常: ${e}")
                    }
                }
            }
            
            // 调用原生插件的初始化方法
            FloatButtonNative.init(context, globalNativeEventForwarder!!)
        } catch (e: Exception) {
            // A native init failure is reported in the same JSON shape as the missing-Context
            // case.
            val errorJson = "{\"event\":\"init\",\"status\":\"fail\",\"message\":\"初始化异常: ${e.message}\"}"
            if (options.callback != null) {
                options.callback!!(errorJson)
            }
        }
    }
}

/**
 * 设置 WebView 请求回调
 * - 用于接收来自 WebView 的业务请求
 */
fun setWebViewRequestCallback(callback: (String) -> Unit) {
    console.log("📦 设置 WebView 请求回调")
    console.log("📦 当前 globalWebViewRequestCallback 是否为 null: ${globalWebViewRequestCallback == null}")
    
    // 保存全局回调
    globalWebViewRequestCallback = callback
    console.log("📦 设置后 globalWebViewRequestCallback 是否为 null: ${globalWebViewRequestCallback == null}")
    
    // 创建转发函数
    if (globalNativeWebViewRequestForwarder == null) {
        console.log("📦 创建 globalNativeWebViewRequestForwarder")
        // Looks up globalWebViewRequestCallback at request time, so replacing the callback later
        // takes effect without re-registering native code.
        globalNativeWebViewRequestForwarder = { requestJson: String ->
            console.log("📦 ========== globalNativeWebViewRequestForwarder 被调用 ==========")
            console.log("📦 收到 WebView 业务请求: $requestJson")
            console.log("📦 此时 globalWebViewRequestCallback 是否为 null: ${globalWebViewRequestCallback == null}")
            console.log("📦 globalWebViewRequestCallback 类型: " + UTSAndroid.`typeof`(globalWebViewRequestCallback))
            
            try {
                if (globalWebViewRequestCallback != null) {
                    console.log("📦 准备调用 globalWebViewRequestCallback")
                    // The callback's return value is only logged; nothing is sent back to the
                    // WebView from here.
                    val result = globalWebViewRequestCallback!!(requestJson)
                    console.log("📦 globalWebViewRequestCallback 调用成功，返回值: $result")
                } else {
                    console.log("📦 警告：WebView 请求回调为 null")
                }
            } catch (e: Throwable) {
                console.log("📦 处理 WebView 请求异常: ${e}")
                console.log("📦 异常详情: ${e.message}")
            }
            console.log("📦 ========== globalNativeWebViewRequestForwarder 执行完成 ==========")
        }
    } else {
        console.log("📦 globalNativeWebViewRequestForwarder 已存在，复用")
    }
    
    // 调用原生方法设置回调
    try {
        console.log("📦 调用 FloatButtonNative.setWebViewRequestCallback")
        // Native receives the same forwarder instance on every call, since it is created only
        // once.
        FloatButtonNative.setWebViewRequestCallback(globalNativeWebViewRequestForwarder!!)
        console.log("📦 FloatButtonNative.setWebViewRequestCallback 调用成功")
    } catch (e: Exception) {
        console.log("📦 设置 WebView 请求回调异常: ${e.message}")
    }
}

/**
 * JS风格导出的封装函数
 */
fun openFloatButtonByJs(options: InitFloatButtonOptionsJSONObject) {
    // Only callback is carried over from the JSON options; if it is null, init results and events
    // are dropped.
    openFloatButton(InitFloatButtonOptions(callback = { result ->
        if (options.callback != null) {
            options.callback!!(result)
        }
    }))
}

fun setFloatButtonCommandByJs(options: FloatButtonCommandOptionsJSONObject) {
    // Only cmd and enabled are copied, and success and fail are wrapped so that null JS handlers
    // are tolerated.
    setFloatButtonCommand(FloatButtonCommandOptions(
        cmd = options.cmd,
        enabled = options.enabled,
        success = { result ->
            if (options.success != null) {
                options.success!!(result)
            }
        },
        fail = { error ->
            if (options.fail != null) {
                options.fail!!(error)
            }
        }
    ))
}

fun checkFloatButtonPermissionByJs(): Boolean {
    return checkFloatButtonPermission()
}

fun requestFloatButtonPermissionByJs() {
    requestFloatButtonPermission()
}

fun requestFloatButtonPermissionWithCallbackByJs(callback: UTSCallback) {
    // 复用已缓存在 UTSCallback 上的函数包装
    requestFloatButtonPermissionWithCallback(if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(jsonString: String) {
            callback(jsonString)
        }
        callback.fnJS
    } as (jsonString: String) -> Unit)
}

fun getLastCaptureBitmapByJs(): Any? {
    return getLastCaptureBitmap()
}

fun clearCaptureBitmapByJs() {
    clearCaptureBitmap()
}

fun stopScreenCaptureServiceByJs() {
    stopScreenCaptureService()
}

fun sendDataToWebViewByJs(jsonString: String) {
    sendDataToWebView(jsonString)
}

fun setWebViewRequestCallbackByJs(callback: UTSCallback) {
    // 复用已缓存在 UTSCallback 上的函数包装
    setWebViewRequestCallback(if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(jsonString: String) {
            callback(jsonString)
        }
        callback.fnJS
    } as (jsonString: String) -> Unit)
}

/**
 * 消费待处理的主应用打开动作
 * 用于检查是否有待处理的打开主应用动作，读取后清除
 */
val consumePendingMainAppAction = {
    console.log("📦 consumePendingMainAppAction called")
    
    val context = UTSAndroid.getAppContext()
    
    if (context == null) {
        console.log("📦 consumePendingMainAppAction: context is null")
        ""
    } else {
        try {
            val prefs = context.getSharedPreferences(MAIN_APP_ACTION_PREFS, 0)
            // A missing key and a stored null both become "", so an empty string means nothing is
            // pending.
            val pendingAction = prefs.getString(MAIN_APP_ACTION_KEY, "") ?: ""
            
            if (pendingAction.length > 0) {
                // 读取后立即清除
                prefs.edit().remove(MAIN_APP_ACTION_KEY).apply()
                console.log("📦 读取待处理主应用动作: $pendingAction")
            } else {
                console.log("📦 没有待处理主应用动作")
            }
            
            pendingAction
        } catch (e: Exception) {
            console.log("📦 读取待处理主应用动作异常: ${e.message}")
            ""
        }
    }
}

/**
 * 供 JS 调用的封装函数
 */
fun consumePendingMainAppActionByJs(): String {
    // Returns "" when there is no Context, when nothing is pending, or when reading fails.
    return consumePendingMainAppAction()
}
