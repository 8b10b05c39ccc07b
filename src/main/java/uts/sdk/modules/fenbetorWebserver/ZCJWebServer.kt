/*
 * Runs an HTTP and WebSocket server on the given port that takes files from a browser and stores
 * them in a Downloads folder under the app's external files directory. The outer class owns the
 * lifecycle, the counter and the callbacks. MyWebSocketServer answers "/" with the upload page and
 * "/ping" with JSON, and hands every other path to NanoWSD for the WebSocket handshake. Each
 * connection is a MyWebSocket that holds at most one ReceivingFile: a file_start text message
 * opens a temp .part file, binary frames are appended to it with a progress reply after each, and
 * file_end moves it to its final name, replies file_complete and notifies the outer class.
 */
package uts.sdk.modules.fenbetorWebserver

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * ZCJ WebServer 主服务器类
 * 基于 NanoWSD 的 WebSocket 文件传输服务
 */
class ZCJWebServer(
  private val context: Context,
  private val port: Int
) {
  
  companion object {
    private const val TAG = "ZCJWebServer"
  }
  
  // WebSocket 服务器实例
  private var wsServer: MyWebSocketServer? = null
  
  // 服务器状态
  @Volatile
  var isRunning = false
    /**
     * Set true only after NanoWSD start returns and back to false in stop, so repeated start or
     * stop calls just log a warning.
     */
    private set
  
  // 保存路径
  var savePath: String = ""
    private set
  
  // 已接收文件计数
  @Volatile
  var receivedCount = 0
    /**
     * Incremented once for each file that handleFileEnd saved without an exception.
     */
    private set
  
  // 回调函数
  var onFileReceived: ((filename: String, filepath: String, size: Long) -> Unit)? = null
  var onError: ((error: String) -> Unit)? = null
  var onStopped: (() -> Unit)? = null
  
  /**
   * The directory is created at construction, so savePath exists before any connection writes temp
   * files into it.
   */
  init {
    // 初始化保存路径
    savePath = File(context.getExternalFilesDir(null), "Downloads").apply {
      if (!exists()) mkdirs()
    }.absolutePath
    
    console.log(TAG, "WebServer 初始化，端口: $port, 保存路径: $savePath")
  }
  
  /**
   * 启动服务器
   */
  @Throws(IOException::class)
  fun start() {
    if (isRunning) {
      Log.w(TAG, "服务器已在运行")
      return
    }
    
    console.log(TAG, "🚀 启动服务器，端口: $port")
    
    wsServer = MyWebSocketServer(port, this)
    // The argument is NanoHTTPD's socket read timeout in milliseconds, so a client silent for 60
    // seconds hits a read timeout, which MyWebSocket.onException logs as idle rather than as an
    // error.
    wsServer?.start(60000)
    
    isRunning = true
    console.log(TAG, "✅ 服务器启动成功: http://${getLocalIP()}:$port")
  }
  
  /**
   * 停止服务器
   */
  fun stop() {
    if (!isRunning) {
      Log.w(TAG, "服务器未运行")
      return
    }
    
    console.log(TAG, "🛑 停止服务器")
    
    // The instance is dropped after stopping so a later start builds a fresh server on the same
    // port.
    wsServer?.stop()
    wsServer = null
    isRunning = false
    
    onStopped?.invoke()
    
    console.log(TAG, "✅ 服务器已停止")
  }
  
  /**
   * 获取服务器信息
   */
  fun getServerInfo(): Map<String, Any> {
    return mapOf(
      "isRunning" to isRunning,
      "port" to port,
      "ip" to getLocalIP(),
      "receivedCount" to receivedCount,
      "savePath" to savePath
    )
  }
  
  /**
   * 获取本地 IPv4 地址
   */
  fun getLocalIP(): String {
    // Returns the first non-loopback IPv4 address in the order the interfaces are enumerated, so
    // with several networks up the result depends on that order; any failure or no match falls
    // back to 127.0.0.1.
    try {
      val interfaces = NetworkInterface.getNetworkInterfaces()
      while (interfaces.hasMoreElements()) {
        val networkInterface = interfaces.nextElement()
        val addresses = networkInterface.inetAddresses
        while (addresses.hasMoreElements()) {
          val address = addresses.nextElement()
          // 过滤出IPv4地址，排除回环地址
          if (!address.isLoopbackAddress && address is Inet4Address) {
            return address.hostAddress ?: "127.0.0.1"
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "获取IP失败", e)
    }
    return "127.0.0.1"
  }
  
  /**
   * 内部方法：文件接收成功回调
   */
  internal fun onFileReceivedInternal(filename: String, filepath: String, filesize: Long) {
    receivedCount++
    onFileReceived?.invoke(filename, filepath, filesize)
  }
  
  /**
   * 内部方法：错误回调
   */
  internal fun onErrorInternal(error: String) {
    onError?.invoke(error)
  }
  
  /**
   * 内部 WebSocket 服务器类
   */
  private class MyWebSocketServer(
    port: Int,
    private val server: ZCJWebServer
  ) : NanoWSD(port) {
    
    override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
      val uri = session.uri
      console.log(TAG, "📨 HTTP ${session.method} $uri")
      
      // Only the exact paths "/" and "/ping" are answered here; "/ws" or "/upload", for example,
      // go to super.serve, which performs the WebSocket upgrade when the request carries the
      // handshake headers.
      return when (uri) {
        "/" -> {
          // 提供HTML页面
          newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", getUploadPageHTML())
        }
        "/ping" -> {
          // 健康检查
          newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            "application/json",
            """
            {"success": true, "message": "pong", "ip": "${server.getLocalIP()}", "port": ${server.port}}
            """.trimIndent()
          )
        }
        else -> {
          // 其他请求交给 NanoWSD 处理（WebSocket 握手）
          super.serve(session)
        }
      }
    }
    
    override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): NanoWSD.WebSocket {
      console.log(TAG, "✅ [WebSocket] 新连接建立")
      return MyWebSocket(handshake, server)
    }
    
    /**
     * 获取上传页面HTML
     */
    private fun getUploadPageHTML(): String {
      return UploadPageHTML.html
    }
  }
  
  /**
   * 数据类：正在接收的文件信息
   */
  private data class ReceivingFile(
    val fileId: String,
    val filename: String,
    val totalSize: Long,
    val tempFile: File,
    val output: FileOutputStream = FileOutputStream(tempFile),
    var received: Long = 0
  ) {
    /** 关闭并删除临时文件 */
    fun discard() {
      // Closing before deleting releases the handle on the temp file; after a successful rename in
      // handleFileEnd the temp path no longer exists, so the delete removes nothing.
      output.close()
      tempFile.delete()
    }
  }
  
  /**
   * 内部 WebSocket 连接类
   */
  private class MyWebSocket(
    handshake: NanoHTTPD.IHTTPSession,
    private val server: ZCJWebServer
  ) : NanoWSD.WebSocket(handshake) {
    
    private val connectionId = UUID.randomUUID()
    /**
     * Replaced by each file_start and discarded in onClose, so at most one partial file exists per
     * connection.
     */
    private var receivingFile: ReceivingFile? = null
    
    override fun onOpen() {
      console.log(TAG, "✅ [WebSocket] 连接已打开: $connectionId")
    }
    
    override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode, reason: String?, initiatedByRemote: Boolean) {
      console.log(TAG, "🔌 [WebSocket] 连接关闭: $connectionId")
      receivingFile?.discard()
      receivingFile = null
    }
    
    override fun onMessage(message: NanoWSD.WebSocketFrame) {
      try {
        // Text frames carry JSON control messages; any other frame with a payload is treated as
        // file data.
        if (message.opCode == NanoWSD.WebSocketFrame.OpCode.Text) {
          // 文本消息（JSON）
          val text = message.textPayload
          handleTextMessage(text)
        } else if (message.binaryPayload != null) {
          // 二进制消息（文件块）
          val data = message.binaryPayload
          handleBinaryMessage(data)
        }
      } catch (e: Exception) {
        Log.e(TAG, "处理消息失败", e)
        console.log(TAG, "⚠️ 处理消息失败: ${e.message}")
      }
    }
    
    override fun onPong(pong: NanoWSD.WebSocketFrame) {
      console.log(TAG, "🏓 收到 Pong")
    }
    
    /**
     * Timeouts are recognised only by message text; any other IOException is forwarded to the
     * onError callback.
     */
    override fun onException(exception: IOException) {
      // 读取超时视为正常，不触发错误回调
      if (exception.message?.contains("timed out") == true || 
          exception.message?.contains("Read timed out") == true) {
        console.log(TAG, "⏱️ WebSocket 读取超时（正常，客户端空闲）")
      } else {
        // 其他异常才是真正的错误
        Log.e(TAG, "WebSocket异常", exception)
        console.log(TAG, "❌ WebSocket异常: ${exception.message}")
        server.onErrorInternal("WebSocket异常: ${exception.message}")
      }
    }
    
    /**
     * 处理文本消息（JSON 格式）
     */
    private fun handleTextMessage(text: String) {
      try {
        val json = JSONObject(text)
        // A missing type or field throws JSONException, which the catch below logs and drops
        // without replying.
        val type = json.getString("type")
        
        when (type) {
          "file_start" -> handleFileStart(json)
          "file_chunk" -> handleFileChunk(json)
          "file_end" -> handleFileEnd(json)
          else -> {
            Log.w(TAG, "⚠️ [WebSocket] 未知消息类型: $type")
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "解析JSON失败", e)
      }
    }
    
    /**
     * 处理二进制消息（文件数据块）
     */
    private fun handleBinaryMessage(data: ByteArray) {
      console.log(TAG, "📦 [WebSocket] 收到二进制数据: ${data.size} 字节")
      
      // Binary data arriving before file_start or after file_end is ignored rather than written
      // anywhere.
      val file = receivingFile
      if (file == null) {
        Log.w(TAG, "⚠️ [WebSocket] 收到二进制数据但没有活动的文件接收")
        return
      }
      
      // 追加到缓冲区
      file.output.write(data)
      file.received += data.size
      
      console.log(TAG, "📊 [WebSocket] 已接收: ${file.received} / ${file.totalSize} 字节")
      
      // 计算进度并发送
      val progress = (file.received.toDouble() / file.totalSize * 100).toInt()
      sendProgress(file.fileId, progress, file.received.toInt(), file.totalSize)
    }
    
    /**
     * 处理文件开始
     */
    @Throws(JSONException::class)
    private fun handleFileStart(json: JSONObject) {
      console.log(TAG, "🔍 [WebSocket] 解析file_start")
      val fileId = json.getString("fileId")
      val filename = json.getString("filename")
      val filesize = json.getLong("filesize")
      
      // An unfinished receive on this connection is abandoned and its temp file deleted, so
      // restarting a transfer does not mix bytes from two files.
      receivingFile?.discard()
      // The temp file sits in the save directory itself, so the rename in handleFileEnd stays on
      // one filesystem.
      val temp = File.createTempFile("recv_", ".part", File(server.savePath))
      receivingFile = ReceivingFile(fileId, filename, filesize, tempFile = temp)
      console.log(TAG, "✅ [WebSocket] 开始接收文件: $filename ($filesize bytes)")
    }
    
    /**
     * 处理文件结束
     */
    private fun handleFileEnd(json: JSONObject) {
      val file = receivingFile
      if (file == null) {
        Log.w(TAG, "⚠️ [WebSocket] 没有活动的文件接收")
        return
      }
      
      console.log(TAG, "💾 [WebSocket] 保存文件: ${file.filename}")
      
      // 保存到文件系统（只取文件名部分，防止写出保存目录）
      val filepath = File(this.server.savePath, File(file.filename).name).absolutePath
      // File(name).name keeps only the last path segment, so "../a/b.txt" becomes "b.txt" and the
      // result lands directly in savePath.
      val outputFile = File(filepath)
      
      try {
        // The stream is closed before the rename or copy so every written byte is flushed to the
        // temp file.
        file.output.close()
        // 临时文件与目标同在保存目录，直接改名；改名不成时再复制
        if (!file.tempFile.renameTo(outputFile)) {
          // In the fallback copy, opening the target with FileOutputStream truncates any existing
          // file of that name before the temp contents are streamed in.
          FileOutputStream(outputFile).use { fos ->
            file.tempFile.inputStream().use { it.copyTo(fos) }
          }
        }
        
        console.log(TAG, "✅ [WebSocket] 文件保存成功: $filepath")
        
        // 发送完成确认
        val response = JSONObject().apply {
          put("type", "file_complete")
          put("fileId", file.fileId)
          put("filename", file.filename)
          put("total", file.totalSize)
        }
        send(response.toString())
        
        // 通知 Server
        this.server.onFileReceivedInternal(file.filename, filepath, file.totalSize)
        
      } catch (e: Exception) {
        Log.e(TAG, "❌ [WebSocket] 文件保存失败", e)
        this.server.onErrorInternal("文件保存失败: ${e.message}")
      }
      
      // 清理
      file.discard()
      // Cleanup runs on both success and failure, so further binary frames are ignored until
      // another file_start.
      receivingFile = null
    }
    
    /**
     * 发送进度更新
     */
    private fun sendProgress(fileId: String, progress: Int, received: Int, total: Long) {
      // Send failures are only logged, so a dropped progress message never interrupts writing the
      // file.
      try {
        val response = JSONObject().apply {
          put("type", "file_progress")
          put("fileId", fileId)
          put("progress", progress)
          put("received", received)
          put("total", total)
        }
        send(response.toString())
      } catch (e: Exception) {
        Log.e(TAG, "发送进度失败", e)
      }
    }
    
    /**
     * 处理 file_chunk 消息（不做处理，数据通过二进制消息接收）
     */
    private fun handleFileChunk(json: JSONObject) {}
  }
}
