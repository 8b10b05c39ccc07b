/*
 * Exposes recording, audio file editing, alignment, phoneme recognition and Piper speech synthesis
 * to uni-app script code, and delivers each result as a string through the caller's callback. The
 * record, aligner and phoneme bridges are kept in lazily created top-level singletons, and the
 * Piper functions call static methods on PiperTtsBridge. Where a bridge method returns a value,
 * the callback is invoked with it right away; otherwise the callback is handed to the bridge to
 * call later. A UTSError, or any Throwable in the Piper functions, becomes a JSON-shaped error
 * string passed to the same callback. The ByJs functions rewrap JSON-object options into the typed
 * options and then delegate.
 */
package uts.sdk.modules.fenbetorRecord

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.fenbetor.recorduts.AlignerBridge
import io.fenbetor.recorduts.PhonemeBridge
import io.fenbetor.recorduts.PiperTtsBridge
import io.fenbetor.recorduts.RecordBridge

// 全局单例实例
@JvmField
var bridge: RecordBridge? = null

/**
 * Creates the RecordBridge on first use, bound to the current uni-app Activity, and returns the
 * same instance until release clears it. The next call after that builds a new bridge from
 * whatever Activity is current then.
 */
@Throws(UTSError::class)
fun getBridge(): RecordBridge {
	if (bridge == null) {
		// uni-app uts 环境获取 Context：通过 UTSAndroid.getUniActivity()
		val ctx: Activity? = UTSAndroid.getUniActivity()
		// With no Activity there is nothing to build the bridge from, so this throws and leaves
		// bridge null; each caller's catch turns the throw into a code -1 result.
		if (ctx == null) {
			throw UTSError("无法获取 Context")
		}
		bridge = RecordBridge(ctx)
	}
	return bridge!!
}

// ============ 异步方法 ============

val initRecord = fun(options: MyApiOptions) {
	try {
		// The bridge method returns the result string directly, so the callback fires before this
		// function returns.
		val result = getBridge().init(options.params)
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		// Error results are assembled by string concatenation with e.message; a null message is
		// appended as the text null, for example 初始化失败: null.
		options.callback?.invoke("{\"code\": -1, \"message\": \"初始化失败: " + e.message + "\"}")
	}
}

val checkPermission = fun(options: MyApiOptions) {
	try {
		val result = getBridge().checkPermission()
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"检查权限失败: " + e.message + "\"}")
	}
}

val requestPermission = fun(options: MyApiOptions) {
	try {
		// If no callback is given, the bridge is never called, so no permission request is made.
		// The result arrives later when the bridge invokes the lambda.
		options.callback?.let { cb ->
			getBridge().requestPermission { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"请求权限失败: " + e.message + "\"}")
	}
}

/**
 * When options.callback is null, recording is never started. The failure callback covers only a
 * UTSError thrown while obtaining the bridge or starting the call; results reported later come
 * through the lambda.
 */
fun startRecord(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getBridge().startRecord(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"开始录音失败: " + e.message + "\"}")
	}
}

val stopRecord = fun(options: MyApiOptions) {
	try {
		// Unlike startRecord, this bridge call runs even when there is no callback, so the
		// recording is stopped and only the result is dropped.
		val result = getBridge().stopRecord(options.params)
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"停止录音失败: " + e.message + "\"}")
	}
}

val cancelRecord = fun(options: MyApiOptions) {
	try {
		val result = getBridge().cancelRecord()
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"取消失败: " + e.message + "\"}")
	}
}

val isRecording = fun(options: MyApiOptions) {
	try {
		val result = getBridge().isRecording()
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"查询失败: " + e.message + "\"}")
	}
}

val mergeAudioFiles = fun(options: MyApiOptions) {
	try {
		// Merge, cut and conversion results all arrive asynchronously through the lambda, and each
		// of these calls is skipped when there is no callback.
		options.callback?.let { cb ->
			getBridge().mergeAudioFiles(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"合并失败: " + e.message + "\"}")
	}
}

val cutAudio = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getBridge().cutAudio(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"裁剪失败: " + e.message + "\"}")
	}
}

