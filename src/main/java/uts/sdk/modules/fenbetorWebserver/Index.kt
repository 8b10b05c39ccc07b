/*
 * Control functions for a web server, each forwarding to ZCJWebServerBridge. The ByJs functions
 * turn UTSCallback objects into plain string lambdas and then call the lambda values. The info
 * getters cast the bridge result to String.
 */
package uts.sdk.modules.fenbetorWebserver

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// 启动 Web 服务器
val startServer = { params: String, onResult: (String) -> Unit, onEvent: (String) -> Unit ->
    val context: Context? = UTSAndroid.getAppContext()
    if (context == null) {
        // Without a context, the bridge is never called and the caller gets a failure JSON string
        // instead.
        onResult("""{"success": false, "message": "无法获取Context"}""")
    } else {
        ZCJWebServerBridge.startServer(context, params, onResult, onEvent)
    }
}

// 停止 Web 服务器
val stopServer = { params: String, onResult: (String) -> Unit ->
    ZCJWebServerBridge.stopServer(params, onResult)
}

// 获取服务器状态信息
val getServerInfo = { params: String ->
    ZCJWebServerBridge.getServerInfo(params) as String
}

// 获取本机IP地址列表
val getLocalIP = { params: String ->
    ZCJWebServerBridge.getLocalIP(params) as String
}

// 获取保存文件路径
val getSavePath = { params: String ->
    ZCJWebServerBridge.getSavePath(params) as String
}

// JS 接口适配：未设置 fnJS 时先包装并缓存到回调上
fun startServerByJs(paramsJson: String, callback: UTSCallback, eventCallback: UTSCallback) {
    // Reuse the cached fnJS wrapper if present; otherwise store one that forwards to invoke, so
    // later calls with the same callback reuse it.
    val fnCallback = (callback.fnJS ?: run {
        callback.fnJS = { result: String ->
            callback.invoke(result)
        }
        // Read back the wrapper just stored so the cast below applies to it.
        callback.fnJS
    }) as (String) -> Unit
    val fnEvent = (eventCallback.fnJS ?: run {
        eventCallback.fnJS = { event: String ->
            eventCallback.invoke(event)
        }
        eventCallback.fnJS
    }) as (String) -> Unit
    startServer(paramsJson, fnCallback, fnEvent)
}

fun stopServerByJs(paramsJson: String, callback: UTSCallback) {
    val fn = (callback.fnJS ?: run {
        callback.fnJS = { result: String ->
            callback.invoke(result)
        }
        callback.fnJS
    }) as (String) -> Unit
    stopServer(paramsJson, fn)
}

/**
 * Synchronous call whose result comes back directly; a non-String bridge result throws
 * ClassCastException.
 */
fun getServerInfoByJs(paramsJson: String): String {
    return getServerInfo(paramsJson)
}

fun getLocalIPByJs(paramsJson: String): String {
    return getLocalIP(paramsJson)
}

fun getSavePathByJs(paramsJson: String): String {
    return getSavePath(paramsJson)
}
