/*
 * Exposes native OS-tool operations to the uni-app JS layer as top-level functions that pass a
 * JSON-string params argument to OsToolsNative or OsToolsCrashReporter. Synchronous calls return
 * the native JSON string. Asynchronous ones take MyApiOptions and deliver results through its
 * optional callback. Most entry points catch Throwable and turn it into a JSON error string. Two
 * top-level run blocks register lifecycle hooks when the file's class loads, and the ByJs aliases
 * at the end adapt MyApiOptionsJSONObject callers onto the same functions.
 */
package uts.sdk.modules.fenbetorOstools

import io.dcloud.uts.UTSAndroid
import io.fenbetor.ostools.OsToolsCrashReporter
import io.fenbetor.ostools.OsToolsNative

// Re-parse the activity intent (shared files / text) every time the app activity resumes.
val runBlock1 = run {
	// Top-level properties are set when the file's class is initialized, so this hook is
	// registered once at that point; runBlock1 only keeps whatever onAppActivityResume returns.
	UTSAndroid.onAppActivityResume {
		val activity = UTSAndroid.getUniActivity()
		// Both an activity and a context are needed; if either is null that resume is skipped and
		// the parsed share data stays as it was.
		if (activity != null) {
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				OsToolsNative.tryParseActivityIntent(context, activity)
			}
		}
	}
}

/**
 * Common shape of the synchronous entry points: a JSON params string in, a JSON result string out.
 */
typealias StringParamsCb = (params: String) -> String

/**
 * Any throw from the native call becomes an error object carrying the exception message, so
 * nothing propagates into JS.
 */
val getStoragespace: StringParamsCb = { params -> try { OsToolsNative.getStoragespace(params) } catch (e: Throwable) { """{"error": "获取存储空间失败: ${e.message}"}""" } }

/**
 * With no context this returns an empty string rather than an error object, so callers must treat
 * "" as its own case; the labeled return leaves only this lambda.
 */
val getSystemtheme: StringParamsCb = getSystemtheme@{ params -> try { val context = UTSAndroid.getAppContext() ?: return@getSystemtheme ""
OsToolsNative.getSystemtheme(context, params) } catch (e: Throwable) { """{"error": "获取系统主题失败: ${e.message}"}""" } }

val closesse: StringParamsCb = { params -> try { OsToolsNative.closesse(params) } catch (e: Throwable) { """{"success": false, "error": "关闭 SSE 连接失败: ${e.message}"}""" } }

val getInstallationId: (options: MyApiOptions) -> Unit = { options ->
	try { val context = UTSAndroid.getAppContext()
		if (context == null) {
			// A missing context gives the callback an empty string, matching getSystemtheme rather
			// than the error objects used elsewhere.
			options.callback?.invoke("")
		} else {
			// The ID is delivered through the native callback; if options.callback is null the
			// result is silently dropped.
			OsToolsNative.getInstallationId(context, options.params) { resultJson -> options.callback?.invoke(resultJson) }
		}
	} catch (e: Throwable) { options.callback?.invoke("""{"error": "获取安装 ID 失败: ${e.message}"}""") }
}

/**
 * Unlike getSystemtheme, a missing context here is reported as an error object.
 */
val writebase64: StringParamsCb = writebase64@{ params -> try { val context = UTSAndroid.getAppContext() ?: return@writebase64 """{"error": "无法获取 Context"}"""
OsToolsNative.writebase64(context, params) } catch (e: Throwable) { """{"error": "写入 base64 文件失败: ${e.message}"}""" } }

val readbase64: StringParamsCb = { params -> try { OsToolsNative.readbase64(params) } catch (e: Throwable) { """{"error": "读取 base64 文件失败: ${e.message}"}""" } }

/**
 * Its error reply adds success:false, as closesse and copyFileAsync do, so callers of these can
 * branch on success.
 */
val copyFile: StringParamsCb = { params -> try { OsToolsNative.copyFile(params) } catch (e: Throwable) { """{"success": false, "error": "复制文件失败: ${e.message}"}""" } }

