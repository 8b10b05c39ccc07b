/*
 * Captures native errors as JSON records, stores them in a capped JSON array file in the app
 * cache, and forwards explicitly reported errors to a JS callback on the main thread. install must
 * run first, because it stores the context that logFile needs; until then, saving does nothing,
 * readLogs returns "[]" and clearLogs deletes nothing. The uncaught-exception handler and
 * handleCaptured build records with the same fields, and both go through the synchronized
 * persistSync, which rewrites the whole file each time. Uncaught exceptions are only written to
 * disk and are never sent to the listener.
 */
package io.fenbetor.ostools

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.console
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

// 全局Android原生异常/崩溃捕获与分发中心。
// install 安装后：
//   - 安装 Thread.setDefaultUncaughtExceptionHandler 兜底原生未捕获异常/崩溃；
//   - 落盘到 <App缓存>/native_crash_logs.json；
//   - handleCaptured 记录的异常通过 registerListener 注册的回调实时分发给 JS。
object OsToolsCrashReporter {
    private const val LOG_FILE = "native_crash_logs.json"
    private const val MAX_LOGS = 100

    private var appContext: Context? = null
    private var installed = false
    private var jsListener: ((String) -> Unit)? = null

    fun install(context: Context, params: String): String {
        // A repeated call returns early, so the context is kept and the handler is never wrapped
        // around itself.
        if (installed) return "{\"installed\": true, \"repeat\": true}"
        appContext = context.applicationContext
        installed = true
        installUncaughtHandler()
        val parts = JSONObject()
        parts.put("installed", true)
        parts.put("uncaughtHandler", true)
        console.log("OsToolsCrashReporter: install -> " + parts)
        return parts.toString()
    }

    fun registerListener(callback: (String) -> Unit) {
        jsListener = callback
        console.log("OsToolsCrashReporter: JS 监听已注册")
    }

    private fun installUncaughtHandler() {
        // The existing handler is captured before it is replaced, so every crash still reaches it
        // after the record has been saved.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val parts = JSONObject()
                parts.put("source", "AndroidUncaughtException")
                parts.put("name", throwable.javaClass.name)
                parts.put("message", throwable.message ?: "")
                parts.put("stack", sw.toString())
                parts.put("thread", thread.name)
                parts.put("createtime", System.currentTimeMillis())
                persistSync(parts)
            } catch (ignored: Throwable) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            }
        }
        console.log("OsToolsCrashReporter: ✅ 已装 UncaughtExceptionHandler")
    }

    // 记录原生侧异常/崩溃，按需落盘，并分发给已注册的 JS 监听。
    fun handleCaptured(source: String, name: String, message: String, stack: String, persistToDisk: Boolean = true) {
        val parts = JSONObject()
        parts.put("source", source)
        parts.put("name", name)
        parts.put("message", message)
        parts.put("stack", stack)
        parts.put("createtime", System.currentTimeMillis())
        if (persistToDisk) persistSync(parts)
        // Copying the field into a local fixes the callback that is checked and invoked, even if
        // registerListener runs concurrently.
        val listener = jsListener
        if (listener != null) {
            val jsonString = parts.toString()
            // The callback always runs later on the main thread, even when handleCaptured is
            // called from a background thread; the JSON string is built beforehand.
            Handler(Looper.getMainLooper()).post {
                listener.invoke(jsonString)
            }
        }
    }

    fun readLogs(params: String): String {
        try {
            // Returns the stored text as it is, without parsing it.
            val file = logFile() ?: return "[]"
            if (!file.exists()) return "[]"
            return file.readText()
        } catch (e: Exception) {
            return "[]"
        }
    }

    fun clearLogs(params: String): String {
        try {
            val file = logFile()
            if (file != null) file.delete()
        } catch (e: Exception) {
        }
        // Success is reported even if nothing was deleted.
        return "{\"success\": true}"
    }

    private fun logFile(): File? {
        val context = appContext ?: return null
        return File(context.cacheDir, LOG_FILE)
    }

    /**
     * Locking on the object stops concurrent read-modify-write cycles from overwriting each
     * other's records.
     */
    @Synchronized
    private fun persistSync(record: JSONObject) {
        try {
            val file = logFile() ?: return
            var logs: JSONArray
            if (file.exists()) {
                try {
                    logs = JSONArray(file.readText())
                } catch (e: Exception) {
                    // Unreadable content is replaced by an empty array, which drops the old
                    // records.
                    logs = JSONArray()
                }
            } else {
                logs = JSONArray()
            }
            logs.put(record)
            // The oldest entries are dropped from the front; for example, 100 stored records plus
            // 1 new one make 101, so index 0 is removed and 100 remain.
            while (logs.length() > MAX_LOGS) {
                logs.remove(0)
            }
            file.writeText(logs.toString())
        } catch (ignored: Throwable) {
        }
    }
}