val wavToMp3 = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getBridge().wavToMp3(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"转换失败: " + e.message + "\"}")
	}
}

val deleteDirectory = fun(options: MyApiOptions) {
	try {
		val result = getBridge().deleteDirectory(options.params)
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"删除失败: " + e.message + "\"}")
	}
}

val release = fun(options: MyApiOptions) {
	try {
		val result = getBridge().release()
		// The singleton is cleared only after release returns without throwing; if it throws, the
		// old bridge stays in place and is reused.
		bridge = null
		options.callback?.invoke(result)
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"释放失败: " + e.message + "\"}")
	}
}

// ============ 对齐方法 ============

// 单例对齐桥接
@JvmField
var alignerBridge: AlignerBridge? = null

/**
 * No Context is needed here, so this getter cannot fail on creation the way getBridge can.
 */
fun getAlignerBridge(): AlignerBridge {
	if (alignerBridge == null) {
		alignerBridge = AlignerBridge()
	}
	return alignerBridge!!
}

/** 加载对齐模型 */
val alignerLoad = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getAlignerBridge().load(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"加载对齐模型失败: " + e.message + "\"}")
	}
}

/** 执行对齐 */
val alignerAlign = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getAlignerBridge().align(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"对齐失败: " + e.message + "\"}")
	}
}

/** 释放对齐会话 */
val alignerRelease = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getAlignerBridge().release { result -> cb(result) }
		} ?: getAlignerBridge().release {}
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"释放对齐会话失败: " + e.message + "\"}")
	}
}

// ============ 音标识别方法 ============

// 单例音标识别桥接
@JvmField
var phonemeBridge: PhonemeBridge? = null

fun getPhonemeBridge(): PhonemeBridge {
	if (phonemeBridge == null) {
		phonemeBridge = PhonemeBridge()
	}
	return phonemeBridge!!
}

/** 加载音标模型 */
val phonemeLoad = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getPhonemeBridge().load(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"加载音标模型失败: " + e.message + "\"}")
	}
}