val deleteDir: StringParamsCb = { params -> try { OsToolsNative.deleteDir(params) } catch (e: Throwable) { """{"error": "删除文件或目录失败: ${e.message}"}""" } }

// Forward activity results (file picker) to the native module.
val runBlock2 = run {
	// Every activity result is passed on with its raw request code, result code and intent; this
	// code does not filter by request code, and results are dropped when there is no context.
	UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
		val context = UTSAndroid.getAppContext()
		if (context != null) {
			OsToolsNative.handlePickFilesResult(requestCode, resultCode, data, context)
		}
	}
}

val stopListeningTextSelection: StringParamsCb = { params -> try { OsToolsNative.stopListeningTextSelection(params) } catch (e: Throwable) { """{"error": "停止文本选择监听失败: ${e.message}"}""" } }

val getTextSelectionListeningStatus: StringParamsCb = { params -> try { OsToolsNative.getTextSelectionListeningStatus(params) } catch (e: Throwable) { """{"error": "获取监听状态失败: ${e.message}"}""" } }

/**
 * Both failure replies carry installed:false.
 */
val installCrashReporter: StringParamsCb = installCrashReporter@{ params -> try { val context = UTSAndroid.getAppContext() ?: return@installCrashReporter """{"installed": false, "error": "无法获取 Context"}"""
OsToolsCrashReporter.install(context, params) } catch (e: Throwable) { """{"installed": false, "error": "安装崩溃捕获失败: ${e.message}"}""" } }

/**
 * On failure an empty JSON array comes back instead of an error object, so a read error looks the
 * same as having no logs.
 */
val readNativeCrashLogs: StringParamsCb = { params -> try { OsToolsCrashReporter.readLogs(params) } catch (e: Throwable) { "[]" } }

val clearNativeCrashLogs: StringParamsCb = { params -> try { OsToolsCrashReporter.clearLogs(params) } catch (e: Throwable) { """{"success": false, "error": "${e.message}"}""" } }

/**
 * The catch covers only the call into OsToolsNative, and its error reply uses an event/message
 * shape rather than an error key.
 */
fun createsse(options: MyApiOptions) { try { OsToolsNative.createsse(options.params) { resultJson -> options.callback?.invoke(resultJson) } } catch (e: Throwable) { options.callback?.invoke("""{"event": "error", "message": "创建 SSE 连接失败: ${e.message}"}""") } }

fun readbase64Async(options: MyApiOptions) { try { OsToolsNative.readbase64Async(options.params) { resultJson -> options.callback?.invoke(resultJson) } } catch (e: Throwable) { options.callback?.invoke("""{"error": "异步读取 base64 文件失败: ${e.message}"}""") } }

fun copyFileAsync(options: MyApiOptions) { try { OsToolsNative.copyFileAsync(options.params) { resultJson -> options.callback?.invoke(resultJson) } } catch (e: Throwable) { options.callback?.invoke("""{"success": false, "error": "异步复制文件失败: ${e.message}"}""") } }

/**
 * The three FFmpeg-family calls report failures with a type/message shape, unlike the error key
 * used by the file helpers.
 */
fun executeFFmpeg(options: MyApiOptions) { try { OsToolsNative.executeFFmpeg(options.params) { resultStr -> options.callback?.invoke(resultStr) } } catch (e: Throwable) { options.callback?.invoke("""{"type":"error","message":"执行失败: ${e.message}"}""") } }

fun executeFFprobe(options: MyApiOptions) { try { OsToolsNative.executeFFprobe(options.params) { resultStr -> options.callback?.invoke(resultStr) } } catch (e: Throwable) { options.callback?.invoke("""{"type":"error","message":"执行失败: ${e.message}"}""") } }

fun getMediaInformation(options: MyApiOptions) { try { OsToolsNative.getMediaInformation(options.params) { resultStr -> options.callback?.invoke(resultStr) } } catch (e: Throwable) { options.callback?.invoke("""{"type":"error","message":"执行失败: ${e.message}"}""") } }

/**
 * The four calls below have no catch, so an exception from the native call or the String cast
 * reaches the caller instead of becoming an error JSON.
 */
