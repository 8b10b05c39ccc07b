/*
 * Exposes Android device and file services to a script layer through string-in, string-out calls.
 * Most methods take a JSON params string and either return a JSON string or pass one or more JSON
 * strings to a callback, reporting errors as an "error" field instead of throwing. State lives in
 * this singleton: a ten-slot table of SSE streams addressed by index, the pending file-picker
 * callback and target folder, the last parsed share Intent hash, and the text-selection listener.
 * Shared content flows from handleShareIntent or tryParseActivityIntent through
 * copyUriToAppDirectory into OsToolsShareVar, and getSharedFileURL and getSharedText read it back
 * and clear it. pickFiles must be paired with handlePickFilesResult, called from the host
 * Activity's result callback.
 */
package io.fenbetor.ostools

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.util.Base64

import androidx.core.content.FileProvider

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.SessionState
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo

import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

import org.json.JSONArray
import org.json.JSONObject

/**
 * OsTools 原生实现类
 */
object OsToolsNative {
    
    // SSE 事件索引和映射表
    private var eventIndex = 0
    /**
     * eventIndex, declared above, is the next slot to hand out. It is only read and advanced
     * inside synchronized(this), so two createsse threads never receive the same slot at once. The
     * map is concurrent because createsse writes to it from background threads while closesse
     * removes entries from the caller's thread.
     */
    private val eventSourceMap = ConcurrentHashMap<Int, EventSource>()
    /**
     * Slot count for SSE connections. Indexes run from 0 to 9, and closesse rejects anything
     * outside that range before it looks in the map.
     */
    private const val MAX_EVENT_SOURCES = 10

    /**
     * SharedPreferences file and key under which getInstallationIdInternal stores its ID. Renaming
     * either one makes existing installs produce a new ID.
     */
    private const val SP_NAME = "app_prefs"
    private const val KEY_INSTALLATION_ID = "installation_id"
    
    
    // ==================== 存储空间 ====================
    
    /**
     * 获取手机存储空间信息
     * @param params JSON 字符串参数
     * @return JSON 字符串结果 {"size": number}
     */
    fun getStoragespace(params: String): String {
        // Reports the space available to the app on the external storage root as available blocks
        // times block size. For example, 1,000,000 available blocks of 4096 bytes give
        // 4,096,000,000. Any exception returns {"error": ...} instead of a size, so callers must
        // check for that key.
        return try {
            // 获取外部存储目录
            val externalStorageDirectory = Environment.getExternalStorageDirectory()
            
            // 使用 StatFs 获取存储信息
            val stat = StatFs(externalStorageDirectory.absolutePath)
            
            // 获取可用空间（字节）
            val availableBytes = stat.availableBlocksLong * stat.blockSizeLong
            
            // 返回 JSON 格式结果
            val resultJson = JSONObject()
            resultJson.put("size", availableBytes)
            
            resultJson.toString()
            
        } catch (e: Exception) {
            val errorJson = JSONObject()
            errorJson.put("error", e.message ?: "获取存储空间失败")
            errorJson.toString()
        }
    }
    
    // ==================== 系统主题 ====================
    