/** 执行音标识别 */
val phonemeRecognize = fun(options: MyApiOptions) {
	try {
		options.callback?.let { cb ->
			getPhonemeBridge().recognize(options.params) { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"音标识别失败: " + e.message + "\"}")
	}
}

/** 释放音标识别会话 */
val phonemeRelease = fun(options: MyApiOptions) {
	try {
		// Here a missing callback means release is skipped and the phoneme session stays loaded.
		options.callback?.let { cb ->
			getPhonemeBridge().release { result -> cb(result) }
		} ?: return
	} catch (e: UTSError) {
		options.callback?.invoke("{\"code\": -1, \"message\": \"释放音标模型失败: " + e.message + "\"}")
	}
}

/**
 * Piper errors use a different shape from the recording functions: success false with an error
 * field instead of code -1. Both the result and the error go to options.success.
 */
fun initPiperTts(options: PiperTtsOptions) {
	try {
		io.fenbetor.recorduts.PiperTtsBridge.initPiperAsync(options.params) { result -> options.success?.invoke(result) }
	} catch (e: Throwable) {
		// Catching Throwable reports every failure thrown while starting the call, not just
		// UTSError.
		options.success?.invoke("{\"success\": false, \"error\": \"Piper 初始化失败: " + e.message + "\"}")
	}
}

fun synthesizePiperTts(options: PiperTtsOptions) {
	try {
		io.fenbetor.recorduts.PiperTtsBridge.synthesizeAsync(options.params) { result -> options.success?.invoke(result) }
	} catch (e: Throwable) {
		options.success?.invoke("{\"success\": false, \"error\": \"Piper 合成失败: " + e.message + "\"}")
	}
}

val releasePiperTts = fun(options: PiperTtsOptions) {
	try {
		// release and isInitialized return their result at once and take params, so the callback
		// is called before this function returns.
		val result = io.fenbetor.recorduts.PiperTtsBridge.release(options.params)
		options.success?.invoke(result)
	} catch (e: Throwable) {
		options.success?.invoke("{\"success\": false, \"error\": \"Piper 释放失败: " + e.message + "\"}")
	}
}

val isPiperTtsInitialized = fun(options: PiperTtsOptions) {
	try {
		val result = io.fenbetor.recorduts.PiperTtsBridge.isInitialized(options.params)
		options.success?.invoke(result)
	} catch (e: Throwable) {
		options.success?.invoke("{\"success\": false, \"error\": \"Piper 查询失败: " + e.message + "\"}")
	}
}

// ============ JS 包装方法 ============

fun initRecordByJs(options: MyApiOptionsJSONObject) {
	// The trailing lambda makes the rebuilt MyApiOptions callback non-null, so the callback-null
	// checks in the wrapped functions never stop a call made through this path. If the JS callback
	// itself is null, the bridge still runs and its result is discarded.
	initRecord(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun checkPermissionByJs(options: MyApiOptionsJSONObject) {
	checkPermission(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun requestPermissionByJs(options: MyApiOptionsJSONObject) {
	requestPermission(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun startRecordByJs(options: MyApiOptionsJSONObject) {
	startRecord(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun stopRecordByJs(options: MyApiOptionsJSONObject) {
	stopRecord(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun cancelRecordByJs(options: MyApiOptionsJSONObject) {
	cancelRecord(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun isRecordingByJs(options: MyApiOptionsJSONObject) {
	isRecording(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun mergeAudioFilesByJs(options: MyApiOptionsJSONObject) {
	mergeAudioFiles(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun cutAudioByJs(options: MyApiOptionsJSONObject) {
	cutAudio(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun wavToMp3ByJs(options: MyApiOptionsJSONObject) {
	wavToMp3(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun deleteDirectoryByJs(options: MyApiOptionsJSONObject) {
	deleteDirectory(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun releaseByJs(options: MyApiOptionsJSONObject) {
	release(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

/**
 * Aligner and phoneme wrappers follow the same rewrapping, so alignerRelease and phonemeRelease
 * both reach their bridge even when the JS side passed no callback.
 */
fun alignerLoadByJs(options: MyApiOptionsJSONObject) {
	alignerLoad(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun alignerAlignByJs(options: MyApiOptionsJSONObject) {
	alignerAlign(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun alignerReleaseByJs(options: MyApiOptionsJSONObject) {
	alignerRelease(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun phonemeLoadByJs(options: MyApiOptionsJSONObject) {
	phonemeLoad(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun phonemeRecognizeByJs(options: MyApiOptionsJSONObject) {
	phonemeRecognize(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

fun phonemeReleaseByJs(options: MyApiOptionsJSONObject) {
	phonemeRelease(MyApiOptions(options.params) { res -> options.callback?.invoke(res) })
}

/**
 * Piper wrappers rebuild PiperTtsOptions with a non-null success lambda that forwards to the JS
 * object's success callback, if it has one.
 */
fun initPiperTtsByJs(options: PiperTtsOptionsJSONObject) {
	initPiperTts(PiperTtsOptions(options.params) { res -> options.success?.invoke(res) })
}

fun synthesizePiperTtsByJs(options: PiperTtsOptionsJSONObject) {
	synthesizePiperTts(PiperTtsOptions(options.params) { res -> options.success?.invoke(res) })
}

fun releasePiperTtsByJs(options: PiperTtsOptionsJSONObject) {
	releasePiperTts(PiperTtsOptions(options.params) { res -> options.success?.invoke(res) })
}

fun isPiperTtsInitializedByJs(options: PiperTtsOptionsJSONObject) {
	// As with the other wrappers, the query runs even when the JS side passed no success callback.
	isPiperTtsInitialized(PiperTtsOptions(options.params) { res -> options.success?.invoke(res) })
}