fun cancelAllFFmpeg(): String {
	return OsToolsNative.cancelAllFFmpegTasks() as String
}

fun cancelFFmpeg(payload: String): String {
	return OsToolsNative.cancelFFmpegTask(payload) as String
}

fun getFFmpegSessions(): String {
	return OsToolsNative.getFFmpegSessions() as String
}

fun getRealPath(virtualPath: String): String {
	return OsToolsNative.getRealPath(virtualPath) as String
}

/**
 * The intent is re-parsed before reading, so the result reflects the activity's current intent and
 * not only what the last resume hook parsed.
 */
fun getSharedFileURL(params: String): String {
	try {
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				OsToolsNative.tryParseActivityIntent(context, activity)
			}
		}
		return OsToolsNative.getSharedFileURL(params)
	} catch (e: Throwable) {
		return """{"error": "获取分享文件路径失败: ${e.message}"}"""
	}
}

/**
 * The resume hook and getSharedFileURL both re-parse the activity intent, so the activity is
 * passed to clearActivityShareIntent before the stored value is cleared; otherwise the next parse
 * could undo the clear.
 */
fun clearSharedFileURL(params: String): String {
	try {
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			OsToolsNative.clearActivityShareIntent(activity)
		}
		return OsToolsNative.clearSharedFileURL(params)
	} catch (e: Throwable) {
		return """{"error": "清除分享文件路径失败: ${e.message}"}"""
	}
}

/**
 * Same re-parse-then-read order as getSharedFileURL.
 */
fun getSharedText(params: String): String {
	try {
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				OsToolsNative.tryParseActivityIntent(context, activity)
			}
		}
		return OsToolsNative.getSharedText(params)
	} catch (e: Throwable) {
		return """{"error": "获取分享文本失败: ${e.message}"}"""
	}
}

fun pickFiles(options: MyApiOptions) {
	try {
		val activity = UTSAndroid.getUniActivity()
		// The picker is launched from an activity, so without one the callback gets an error right
		// away and nothing starts.
		if (activity == null) {
			options.callback?.invoke("""{"error": "无法获取 Activity"}""")
			return
		}
		val context = UTSAndroid.getAppContext()
		if (context != null) {
			// The picker's activity result comes back through the hook registered in runBlock2.
			OsToolsNative.pickFiles(activity, context, options.params) { resultStr -> options.callback?.invoke(resultStr) }
		} else {
			options.callback?.invoke("""{"error": "无法获取 Context"}""")
		}
	} catch (e: Throwable) {
		options.callback?.invoke("""{"error": "启动文件选择器失败: ${e.message}"}""")
	}
}

fun shareFile(options: MyApiOptions) {
	try {
		val context = UTSAndroid.getAppContext()
		if (context != null) {
			// Only a context is required here; no activity is looked up.
			OsToolsNative.shareFile(context, options.params) { resultJson -> options.callback?.invoke(resultJson) }
		} else {
			options.callback?.invoke("""{"error": "无法获取 Context"}""")
		}
	} catch (e: Throwable) {
		options.callback?.invoke("""{"error": "分享文件失败: ${e.message}"}""")
	}
}

fun startListeningTextSelection(options: MyApiOptions) { try { OsToolsNative.startListeningTextSelection(options.params) { result -> options.callback?.invoke(result) } } catch (e: Throwable) { options.callback?.invoke("""{"error": "启动文本选择监听失败: ${e.message}"}""") } }

/**
 * params is not read; only the callback is registered, and it receives each crash entry as JSON.
 */
fun registerCrashListener(options: MyApiOptions) { try { OsToolsCrashReporter.registerListener { entryJson -> options.callback?.invoke(entryJson) } } catch (e: Throwable) { options.callback?.invoke("""{"error": "注册崩溃监听失败: ${e.message}"}""") } }

// ===== JS Aliases =====

fun getStoragespaceByJs(params: String): String { return getStoragespace(params) }

fun getSystemthemeByJs(params: String): String { return getSystemtheme(params) }

/**
 * Each async alias rebuilds a MyApiOptions whose lambda reads options.callback when it runs, so a
 * null callback on the JS side drops results just as in the typed path.
 */