    /**
     * 获取系统主题（深色模式）
     * @param context Android Context
     * @param params JSON 字符串参数（可选）
     * @return JSON 字符串结果 {"theme": Boolean} theme 为 true 表示夜间/深色模式
     */
    fun getSystemtheme(context: Context, params: String): String {
        // Only MODE_NIGHT_YES counts as dark, so an automatic night-mode setting reports false
        // whatever the time. A missing UiModeManager returns early from inside the try with an
        // error JSON.
        return try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                ?: return getErrorJson("无法获取 UiModeManager")
            
            // 获取当前夜间模式状态
            val nightMode = uiModeManager.getNightMode()
            
            // 判断是否为夜间/深色模式
            // UiModeManager.MODE_NIGHT_NO = 1 表示浅色模式（白天）
            // UiModeManager.MODE_NIGHT_YES = 2 表示深色模式（夜间/深色）
            // UiModeManager.MODE_NIGHT_AUTO = 3 表示自动模式
            val isDark = (nightMode == UiModeManager.MODE_NIGHT_YES)
            
            // 返回 JSON 格式结果
            val resultJson = JSONObject()
            resultJson.put("theme", isDark)
            
            resultJson.toString()
            
        } catch (e: Exception) {
            getErrorJson(e.message ?: "获取系统主题失败")
        }
    }
    
    // ==================== SSE ====================
    
    /**
     * 创建 Server-Sent Events 连接
     * @param params JSON 字符串参数 {"url": string, "author": string, "body": string}
     * @param callback SSE 事件回调
     */
    fun createsse(params: String, callback: (String) -> Unit) {
        // Parsing runs on the caller's thread, so a missing url, author or body key fails at once
        // with an error event (getString throws when a key is absent). The network work then moves
        // to a new thread, so every callback after parsing arrives on a background thread.
        try {
            val jsonObj = JSONObject(params)
            val url = jsonObj.getString("url")
            val authorization = jsonObj.getString("author")
            val body = jsonObj.getString("body")

            // 在后台线程中创建连接
            Thread {
                // A new OkHttpClient is built for each connection, so streams share no connection
                // pool. The body is sent as a JSON POST, and the author value goes verbatim into
                // the Authorization header.
                try {
                    // 创建 OkHttpClient
                    val okHttpClient = OkHttpClient()
                    
                    // 构建请求体
                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val requestBody = body.toRequestBody(mediaType)
                    
                    val request = Request.Builder()
                        .url(url)
                        .header("Content-Type", "application/json")
                        .header("Authorization", authorization)
                        .post(requestBody)
                        .build()

                    // 创建 EventSource
                    val factory = EventSources.createFactory(okHttpClient)
                    // Each listener callback wraps its event in JSON with an "event" field of
                    // message, close or error, so the script side can dispatch on one key. Message
                    // events carry the SSE id, type and data; id and type may be null, and
                    // JSONObject.put then leaves those keys out.
                    val listener = object : EventSourceListener() {
                        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                            val messageResult = JSONObject().apply {
                                put("event", "message")
                                put("id", id)
                                put("type", type)
                                put("data", data)
                            }
                            callback(messageResult.toString())
                        }

                        override fun onClosed(eventSource: EventSource) {
                            val closeResult = JSONObject().apply {
                                put("event", "close")
                            }
                            callback(closeResult.toString())
                        }

                        // Failure reports only the throwable's message. The HTTP response is not
                        // included, so a rejected request looks like any other failure to the
                        // caller.
                        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                            val failureResult = JSONObject().apply {
                                put("event", "error")
                                put("message", t?.message ?: "SSE 连接失败")
                            }
                            callback(failureResult.toString())
                        }
                    }
                    // 分配索引并更新，如果达到最大值则回到0
                    val index = synchronized(this@OsToolsNative) {
                        // Slots are handed out round-robin: successive calls get 0, 1, … 9, and
                        // the eleventh call gets 0 again. The lock covers only this counter, not
                        // the map update below.
                        val i = eventIndex
                        eventIndex = (eventIndex + 1) % MAX_EVENT_SOURCES
                        i
                    }
                    // newEventSource starts the request right away, so listener callbacks may run
                    // on OkHttp threads alongside the code below. If slot 0 still holds the first
                    // stream when the eleventh call lands there, put returns that stream and it is
                    // cancelled, which keeps at most ten streams registered.
                    val eventSource = factory.newEventSource(request, listener)
                    
                    // 将 EventSource 存入映射表，被替换的旧连接一并关闭
                    eventSourceMap.put(index, eventSource)?.cancel()
                    
                    // 返回索引给调用者
                    val indexResult = JSONObject().apply {
                        // The open event hands the slot index to the caller. That number is what
                        // closesse needs.
                        put("event", "open")
                        put("index", index)
                    }
                    callback(indexResult.toString())
                    
                } catch (e: Exception) {
                    // Failures while building the request, such as an invalid URL, come back as an
                    // error event through the same callback, because the caller has already
                    // returned.
                    console.error("createsse error", e)
                    // 如果后台线程出错，通过回调返回错误
                    val errorResult = JSONObject().apply {
                        put("event", "error")
                        put("message", e.message ?: "创建 SSE 连接失败")
                    }
                    callback(errorResult.toString())
                }
            }.start()
            
        } catch (e: Exception) {
            // 只处理 JSON 解析的同步错误
            console.error("createsse parse error", e)
            val errorEvent = JSONObject().apply {
                put("event", "error")
                put("message", e.message ?: "解析参数失败")
            }
            callback(errorEvent.toString())
        }
    }
    
    /**
     * 关闭 Server-Sent Events 连接
     * @param params JSON 字符串参数 {"index": number} - 事件索引
     * @return JSON 字符串结果 {"success": boolean, "index": number}
     */
    fun closesse(params: String): String {
        // The slot is removed first and then cancelled, so closing the same index twice gives
        // success false the second time. An index that a newer createsse has reused closes that
        // newer stream. Index 12 fails the range check and index 3 with no stream fails the
        // lookup; both return the same message.
        return try {
            val jsonObj = JSONObject(params)
            val index = jsonObj.getInt("index")
            
            // 验证索引范围
            if (index < 0 || index >= MAX_EVENT_SOURCES) {
                val errorResult = JSONObject()
                errorResult.put("success", false)
                errorResult.put("message", "无效的索引或连接不存在")
                return errorResult.toString()
            }
            
            // 从映射表中获取并移除 EventSource
            val eventSource = eventSourceMap.remove(index)
            
            if (eventSource == null) {
                val errorResult = JSONObject()
                errorResult.put("success", false)
                errorResult.put("message", "无效的索引或连接不存在")
                return errorResult.toString()
            }
            
            // 关闭连接
            eventSource.cancel()
            
            // 返回成功结果
            val result = JSONObject()
            result.put("success", true)
            result.put("index", index)
            
            result.toString()
            
        } catch (e: Exception) {
            getErrorJson(e.message ?: "关闭 SSE 连接失败")
        }
    }
    
    // ==================== 安装 ID ====================
    
    /**
     * 获取应用安装 ID，用于唯一标识应用安装
     * @param context Android Context
     * @param params JSON 字符串参数（可选）
     * @param callback 异步回调
     */
    fun getInstallationId(context: Context, params: String, callback: (String) -> Unit) {
        // The AppSet lookup is asynchronous, and its result reaches the callback through the Task
        // listeners. Only a synchronous failure, such as getClient throwing, reaches the outer
        // catch. The two result shapes use installationId differently. On success it holds the
        // Android ID and installationIdInternal holds the stored ID. On failure it holds the
        // stored ID, and the Android ID is under androidId.
        try {
            val appSetClient = AppSet.getClient(context)
            val task = appSetClient.getAppSetIdInfo()
            
            // 定义成功回调函数
            val onSuccess: (AppSetIdInfo) -> Unit = { idInfo ->
                val appSetId = idInfo.getId()
                val scope = idInfo.getScope()
                
                // 获取 Android ID（备用）
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                
                // 获取或生成内部 installation_id
                val internalId = getInstallationIdInternal(context)
                
                val resultJson = JSONObject().apply {
                    put("appSetId", appSetId)
                    put("scope", scope)
                    put("installationId", androidId)
                    put("installationIdInternal", internalId)
                }
                
                callback(resultJson.toString())
            }
            
            // 定义失败回调函数
            val onFailure: (Exception) -> Unit = { error ->
                // 获取 Android ID（备用）
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                
                // 获取或生成内部 installation_id
                val internalId = getInstallationIdInternal(context)
                
                val fallbackJson = JSONObject().apply {
                    put("androidId", androidId)
                    put("installationId", internalId)
                    put("error", error.message ?: "AppSet API 失败")
                }
                
                callback(fallbackJson.toString())
            }
            
            // Exactly one of these listeners runs for the Task's outcome, so the callback is
            // called once. Task listeners added without an executor run on the main thread.
            task.addOnSuccessListener { idInfo ->
                onSuccess(idInfo)
            }.addOnFailureListener { error ->
                onFailure(error)
            }
            
        } catch (e: Exception) {
            console.error("getInstallationId error", e)
            callback(getErrorJson(e.message ?: "获取安装 ID 失败"))
        }
    }
    
    /**
     * 获取或生成内部 installation_id
     * @param context Android Context
     * @return installation_id 字符串
     */
    private fun getInstallationIdInternal(context: Context): String {
        // Returns the stored ID when there is one; otherwise it derives an ID and persists it, so
        // later calls return the same string until app data is cleared. The Android ID is the
        // first choice unless it is null, empty or equal to the fixed value in the check below;
        // otherwise a random UUID is used.
        val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        
        // 尝试从 SharedPreferences 获取
        val savedId = prefs.getString(KEY_INSTALLATION_ID, null)
        if (!savedId.isNullOrEmpty()) {
            return savedId
        }
        
        // 如果 SharedPreferences 中没有，则生成一个新的 ID
        // 优先使用 Android ID 作为 installation_id（如果可用）
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        
        val installationId = if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
            // 如果 Android ID 可用，使用它作为 installation_id
            androidId
        } else {
            // 如果 Android ID 不可用，生成一个新的 UUID
            UUID.randomUUID().toString()
        }
        
        // 保存到 SharedPreferences
        prefs.edit().putString(KEY_INSTALLATION_ID, installationId).apply()
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // value, so an immediate second call still finds it.
        return installationId
    }
    
    // ==================== 保存 base64 为文件 ====================
    
    /**
     * 保存 base64 数据到文件
     * @param context Android Context
     * @param params JSON 字符串 {"base64": "...", "name": "filename.ext"}
     * @return JSON 字符串 {"path": "newfile_path"}
     */
    fun writebase64(context: Context, params: String): String {
        // Decodes the whole payload in memory and writes it in one call. FileOutputStream opens
        // without append, so an existing file with the same name is truncated and replaced.
        // Invalid base64 makes Base64.decode throw IllegalArgumentException, which comes back as
        // an error JSON.
        return try {
            val p = JSONObject(params)
            val base64Data = p.getString("base64")
            val fileName = p.getString("name")
            
            // base64 解码
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            
            // 1. 确定存储目录（真实的物理路径）
            val rootDirFile = if (p.has("path")) {
                // A non-empty path value is used as the directory as given. An empty string and a
                // missing key both fall back to tts_audio under the app's external files
                // directory, so {"path": ""} behaves like no path at all.
                if(p.getString("path").length > 0){
                    File(p.getString("path"))
                }else{
                    val cacheDir = context.getExternalFilesDir(null)
                    File(cacheDir, "tts_audio")
                }
            } else {
                val cacheDir = context.getExternalFilesDir(null)
                File(cacheDir, "tts_audio")
            }
            
            // 2. 创建目录（必须在流写入前执行）
            if (!rootDirFile.exists()) {
                // The mkdirs result is not checked. If creation fails, the FileOutputStream below
                // throws and the catch returns the error.
                rootDirFile.mkdirs()
            }
            
            // 3. 组装出“真实系统路径”
            val targetFile = File(rootDirFile, fileName)
            // This absolute path is what the caller gets back, and readbase64 and copyFile accept
            // it directly as their path argument.
            val physicalPath = targetFile.absolutePath
            
            // 4. 写入文件
            val fos = FileOutputStream(physicalPath)
            fos.write(bytes)
            fos.close()
            
            // 5. 构造返回结果
            val resultJson = JSONObject()
            resultJson.put("path", physicalPath) // 返回真实路径
            resultJson.toString()
            
        } catch (e: Exception) {
            console.error("writebase64 error", e)
            getErrorJson(e.message ?: "写入 base64 文件失败")
        }
    }
    
    // ==================== 读取 base64 文件 ====================
    
    /**
     * 读取文件并返回 base64
     * @param params JSON 字符串 {"path": "/storage/..."}
     * @return JSON 字符串 {"base64": "..."}
     */
    fun readbase64(params: String): String {
        // Loads the whole file into a buffer sized from file.length(), so it must fit in memory.
        // Base64.DEFAULT inserts line breaks every 76 characters, so the caller's decoder must
        // tolerate newlines.
        return try {
            val p = JSONObject(params)
            val path = p.getString("path")
            
            // 1. 直接构建 File（现在它就是一个真实的系统路径）
            val file = File(path)
            
            // A missing file returns an error JSON directly instead of going through the exception
            // path, so nothing is logged for it.
            if (!file.exists()) {
                return getErrorJson("文件不存在")
            }
            
            // 2. 读取文件字节
            val fis = FileInputStream(file)
            val buffer = ByteArray(file.length().toInt())
            fis.read(buffer)
            fis.close()
            
            // 3. 编码 Base64
            val base64 = Base64.encodeToString(buffer, Base64.DEFAULT)
            
            val resultJson = JSONObject()
            resultJson.put("base64", base64)
            
            resultJson.toString()
            
        } catch (e: Exception) {
            console.error("readbase64 error", e)
            getErrorJson(e.message ?: "读取 base64 文件失败")
        }
    }
    
    /**
     * 异步读取文件并返回 base64
     * @param params JSON 字符串 {"path": "/storage/..."}
     * @param callback 异步回调
     */
    fun readbase64Async(params: String, callback: (String) -> Unit) {
        // 创建后台线程执行任务
        Thread {
            // One fresh thread per request. Since the callback runs on that thread, any UI work
            // inside it must be posted to the main thread.
            val result = readbase64(params)
            // 回调在后台线程中执行
            callback(result)
        }.start()
    }
    
    // ==================== 文件复制 ====================
    
    /**
     * 复制文件，直接替换已存在的目标文件
     * @param params JSON 字符串 {"srcPath": "源文件路径", "destPath": "目标文件路径", "createDir": true}
     * @return JSON 字符串 {"success": true, "destPath": "完整目标路径"}
     */
    fun copyFile(params: String): String {
        // Returns either {"success": true, "destPath"} or the createErrorResponse shape
        // {"success": false, "error"}, never the getErrorJson shape, so callers can always test
        // success. The steps run in a fixed order: source check, parent creation, same-file check,
        // delete of the old target, then copy.
        return try {
            val p = JSONObject(params)
            val srcPath = p.getString("srcPath")
            val destPath = p.getString("destPath")
            // A missing createDir key counts as true.
            val createDir = p.optBoolean("createDir", true) // 默认为 true
            
            val srcFile = File(srcPath)
            val destFile = File(destPath)
            
            // 1. 检查源文件
            if (!srcFile.exists()) {
                return createErrorResponse("源文件不存在: $srcPath")
            }
            
            // 2. 确保目标输出目录存在
            if (createDir) {
                val parentDir = destFile.parentFile
                if (parentDir != null && !parentDir.exists()) {
                    // 这里的 mkdirs() 会递归创建所有不存在的父目录
                    if (!parentDir.mkdirs()) {
                        return createErrorResponse("创建目标目录失败: ${parentDir.absolutePath}")
                    }
                }
            }
            
            // Comparing canonical paths catches the same file reached by different spellings, such
            // as a/../b versus b, or a symlink. This check must come before the delete below;
            // otherwise deleting the target would delete the source itself.
            if (srcFile.canonicalPath == destFile.canonicalPath) {
                return createErrorResponse("源文件与目标文件相同: $destPath")
            }
            
            // 3. 如果目标文件已经存在，先将其删除
            if (destFile.exists()) {
                // Because the old target is deleted here, copyTo runs with overwrite false. If
                // something recreates the target in between, copyTo throws, and that is reported
                // as a copy failure.
                if (!destFile.delete()) {
                    return createErrorResponse("删除已存在的目标文件失败: $destPath")
                }
            }
            
            // 4. 执行复制
            // overwrite = false 因为我们已经手动删除了旧文件
            srcFile.copyTo(destFile, overwrite = false)
            
            // 5. 返回结果
            val resultJson = JSONObject()
            resultJson.put("success", true)
            resultJson.put("destPath", destFile.absolutePath)
            
            resultJson.toString()
            
        } catch (e: Exception) {
            // Exceptions keep the success false shape, with the message prefixed by a fixed text.
            createErrorResponse("复制文件失败: ${e.message}")
        }
    }
    
    /**
     * 异步复制文件
     * @param params JSON 字符串 {"srcPath": "源文件路径", "destPath": "目标文件路径", "createDir": true}
     * @param callback 异步回调
     */
    fun copyFileAsync(params: String, callback: (String) -> Unit) {
        // 创建后台线程执行任务
        Thread {
            // Same threading as readbase64Async: one new thread per request, with the callback
            // invoked on that thread.
            val result = copyFile(params)
            // 回调在后台线程中执行
            callback(result)
        }.start()
    }
    
    // ==================== 删除文件或目录 ====================
    
    /**
     * 删除文件或目录
     * @param params JSON 字符串 {"path": "要删除的文件或目录路径"}
     * @return JSON 字符串 {"success": true} 或 {"error": "错误信息"}
     */
    fun deleteDir(params: String): String {
        // A path that does not exist returns success true with a message instead of the path, so
        // deleting twice counts as done. An existing path is removed through deleteDirInternal and
        // answered with success true and the path.
        return try {
            val p = JSONObject(params)
            val path = p.getString("path")
            
            val targetFile = File(path)
            
            // 检查文件或目录是否存在
            if (!targetFile.exists()) {
                // 文件或目录不存在，视为删除成功
                val successJson = JSONObject()
                successJson.put("success", true)
                successJson.put("message", "文件或目录不存在")
                return successJson.toString()
            }
            
            // 删除文件或目录（递归删除）
            deleteDirInternal(targetFile)
            
            // 返回成功结果
            val successJson = JSONObject()
            successJson.put("success", true)
            successJson.put("path", path)
            successJson.toString()
            
        } catch (e: Exception) {
            console.error("deleteDir error", e)
            getErrorJson(e.message ?: "删除文件或目录失败")
        }
    }
    
    /**
     * 递归删除文件或目录
     * @param file 要删除的文件或目录
     */
    private fun deleteDirInternal(file: File) {
        // Depth-first: children are removed before their directory, because File.delete only
        // removes empty directories. listFiles returns null for an unreadable directory; its
        // children are then skipped, and the directory's own delete leaves it in place.
        if (!file.exists()) {
            return
        }
        
        // 如果是目录，先递归删除所有内容
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (childFile in files) {
                    deleteDirInternal(childFile)
                }
            }
        }
        
        // 删除文件或空目录
        file.delete()
    }
    
    // ==================== FFmpeg 相关 ====================
    
    /**
     * 执行 FFmpeg 命令（异步）
     * @param params JSON 字符串 {"command": "ffmpeg 命令", "logLevel": 0?}
     * @param callback 完成回调，返回执行结果 JSON
     */
    fun executeFFmpeg(params: String, callback: (String) -> Unit) {
        // The callback receives a stream of JSON strings told apart by "type": one start event
        // once submission returns, any number of log and statistics events, and one complete event
        // carrying the putSession fields. FFmpegKit splits the command string into arguments
        // itself.
        try {
            val p = JSONObject(params)
            val command = p.getString("command")
            // logLevel defaults to 0, which maps to quiet; a negative value leaves the current
            // level untouched. The values follow FFmpeg's numeric AV_LOG scale: 24 gives warnings,
            // and an unlisted number such as 30 falls back to info. The level is set on
            // FFmpegKitConfig, so it also stays in effect for later sessions.
            val logLevel = if (p.has("logLevel")) p.getInt("logLevel") else 0
            
            // 设置日志级别
            if (logLevel >= 0) {
                try {
                    val level = mapLogLevel(logLevel)
                    FFmpegKitConfig.setLogLevel(level)
                } catch (e: Exception) {
                    console.error("Failed to set log level", e)
                }
            }
            
            // 使用异步执行方法
            FFmpegKit.executeAsync(command, { session ->
                // 完成回调
                val resultJson = JSONObject().apply {
                    put("type", "complete")
                    putSession(session)
                    // Only failStackTrace fills the error key. A session that ends with a non-zero
                    // returnCode but no stack trace has no error key, so callers should check
                    // returnCode as well.
                    if (session.failStackTrace != null && session.failStackTrace.isNotEmpty()) {
                        put("error", session.failStackTrace)
                    }
                }
                callback(resultJson.toString())
            }, { log ->
                // 日志回调
                val logJson = JSONObject().apply {
                    // Log and statistics callbacks can fire many times per session on FFmpegKit's
                    // threads. Each carries the sessionId that also appears in the complete event.
                    // level is FFmpeg's numeric log level.
                    put("type", "log")
                    put("sessionId", log.sessionId)
                    put("message", log.message)
                    put("level", log.level.value)
                }
                callback(logJson.toString())
            }, { statistics ->
                // 统计信息回调
                val statJson = JSONObject().apply {
                    put("type", "statistics")
                    put("sessionId", statistics.sessionId)
                    put("time", statistics.time)
                    put("size", statistics.size)
                    put("bitrate", statistics.bitrate)
                    put("speed", statistics.speed)
                    put("videoFrameNumber", statistics.videoFrameNumber)
                    put("videoFps", statistics.videoFps)
                    put("videoQuality", statistics.videoQuality)
                    put("size", statistics.size)
                }
                callback(statJson.toString())
            })
            
            // 立即返回初始状态（命令已提交到队列）
            val initialResult = JSONObject().apply {
                // This start event is sent from the caller's thread after executeAsync returns. It
                // echoes the command but has no session id.
                put("type", "start")
                put("command", command)
            }
            callback(initialResult.toString())
            
        } catch (e: Exception) {
            console.error("executeFFmpeg error", e)
            val errorJson = JSONObject().apply {
                // Setup failures, such as a missing command key, are reported with type complete,
                // so a caller waiting for completion still gets a final event.
                put("type", "complete")
                put("error", e.message ?: "执行 FFmpeg 命令失败")
            }
            callback(errorJson.toString())
        }
    }
    
    /**
     * 执行 FFprobe 命令（异步）
     * @param params JSON 字符串 {"command": "ffprobe 命令参数"}
     * @param callback 完成回调，返回执行结果 JSON
     */
    fun executeFFprobe(params: String, callback: (String) -> Unit) {
        // Emits a single complete event, with no start, log or statistics events. output is
        // FFprobe's captured text as one string, and setup errors use the same complete shape with
        // an error key.
        try {
            val p = JSONObject(params)
            val command = p.getString("command")
            
            // 使用异步执行方法
            FFprobeKit.executeAsync(command) { session ->
                // 完成回调
                val resultJson = JSONObject().apply {
                    put("type", "complete")
                    put("sessionId", session.sessionId)
                    put("state", mapSessionState(session.state))
                    put("returnCode", session.returnCode.value)
                    put("command", session.command)
                    put("output", session.output)
                }
                callback(resultJson.toString())
            }
            
            // 注意：executeAsync 是异步的，这里只提交任务
            
        } catch (e: Exception) {
            console.error("executeFFprobe error", e)
            val errorJson = JSONObject().apply {
                put("type", "complete")
                put("error", e.message ?: "执行 FFprobe 命令失败")
            }
            callback(errorJson.toString())
        }
    }
    
    /**
     * 获取媒体文件信息（异步，结果在主线程回调）
     * @param params JSON 字符串 {"path": "文件路径", "extra": ""}
     * @param callback 返回 JSON 字符串结果
     */
    fun getMediaInformation(params: String, callback: (String) -> Unit) {
        // Unlike executeFFprobe, this checks that the file exists, runs FFprobe synchronously on
        // its own thread and posts the result to the main thread. Early failures (bad params,
        // missing file) call back synchronously on the caller's thread, so the callback thread
        // depends on which path was taken.
        try {
            val p = JSONObject(params)
            val jsLocalPath = p.getString("path")
            // A non-empty extra replaces the default options instead of adding to them. For
            // example, extra "-v error -show_entries format=duration" produces that string
            // followed by the quoted path.
            val extra = if (p.has("extra")) p.getString("extra") else ""
            
            console.log("OsToolsNative.getMediaInformation: path=" + jsLocalPath)
            
            // 检查文件是否存在
            val file = File(jsLocalPath)
            if (!file.exists()) {
                console.log("OsToolsNative.getMediaInformation: 文件不存在 path=" + jsLocalPath)
                val errorJson = JSONObject().apply {
                    put("type", "complete")
                    put("error", "文件不存在: $jsLocalPath")
                    put("returnCode", -1)
                }
                callback(errorJson.toString())
                return
            }
            
            console.log("OsToolsNative.getMediaInformation: 文件存在, size=" + file.length())
            
            // 构建 FFprobe 命令
            // 如果提供了自定义参数（extra），则作为前缀，然后追加 path
            // 否则使用默认的 JSON 格式参数
            val command = if (extra.isNotEmpty()) {
                "$extra \"$jsLocalPath\""
            } else {
                "-v quiet -print_format json -show_format -show_streams \"$jsLocalPath\""
            }
            
            // With no extra, the path /sdcard/a b.mp4 gives -v quiet -print_format json
            // -show_format -show_streams "/sdcard/a b.mp4". The quotes keep a path containing
            // spaces as one argument for FFmpegKit's parser.
            console.log("OsToolsNative.getMediaInformation: command=" + command)
            
            // 在后台线程中执行同步调用，避免阻塞主线程
            // 使用主线程 Handler 确保回调在主线程执行
            val mainHandler = Handler(Looper.getMainLooper())
            // The Handler is bound to the main Looper, so posting from the worker thread runs the
            // callback on the main thread whichever thread called this method.
            Thread {
                try {
                    // 使用同步执行方法，确保获取完整的执行结果
                    val session = FFprobeKit.execute(command)
                    
                    console.log("OsToolsNative.getMediaInformation: execute done, returnCode=" + 
                        session.returnCode.value + ", state=" + session.state)
                    
                    // 构建返回结果 JSON
                    val resultJson = JSONObject().apply {
                        put("type", "complete")
                        put("sessionId", session.sessionId)
                        put("state", mapSessionState(session.state))
                        put("returnCode", session.returnCode.value)
                        put("command", session.command)
                        put("output", session.output)
                        
                        // 解析 JSON 输出并合并到主对象中
                        try {
                            // allProperties is added only when output parses as one JSON object,
                            // as the default -print_format json produces. Custom extra options
                            // that print plain text leave it out, and only the raw output remains.
                            val output = session.output
                            if (output != null && output.isNotEmpty()) {
                                val allProperties = JSONObject(output)
                                put("allProperties", allProperties)
                                console.log("OsToolsNative.getMediaInformation: parsed ok")
                            }
                        } catch (e: Exception) {
                            // 如果解析失败，记录错误但继续返回基本信息
                            console.error("OsToolsNative.getMediaInformation: 解析输出失败", e)
                        }
                        
                        if (session.failStackTrace != null && session.failStackTrace.isNotEmpty()) {
                            put("error", session.failStackTrace)
                        }
                    }
                    
                    // 切到主线程执行回调
                    mainHandler.post { callback(resultJson.toString()) }
                    
                } catch (e: Exception) {
                    console.error("OsToolsNative.getMediaInformation: thread error", e)
                    val errorJson = JSONObject().apply {
                        put("type", "complete")
                        put("error", e.message ?: "FFprobe 执行失败")
                    }
                    mainHandler.post { callback(errorJson.toString()) }
                }
            }.start()
            
        } catch (e: Exception) {
            console.error("OsToolsNative.getMediaInformation error", e)
            val errorJson = JSONObject().apply {
                put("type", "complete")
                put("error", e.message ?: "获取媒体信息失败")
            }
            callback(errorJson.toString())
        }
    }
    
    /**
     * 取消所有 FFmpeg 任务
     * @return JSON 字符串结果
     */
    fun cancelAllFFmpegTasks(): String {
        // success true means only that FFmpegKit.cancel was called without throwing.
        return try {
            FFmpegKit.cancel()
            
            val resultJson = JSONObject().apply {
                put("success", true)
            }
            
            resultJson.toString()
            
        } catch (e: Exception) {
            getErrorJson(e.message ?: "取消所有 FFmpeg 任务失败")
        }
    }
    
    /**
     * 取消指定的 FFmpeg 任务
     * @param params JSON 字符串 {"sessionId": "会话ID"}
     * @return JSON 字符串结果
     */
    fun cancelFFmpegTask(params: String): String {
        // sessionId arrives as a string and must parse as a Long: "12" works, while "12a" gets an
        // error JSON. The return inside the catch exits the whole function, not just the inner
        // expression.
        return try {
            val p = JSONObject(params)
            val sessionId = p.getString("sessionId")
            
            // 尝试将 sessionId 转换为 Long
            val sessionIdLong = try {
                sessionId.toLong()
            } catch (e: NumberFormatException) {
                return getErrorJson("无效的 sessionId: $sessionId")
            }
            
            FFmpegKit.cancel(sessionIdLong)
            
            val resultJson = JSONObject().apply {
                put("success", true)
                put("sessionId", sessionId)
            }
            
            resultJson.toString()
            
        } catch (e: Exception) {
            getErrorJson(e.message ?: "取消 FFmpeg 任务失败")
        }
    }
    
    /**
     * 获取所有 FFmpeg 会话列表
     * @return JSON 字符串结果
     */
    fun getFFmpegSessions(): String {
        // Builds a JSON array with one putSession object for each session that
        // FFmpegKit.listSessions returns. The error case returns an object instead of an array, so
        // callers must check which one they got.
        return try {
            val resultJson = JSONArray()
            for (session in FFmpegKit.listSessions()) {
                resultJson.put(JSONObject().putSession(session))
            }
            
            resultJson.toString()
            
        } catch (e: Exception) {
            getErrorJson(e.message ?: "获取 FFmpeg 会话列表失败")
        }
    }
    
    // ==================== 路径转换 ====================
    
    /**
     * 虚拟路径转系统路径
     * @param virtualPath 虚拟路径，例如 _doc/BookShelf/xxx 或 _www/file，或已存在物理路径
     * @return 实际文件系统路径
     */
    fun getRealPath(virtualPath: String): String {
        // Public entry point; the mapping rules are in resolveVirtualPath.
        return resolveVirtualPath(virtualPath)
    }

    /**
     * 内部虚拟路径解析逻辑
     * @param virtualPath 虚拟路径
     * @return 实际文件系统路径
     */
    private fun resolveVirtualPath(virtualPath: String): String {
        val path = virtualPath.trim()
        // Empty or blank input comes back as an empty string.
        if (path.length == 0) return path

        // 如果已存在真实物理路径（以 / 开头），直接返回
        if (path.startsWith("/")) return path

        // 去除协议头
        if (path.startsWith("file://")) {
            return path.substring("file://".length)
        }

        return when {
            path.startsWith("_doc/") -> {
                val relativePath = path.substring("_doc/".length)
                val baseDir = Environment.getExternalStorageDirectory()
                File(baseDir, relativePath).absolutePath
            }
            path.startsWith("_downloads/") -> {
                val relativePath = path.substring("_downloads/".length)
                val baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                File(baseDir, relativePath).absolutePath
            }
            path.startsWith("_www/") -> {
                val relativePath = path.substring("_www/".length)
                // _www 目前只返回相对路径，不做 I/O
                relativePath
            }
            else -> {
                // 默认按普通相对路径拼接到外部存储根目录
                val baseDir = Environment.getExternalStorageDirectory()
                File(baseDir, path).absolutePath
            }
        }
    }
    
    // ==================== 私有辅助方法 ====================
    
    /**
     * 映射日志级别
     */
    private fun mapLogLevel(level: Int): Level {
        // Keys are FFmpeg's numeric AV_LOG levels in steps of 8, and only exact matches are
        // mapped.
        return when (level) {
            0 -> Level.AV_LOG_QUIET      // 无输出
            8 -> Level.AV_LOG_FATAL
            16 -> Level.AV_LOG_ERROR
            24 -> Level.AV_LOG_WARNING
            32 -> Level.AV_LOG_INFO
            40 -> Level.AV_LOG_VERBOSE
            48 -> Level.AV_LOG_DEBUG
            56 -> Level.AV_LOG_TRACE
            else -> Level.AV_LOG_INFO
        }
    }
    
    /**
     * 写入会话信息（运行中的会话 returnCode 为 null）
     */
    private fun JSONObject.putSession(session: FFmpegSession): JSONObject {
        // Shared by the complete event and getFFmpegSessions, so both report the same fields.
        // returnCode uses JSONObject.NULL because put with a plain null would remove the key; this
        // way a running session still shows returnCode as null.
        put("sessionId", session.sessionId)
        put("state", mapSessionState(session.state))
        put("returnCode", session.returnCode?.value ?: JSONObject.NULL)
        put("command", session.command)
        put("duration", session.duration)
        put("createTime", session.createTime)
        put("startTime", session.startTime)
        put("endTime", session.endTime)
        return this
    }
    
    /**
     * 映射会话状态
     */
    private fun mapSessionState(state: SessionState?): Int {
        // A null state, or any state not listed, maps to -1. Callers receive these numbers as part
        // of the JSON, so changing them changes what callers see.
        return when (state) {
            SessionState.CREATED -> 0      // 已创建
            SessionState.RUNNING -> 1      // 执行中
            SessionState.FAILED -> 2       // 失败
            SessionState.COMPLETED -> 3    // 已完成
            else -> -1
        }
    }
    
    /**
     * 返回错误 JSON
     */
    private fun getErrorJson(message: String): String {
        // Plain {"error": message} shape with no success key, used by most methods here; copyFile
        // uses createErrorResponse instead.
        return JSONObject().apply {
            put("error", message)
        }.toString()
    }
    
    /**
     * 返回统一格式的错误响应
     */
    private fun createErrorResponse(message: String): String {
        // The {"success": false, "error": message} shape used by copyFile, so that success is
        // always present.
        val resultJson = JSONObject()
        resultJson.put("success", false)
        resultJson.put("error", message)
        return resultJson.toString()
    }

    /**
     * 提供方给出的显示名只取文件名部分，防止写出目标目录；无可用文件名时返回 null
     */
    private fun safeDisplayName(name: String?): String? =
        name?.let { java.io.File(it).name }?.takeIf { it.isNotEmpty() && it != "." && it != ".." }

    /**
     * 构建成功响应（必要时可扩展）
     */
    private fun createSuccessResponse(data: Map<String, Any?>): String {
        // success is set to true first and then every map entry is copied in, so a data key named
        // success replaces it. JSONObject.put drops keys whose value is null.
        val resultJson = JSONObject()
        resultJson.put("success", true)
        for ((key, value) in data) {
            resultJson.put(key, value)
        }
        return resultJson.toString()
    }

    // ==================== App 侧分享与文件接收 ====================

    private const val PICK_FILES_REQUEST_CODE = 9527
    /**
     * Only one picker request can be pending. A second pickFiles call replaces this callback, and
     * handlePickFilesResult clears it before delivering, so each callback fires at most once.
     */
    private var pickFilesCallback: ((String) -> Unit)? = null
    private var pickFilesContext: android.content.Context? = null
    /** 指定后的目标目录（相对路径或 file://），非空时覆盖默认 picked_files */
    private var pickFilesDestDir: String = ""

    /**
     * 处理分享 Intent，提取文本或文件 URL 写入 OsToolsShareVar
     */
    fun handleShareIntent(context: android.content.Context, intent: android.content.Intent?) {
        // Dispatches by action. SEND with a text/ type stores EXTRA_TEXT and also copies any
        // EXTRA_STREAM. SEND with any other type copies only EXTRA_STREAM, and SEND without a type
        // is ignored. VIEW copies the data Uri, and SEND_MULTIPLE copies only the first stream.
        // Each file goes into files/shared first, and only a non-empty path is passed to
        // OsToolsShareVar.
        if (intent == null) return
        val action = intent.action
        val type = intent.type
        console.log("OsToolsNative: handleShareIntent action=$action type=$type")

        when (action) {
            android.content.Intent.ACTION_SEND -> {
                if (type == null) return
                if (type.startsWith("text/")) {
                    val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
                    if (!text.isNullOrEmpty()) {
                        OsToolsShareVar.updateSharedText(text)
                        console.log("OsToolsNative: 收到分享文本: ${text.take(50)}")
                    }
                    // 同时处理 EXTRA_STREAM（文本+图片混合）
                    val streamUri = intent.getParcelableExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                    if (streamUri != null) {
                        val path = copyUriToAppDirectory(context, streamUri)
                        if (path.isNotEmpty()) OsToolsShareVar.updateFileURL(path)
                    }
                } else {
                    // 文件/图片分享
                    val uri = intent.getParcelableExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                    if (uri != null) {
                        val path = copyUriToAppDirectory(context, uri)
                        if (path.isNotEmpty()) OsToolsShareVar.updateFileURL(path)
                    }
                }
            }
            android.content.Intent.ACTION_VIEW -> {
                val uri = intent.getData()
                if (uri != null) {
                    val path = copyUriToAppDirectory(context, uri)
                    if (path.isNotEmpty()) OsToolsShareVar.updateFileURL(path)
                }
            }
            android.content.Intent.ACTION_SEND_MULTIPLE -> {
                // 多文件分享：取第一个
                val uris = intent.getParcelableArrayListExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                if (uris != null && uris.isNotEmpty()) {
                    val path = copyUriToAppDirectory(context, uris[0])
                    if (path.isNotEmpty()) OsToolsShareVar.updateFileURL(path)
                }
            }
        }
    }

    /** 上次解析过的 Intent hashCode，防止重复处理同一 Intent */
    private var lastParsedIntentHash = 0

    /** 清除 Activity Intent 中的 EXTRA_TEXT / EXTRA_STREAM 等，防止重复消费 */
    fun clearActivityShareIntent(activity: android.app.Activity) {
        // Resetting the hash lets tryParseActivityIntent accept the next Intent even if it hashes
        // like the old one. Emptying the action makes a later tryParseActivityIntent on this same
        // Intent fail the share-action test, so cleared content is not read again.
        lastParsedIntentHash = 0
        val intent = activity.getIntent() ?: return
        intent.setAction("")
        intent.removeExtra(android.content.Intent.EXTRA_TEXT)
        intent.removeExtra(android.content.Intent.EXTRA_STREAM)
        intent.removeExtra(android.content.Intent.EXTRA_PROCESS_TEXT)
        intent.setData(null)
    }

    /**
     * 主动拉取 Activity 的 Intent
     * 仅处理分享类 action（SEND / VIEW / SEND_MULTIPLE / PROCESS_TEXT），忽略其他 intent
     */
    fun tryParseActivityIntent(context: android.content.Context, activity: android.app.Activity) {
        // The hash is recorded only after the action passes the share filter, so a non-share
        // Intent never blocks a later share Intent with the same hash. PROCESS_TEXT is handled
        // here and returns early because handleShareIntent has no branch for it; the other three
        // actions go through handleShareIntent.
        val intent = activity.getIntent() ?: return
        // 防止重复处理同一 Intent
        val hash = intent.hashCode()
        if (hash == lastParsedIntentHash) return

        val action = intent.action ?: return
        val isShareAction = action == android.content.Intent.ACTION_SEND
                || action == android.content.Intent.ACTION_VIEW
                || action == android.content.Intent.ACTION_SEND_MULTIPLE
                || action == android.content.Intent.ACTION_PROCESS_TEXT
        if (!isShareAction) return

        lastParsedIntentHash = hash
        // ACTION_PROCESS_TEXT: 系统划词菜单，文本用 EXTRA_PROCESS_TEXT 传递
        if (action == android.content.Intent.ACTION_PROCESS_TEXT) {
            val text = intent.getCharSequenceExtra(android.content.Intent.EXTRA_PROCESS_TEXT)?.toString(10)
            if (!text.isNullOrEmpty()) {
                OsToolsShareVar.updateSharedText(text)
                console.log("OsToolsNative: 收到 PROCESS_TEXT: ${text.take(50)}")
            }
            return
        }
        handleShareIntent(context, intent)
    }

    /**
     * 将 Uri 中的文件复制到应用内部目录，返回绝对路径
     * 同名文件会被覆盖
     */
    fun copyUriToAppDirectory(context: android.content.Context, uri: Uri): String {
        // The file name comes from the provider's DISPLAY_NAME, falling back to shared_file, so
        // shares with the same or no usable name overwrite each other in files/shared. Returns the
        // absolute path, or an empty string when the stream cannot be opened or any step throws;
        // callers treat an empty string as no file.
        return try {
            // 获取原始文件名
            var fileName = "shared_file"
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        // safeDisplayName keeps only the last path segment, so "dir/../book.epub"
                        // gives "book.epub". It yields null for an empty name, "." or "..", and
                        // the default name then stays in place.
                        safeDisplayName(it.getString(index))?.let { name -> fileName = name }
                    }
                }
            }

            // 准备目标目录
            val targetDir = java.io.File(context.filesDir, "shared")
            if (!targetDir.exists()) targetDir.mkdirs()

            val targetFile = java.io.File(targetDir, fileName)
            // 若同名文件已存在则先删除再覆盖
            if (targetFile.exists()) targetFile.delete()
            
            // 复制内容
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                console.log("OsToolsNative: 无法打开 Uri 输入流: $uri")
                return ""
            }
            
            // use closes both streams even when copyTo throws. The catch then logs the failure and
            // returns an empty string.
            inputStream.use { input ->
                java.io.FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            console.log("OsToolsNative: 文件已复制到: ${targetFile.absolutePath}")
            targetFile.absolutePath
        } catch (e: Exception) {
            console.error("OsToolsNative: 复制文件失败: ${e.message}")
            ""
        }
    }

    /**
     * 读取分享文件 URL 和时间（读后自动清空）
     */
    fun getSharedFileURL(params: String): String{
        // Reads fileURL, timestamp and hasFile into one JSON, then calls clear() only if a file
        // was pending. A poll with nothing pending therefore changes no shared state.
        val ret = JSONObject()
        ret.put("fileURL", OsToolsShareVar.fileURL)
        ret.put("timestamp", OsToolsShareVar.timestamp)
        ret.put("hasFile", OsToolsShareVar.hasFileURL)

        if (OsToolsShareVar.hasFileURL) {
            OsToolsShareVar.clear()
        }
        return ret.toString()
    }

    /**
     * 读取分享文本和时间（读后自动清空）
     */
    fun getSharedText(params: String): String{
        // Same read-then-clear pattern as getSharedFileURL, keyed on hasSharedText. Both getters
        // report the same timestamp field.
        val ret = JSONObject()
        ret.put("text", OsToolsShareVar.sharedText)
        ret.put("timestamp", OsToolsShareVar.timestamp)
        ret.put("hasText", OsToolsShareVar.hasSharedText)
        
        if (OsToolsShareVar.hasSharedText) {
            OsToolsShareVar.clear()
        }
        return ret.toString()
    }

    /** 手动清除所有分享内容 */
    fun clearSharedFileURL(params: String): String{
        // Clears unconditionally and always reports success.
        OsToolsShareVar.clear()
        val sucessret = JSONObject()
        sucessret.put("success", true)
        sucessret.put("message", "已清除分享内容")
        return sucessret.toString()
    }

    /** 直接设置分享文本 */
    fun updateSharedText(text: String) {
        // Stores text without an Intent, so it skips tryParseActivityIntent's duplicate-hash check
        // and action filter.
        OsToolsShareVar.updateSharedText(text)
    }

    /**
     * 处理文件复制并返回文件信息
     * @param context 上下文
     * @param uri 文件 URI
     * @param destDirOverride 目标目录（相对路径或 file://），为空则用默认 picked_files
     * @return JSON 字符串 {"path": "...", "name": "...", "size": 12345, "mimeType": "..."}
     */
    fun copyAndGetFileInfo(context: android.content.Context, uri: Uri, destDirOverride: String = ""): String {
        // Copies one picked Uri and describes it. The name comes from DISPLAY_NAME through
        // safeDisplayName (default unknown), the size from the SIZE column, and the MIME type from
        // the resolver or the extension table. Both the info object and the {"error"} object are
        // returned as strings that handlePickFilesResult puts directly into its files array, so
        // one failed file appears as an error entry among the others.
        try {
            // 获取原始文件名
            var fileName = "unknown"
            var fileSize = 0L
            
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        safeDisplayName(it.getString(nameIndex))?.let { name -> fileName = name }
                    }
                    val sizeIndex = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (sizeIndex >= 0) {
                        fileSize = it.getLong(sizeIndex)
                    }
                }
            }

            // 准备目标目录（destDir 由 pickFiles 的 params.destDir 透传，默认 picked_files）
            val baseDir = if (destDirOverride.isNotEmpty()) {
                val resolved = if (destDirOverride.startsWith("file://")) {
                    Uri.parse(destDirOverride).path ?: destDirOverride.removePrefix("file://")
                } else destDirOverride
                java.io.File(resolved)
            } else {
                java.io.File(context.filesDir, "picked_files")
            }
            if (!baseDir.exists()) baseDir.mkdirs()
            
            val targetFile = java.io.File(baseDir, fileName)
            // An existing file with the same name is replaced. Two picked files with the same
            // display name therefore end up at one path, which holds the later copy.
            if (targetFile.exists()) targetFile.delete()
            
            // 复制内容
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                return JSONObject().apply {
                    put("error", "无法打开文件输入流")
                }.toString()
            }
            
            inputStream.use { input ->
                java.io.FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            // 获取 MIME 类型
            val mimeType = context.contentResolver.getType(uri) ?: getMimeTypeFromExtension(fileName)
            
            // 使用已获取的大小，或从文件获取
            val finalSize = if (fileSize != 0L) fileSize else targetFile.length()
            
            // A SIZE of 0, or a missing column, counts as unknown, so finalSize falls back to the
            // copied file's length. For example, SIZE 0 with 2048 bytes copied reports 2048.
            return JSONObject().apply {
                put("path", targetFile.absolutePath)
                put("name", fileName)
                put("size", finalSize)
                put("mimeType", mimeType)
            }.toString()
            
        } catch (e: Exception) {
            console.error("OsToolsNative: copyAndGetFileInfo 失败: ${e.message}")
            return JSONObject().apply {
                put("error", "文件处理失败: ${e.message}")
            }.toString()
        }
    }
    
    /**
     * 根据扩展名获取 MIME 类型
     */
    private fun getMimeTypeFromExtension(fileName: String): String {
        // The extension is the text after the last dot, lowercased. A name without a dot gives an
        // empty extension and so application/octet-stream, while "Book.EPUB" maps to
        // application/epub+zip. azw3 has no entry here, so it also falls back to octet-stream.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "txt" -> "text/plain"
            "epub" -> "application/epub+zip"
            "pdf" -> "application/pdf"
            "mobi" -> "application/x-mobipocket-ebook"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "doc" -> "application/msword"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
    }

    // ==================== 文本选择检测 ====================

    /** 文本选择检测状态 */
    private var isListeningTextSelection = false
    /** 文本选择回调 */
    private var textSelectionCallback: ((String) -> Unit)? = null

    /**
     * 开始监听文本选择
     * @param params JSON 字符串参数（可选）
     * @param callback 文本选择事件回调
     */
    fun startListeningTextSelection(params: String, callback: (String) -> Unit) {
        // Stores the callback and sets the flag. The same callback first receives this success
        // object and later every textSelected event. Nothing here attaches to views: events arrive
        // only when other code calls onTextSelected. Calling this again replaces the previous
        // callback.
        try {
            // 保存回调
            textSelectionCallback = callback
            isListeningTextSelection = true

            val resultJson = JSONObject().apply {
                put("success", true)
                put("message", "开始监听文本选择")
                put("note", "仅支持原生可选择文本组件（TextView、EditText 等）")
            }
            callback(resultJson.toString())

            console.log("OsToolsNative: 开始监听文本选择")

        } catch (e: Exception) {
            console.error("OsToolsNative: startListeningTextSelection 失败", e)
            val resultJson = JSONObject().apply {
                put("error", e.message ?: "启动监听失败")
            }
            callback(resultJson.toString())
        }
    }


    /**
     * 停止监听文本选择
     * @param params JSON 字符串参数（空）
     * @return JSON 字符串结果
     */
    fun stopListeningTextSelection(params: String): String {
        return try {
            // Clearing both fields makes onTextSelected drop later events and releases the old
            // callback.
            isListeningTextSelection = false
            textSelectionCallback = null

            val resultJson = JSONObject().apply {
                put("success", true)
                put("message", "已停止监听文本选择")
            }
            console.log("OsToolsNative: 停止监听文本选择")
            resultJson.toString()

        } catch (e: Exception) {
            console.error("OsToolsNative: stopListeningTextSelection 失败", e)
            getErrorJson(e.message ?: "停止监听失败")
        }
    }

    /**
     * 从外部触发文本选择事件
     * 用于通过其他方式（如 JavaScript 桥接）获取文本选择
     * @param selectedText 选中的文本
     */
    fun onTextSelected(selectedText: String) {
        // Events are delivered only while listening with a callback set; otherwise the text is
        // discarded. timestamp is in seconds with a fractional part, so 1500 ms becomes 1.5. The
        // callback runs on whatever thread called onTextSelected.
        if (!isListeningTextSelection || textSelectionCallback == null) {
            return
        }

        try {
            val eventJson = JSONObject().apply {
                put("event", "textSelected")
                put("text", selectedText)
                put("length", selectedText.length)
                put("timestamp", System.currentTimeMillis() / 1000.0)
            }
            console.log("OsToolsNative: 检测到文本选择: ${selectedText.take(50)}...")
            textSelectionCallback?.invoke(eventJson.toString())
        } catch (e: Exception) {
            console.error("OsToolsNative: onTextSelected 处理失败", e)
        }
    }

    /**
     * 获取当前文本选择监听状态
     * @param params JSON 字符串参数（可选）
     * @return JSON 字符串结果 {"isListening": true/false}
     */
    fun getTextSelectionListeningStatus(params: String): String {
        val resultJson = JSONObject().apply {
            // Reports only the flag, not whether a callback is set.
            put("isListening", isListeningTextSelection)
        }
        return resultJson.toString()
    }

    // ==================== 系统分享面板 ====================

    /**
     * 打开系统分享面板，分享指定文件
     * @param context 上下文
     * @param params JSON 字符串 {"path": "文件绝对路径", "title": "分享标题"}
     * @param callback 异步回调
     */
    fun shareFile(context: android.content.Context, params: String, callback: (String) -> Unit) {
        try {
            val p = JSONObject(params)
            val filePath = p.getString("path")
            val title = if (p.has("title")) p.getString("title") else "分享文件"

            val file = java.io.File(filePath)
            if (!file.exists()) {
                callback("{\"error\": \"文件不存在: $filePath\"}")
                return
            }

            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND)

            val authority = "${context.packageName}.dc.fileprovider"
            val fileUri: Uri = try {
                FileProvider.getUriForFile(context, authority, file)
            } catch (e: Exception) {
                Uri.fromFile(file)
            }

            // 根据文件后缀精确匹配 MIME 类型
            val ext = file.name.substringAfterLast('.', "").lowercase()
            // The MIME type comes from the shared extension table, so unknown extensions are
            // shared as application/octet-stream.
            val mimeType = getMimeTypeFromExtension(file.name)

            shareIntent.type = mimeType
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri)
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, file.name)
            // Read permission on the content Uri is granted to the receiving app. NEW_TASK lets
            // startActivity work when context is not an Activity.
            shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val chooser = android.content.Intent.createChooser(shareIntent, title)
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)

            callback("{\"success\": true}")
        } catch (e: Exception) {
            console.error("OsToolsNative: shareFile 失败: ${e.message}")
            callback("{\"error\": \"分享失败: ${e.message}\"}")
        }
    }

    // ==================== 系统文件选取器 ====================

    /**
     * 打开系统文件选择器，选取文件并复制到应用存储目录
     * 对 mobi/azw3 等扩展名额外添加 application/octet-stream 作为兜底 MIME 类型
     * @param activity 当前 Activity
     * @param context 应用上下文
     * @param params JSON 字符串 {"types": ["pdf","epub","txt"], "multiple": true/false, "destDir": "..."}
     * @param callback 结果回调
     */
    fun pickFiles(activity: android.app.Activity, context: android.content.Context, params: String, callback: (String) -> Unit) {
        // The callback is stored before the try so the catch can report a launch failure through
        // it. The destination is reset so an earlier request's destDir never carries over. Parse
        // errors in params are swallowed, and anything not yet read keeps its default; for
        // example, a malformed types array leaves pdf, epub and txt.
        pickFilesCallback = callback
        // 参数：types 扩展名数组；destDir 目标目录（相对路径或 file://）
        pickFilesDestDir = ""
        try {
            var types = arrayOf("pdf", "epub", "txt")
            var allowMultiple = false
            if (params.isNotEmpty()) {
                try {
                    val p = JSONObject(params)
                    if (p.has("types")) {
                        val arr = p.getJSONArray("types")
                        val tmp = mutableListOf<String>()
                        for (i in 0 until arr.length()) tmp.add(arr.getString(i))
                        types = tmp.toTypedArray()
                    }
                    allowMultiple = if (p.has("multiple")) p.getBoolean("multiple") else false
                    // 优先用请求参数 destDir
                    if (p.has("destDir")) {
                        var dest = p.optString("destDir", "")
                        if (dest.isNotEmpty()) pickFilesDestDir = dest
                    }
                } catch (_: Exception) { /* 忽略解析错误 */ }
            }

            // 为每个扩展名添加对应 MIME 类型（多重兜底）
            val mimeTypes = mutableListOf<String>()
            for (ext in types) {
                when (ext.lowercase()) {
                    "pdf" -> mimeTypes.add("application/pdf")
                    "epub" -> mimeTypes.add("application/epub+zip")
                    "mobi" -> { mimeTypes.add("application/x-mobipocket-ebook"); mimeTypes.add("application/octet-stream") }
                    "azw3" -> { mimeTypes.add("application/vnd.amazon.ebook"); mimeTypes.add("application/octet-stream") }
                    "txt" -> mimeTypes.add("text/plain")
                    "doc" -> mimeTypes.add("application/msword")
                    "docx" -> mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    "image" -> { mimeTypes.add("image/*") }
                    "*" -> mimeTypes.add("*/*")
                }
            }
            if (mimeTypes.isEmpty()) mimeTypes.add("*/*")

            val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(android.content.Intent.CATEGORY_OPENABLE)
            if (mimeTypes.size == 1) {
                intent.type = mimeTypes[0]
            } else {
                intent.type = "*/*"
                intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            if (allowMultiple) {
                intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            pickFilesContext = context
            // The result arrives in the host Activity's onActivityResult, which must forward it to
            // handlePickFilesResult along with the request code.
            activity.startActivityForResult(intent, PICK_FILES_REQUEST_CODE)
        } catch (e: Exception) {
            console.error("OsToolsNative: pickFiles 失败: ${e.message}")
            pickFilesCallback?.invoke("{\"error\": \"启动文件选择器失败: ${e.message}\"}")
            pickFilesCallback = null
        }
    }

    /**
     * 处理系统文件选择器返回结果
     * @internal
     */
    fun handlePickFilesResult(requestCode: Int, resultCode: Int, data: android.content.Intent?, context: android.content.Context) {
        // Ignores other request codes and calls with no pending callback. The callback is cleared
        // before any work, so it fires at most once per request. Cancellation returns cancelled
        // true with an empty files list, which callers can tell apart from an error.
        if (requestCode != PICK_FILES_REQUEST_CODE) return
        val callback = pickFilesCallback ?: return
        pickFilesCallback = null

        if (resultCode != android.app.Activity.RESULT_OK) {
            callback("{\"cancelled\": true, \"files\": []}")
            return
        }

        if (data == null) {
            callback("{\"error\": \"未获取到文件数据\"}")
            return
        }

        val results = mutableListOf<String>()
        // destDir is captured and then reset, so the next pickFiles uses the default picked_files
        // folder unless it sets its own.
        val destDir = pickFilesDestDir
        pickFilesDestDir = ""

        // 多选
        val clipData = data.getClipData()
        // Multi-select results come through ClipData and a single pick through getData. The copies
        // run one Uri at a time on the thread that called this method.
        if (clipData != null) {
            for (i in 0 until clipData.getItemCount()) {
                val uri = clipData.getItemAt(i).getUri()
                if (uri != null) {
                    val info = copyAndGetFileInfo(context, uri, destDir)
                    results.add(info)
                }
            }
        } else {
            // 单选
            val uri = data.getData()
            if (uri != null) {
                val info = copyAndGetFileInfo(context, uri, destDir)
                results.add(info)
            }
        }

        if (results.isEmpty()) {
            callback("{\"error\": \"未选择任何文件\"}")
            return
        }

        // Each entry is already a JSON object string from copyAndGetFileInfo, so the array is
        // built by joining them; two files give {"files": [{...},{...}]}.
        callback("{\"files\": [${results.joinToString(",")}]}")
    }
}
