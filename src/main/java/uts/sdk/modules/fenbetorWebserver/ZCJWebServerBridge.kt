/*
 * Keeps at most one ZCJWebServer in this singleton and exposes start, stop and query calls that
 * take and return JSON strings. startServer reads the port, builds the server, forwards its
 * file-received, error and stopped hooks to eventCallback as typed JSON events, and starts it. It
 * then answers callback before emitting a "started" event. The other methods read the shared
 * serverInstance and report "not running" or defaults when it is null.
 */
package uts.sdk.modules.fenbetorWebserver

import android.content.Context
import android.util.Log
import io.dcloud.uts.console
import org.json.JSONObject

/**
 * WebServer Bridge桥接器
 * 用于连接UTS插件和原生Android WebServer实现
 */
object ZCJWebServerBridge {
    
    private const val TAG = "ZCJWebServerBridge"
    private var serverInstance: ZCJWebServer? = null

    private var globalEventCallback: ((result: String) -> Unit)? = null
    /**
     * 启动服务器
     */
    @JvmStatic
    fun startServer(
        context: Context, 
        paramsJson: String, 
        callback: (result: String) -> Unit,
        eventCallback: (result: String) -> Unit
    ) {
        try {
            console.log(TAG, "启动服务器，参数: $paramsJson")
            
            val params = JSONObject(paramsJson)
            // getInt throws if "port" is missing or not numeric, which sends control to the catch;
            // {"port": 8080} gives 8080.
            val port = params.getInt("port")
            
            // 检查是否已经有服务器实例在运行
            serverInstance?.let {
                // An instance that exists but has stopped running does not block a new start; it
                // is replaced below.
                if (it.isRunning) {
                    callback("""{"success": false, "message": "服务器已在运行"}""")
                    return
                }
            }
            
            // 保存事件回调
            globalEventCallback = eventCallback
            
            // 创建服务器实例
            val server = ZCJWebServer(context, port)
            serverInstance = server
            
            // 设置回调
            server.onFileReceived = { filename, filepath, fileSize ->
                eventCallback("""{"type": "fileReceived", "data": {"filename": ${JSONObject.quote(filename)}, "filepath": ${JSONObject.quote(filepath)}, "filesize": $fileSize}}""")
            }
            
            server.onError = { error ->
                eventCallback("""{"type": "error", "data": {"message": ${JSONObject.quote(error)}}}""")
            }
            
            server.onStopped = {
                eventCallback("""{"type": "stopped", "data": {}}""")
            }
            
            // 启动服务器
            server.start()
            
            // 返回成功结果
            val localIP = server.getLocalIP()
            callback("""{"success": true, "ip": "$localIP", "port": $port, "message": "服务器启动成功"}""")
            
            // 发送启动事件
            eventCallback("""{"type": "started", "data": {"ip": "$localIP", "port": $port}}""")
            
        } catch (e: Exception) {
            Log.e(TAG, "启动服务器失败", e)
            callback("""{"success": false, "message": "启动失败: ${e.message}"}""")
            
            // 清理资源
            serverInstance = null
        }
    }
    
    /**
     * 停止服务器
     */
    @JvmStatic
    fun stopServer(paramsJson: String, callback: (result: String) -> Unit) {
        try {
            console.log(TAG, "停止服务器")
            
            serverInstance?.let {
                it.stop()
                // The reference is cleared only after stop returns; if stop throws, the instance
                // stays stored and the catch reports failure.
                serverInstance = null
                
                callback("""{"success": true, "message": "服务器已停止"}""")
            } ?: run {
                // The let block returns Unit, never null, so this branch runs only when no
                // instance is stored.
                callback("""{"success": false, "message": "服务器未运行"}""")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "停止服务器失败", e)
            callback("""{"success": false, "message": "停止失败: ${e.message}"}""")
        }
    }
    
    /**
     * 获取服务器信息
     */
    @JvmStatic
    fun getServerInfo(paramsJson: String): String {
        try {
            serverInstance?.let {
                val info = it.getServerInfo()
                return JSONObject(info).toString()
            } ?: run {
                return """{"isRunning": false, "port": 0, "ip": "", "receivedCount": 0, "savePath": ""}"""
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取服务器信息失败", e)
            return """{"error": "${e.message}"}"""
        }
    }
    
    /**
     * 获取本地IP
     */
    @JvmStatic
    fun getLocalIP(paramsJson: String): String {
        // Without a stored server this reports the loopback address rather than an error.
        val ip = serverInstance?.getLocalIP() ?: "127.0.0.1"
        return """{"value": "$ip"}"""
    }
    
    /**
     * 获取保存路径
     */
    @JvmStatic
    fun getSavePath(paramsJson: String): String {
        val path = serverInstance?.savePath ?: ""
        return """{"value": "$path"}"""
    }
}