fun createsseByJs(options: MyApiOptionsJSONObject) { createsse(MyApiOptions(options.params, { resultJson -> options.callback?.invoke(resultJson) })) }

fun closesseByJs(params: String): String { return closesse(params) }

fun getInstallationIdByJs(options: MyApiOptionsJSONObject) { getInstallationId(MyApiOptions(options.params, { resultJson -> options.callback?.invoke(resultJson) })) }

fun writebase64ByJs(params: String): String { return writebase64(params) }

fun readbase64ByJs(params: String): String { return readbase64(params) }

fun readbase64AsyncByJs(options: MyApiOptionsJSONObject) { readbase64Async(MyApiOptions(options.params, { resultJson -> options.callback?.invoke(resultJson) })) }

fun copyFileByJs(params: String): String { return copyFile(params) }

fun copyFileAsyncByJs(options: MyApiOptionsJSONObject) { copyFileAsync(MyApiOptions(options.params, { resultJson -> options.callback?.invoke(resultJson) })) }

fun deleteDirByJs(params: String): String { return deleteDir(params) }

fun executeFFmpegByJs(options: MyApiOptionsJSONObject) { executeFFmpeg(MyApiOptions(options.params, { resultStr -> options.callback?.invoke(resultStr) })) }

fun executeFFprobeByJs(options: MyApiOptionsJSONObject) { executeFFprobe(MyApiOptions(options.params, { resultStr -> options.callback?.invoke(resultStr) })) }

fun getMediaInformationByJs(options: MyApiOptionsJSONObject) { getMediaInformation(MyApiOptions(options.params, { resultStr -> options.callback?.invoke(resultStr) })) }

/**
 * These aliases pass straight through, so the no-catch behavior of the FFmpeg cancel and session
 * calls applies here too.
 */
fun cancelAllFFmpegByJs(): String {
	return cancelAllFFmpeg()
}

fun cancelFFmpegByJs(payload: String): String {
	return cancelFFmpeg(payload)
}

fun getFFmpegSessionsByJs(): String {
	return getFFmpegSessions()
}

fun getRealPathByJs(virtualPath: String): String {
	return getRealPath(virtualPath)
}

/**
 * The re-parse done by getSharedFileURL also happens for JS callers.
 */
fun getSharedFileURLByJs(params: String): String {
	return getSharedFileURL(params)
}

fun clearSharedFileURLByJs(params: String): String {
	return clearSharedFileURL(params)
}

fun getSharedTextByJs(params: String): String {
	return getSharedText(params)
}

/**
 * Goes through pickFiles, so the same activity and context checks apply before the picker starts.
 */
fun pickFilesByJs(options: MyApiOptionsJSONObject) { pickFiles(MyApiOptions(options.params, { resultStr -> options.callback?.invoke(resultStr) })) }

fun shareFileByJs(options: MyApiOptionsJSONObject) { shareFile(MyApiOptions(options.params, { resultJson -> options.callback?.invoke(resultJson) })) }

fun startListeningTextSelectionByJs(options: MyApiOptionsJSONObject) { startListeningTextSelection(MyApiOptions(options.params, { result -> options.callback?.invoke(result) })) }

fun stopListeningTextSelectionByJs(params: String): String { return stopListeningTextSelection(params) }

fun getTextSelectionListeningStatusByJs(params: String): String { return getTextSelectionListeningStatus(params) }

fun installCrashReporterByJs(params: String): String { return installCrashReporter(params) }

/**
 * params is carried into MyApiOptions, but registerCrashListener ignores it.
 */
fun registerCrashListenerByJs(options: MyApiOptionsJSONObject) { registerCrashListener(MyApiOptions(options.params, { resultStr -> options.callback?.invoke(resultStr) })) }

fun readNativeCrashLogsByJs(params: String): String { return readNativeCrashLogs(params) }

/**
 * Failures return success:false with the bare exception message, as in clearNativeCrashLogs.
 */
fun clearNativeCrashLogsByJs(params: String): String { return clearNativeCrashLogs(params) }
