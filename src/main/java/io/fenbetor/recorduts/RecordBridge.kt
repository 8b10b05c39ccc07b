/*
 * Exposes the recording library to the UTS plugin layer. Each public method takes JSON or plain
 * strings, forwards the work to one shared RecordLib instance, and reports back as a JSON string,
 * either returned or passed to a callback. Every public method catches exceptions and turns them
 * into error JSON instead of throwing. init must run first: it stores the instance in recordLib,
 * the other methods read that field, and release clears it. startRecord connects listeners that
 * feed the caller's callback, stopRecord can copy the finished temp file to a chosen name, and
 * cancelRecord deletes it.
 */
package io.fenbetor.recorduts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import io.dcloud.uts.console
import io.fenbetor.recordlib.RecordLib
import io.fenbetor.recordlib.asr.huawei.HuaweiAsrConfig
import io.fenbetor.recordlib.asr.huawei.HuaweiAsrEngine
import io.fenbetor.recordlib.config.RecordConfig
import io.fenbetor.recordlib.exception.RecordException
import io.fenbetor.recorduts.JsonHelper.error
import io.fenbetor.recorduts.JsonHelper.getBoolean
import io.fenbetor.recorduts.JsonHelper.getInt
import io.fenbetor.recorduts.JsonHelper.getString
import io.fenbetor.recorduts.JsonHelper.getStringArray
import io.fenbetor.recorduts.JsonHelper.parseJson
import io.fenbetor.recorduts.JsonHelper.success
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * RecordBridge - 录音模块桥接类
 *
 * 负责将 UTS 插件的调用转发到录音引擎
 */
class RecordBridge(private val context: Context) {

	/**
	 * Stays null until init succeeds and becomes null again after release. Methods that need it
	 * then report "未初始化", while isRecording and deleteDirectory fall back to false.
	 */
	private var recordLib: RecordLib? = null

	/**
	 * 初始化录音系统
	 *
	 * @param optionsJson 配置参数 JSON 字符串
	 * @return 执行结果 JSON
	 */
	fun init(optionsJson: String): String {
		return try {
			val options = parseJson(optionsJson)

			// RecordLib.init has to run before getInstance. If either call throws, recordLib keeps
			// its previous value and the caller gets error code -1.
			RecordLib.init(context)
			recordLib = RecordLib.getInstance()

			// 设置华为ASR引擎（如果提供了API Key）
			val asrApiKey = getString(options, "asrApiKey")
			// An empty asrApiKey skips ASR setup entirely, and init still reports success.
			if (asrApiKey.isNotEmpty()) {
				// The region falls back to HuaweiAsrConfig.REGION_CHINA when optionsJson has no
				// asrRegion.
				val asrRegion = getInt(options, "asrRegion", HuaweiAsrConfig.REGION_CHINA)
				// The VAD mute durations and the punctuation setting are fixed here. They cannot
				// be changed through optionsJson.
				val asrConfig = HuaweiAsrConfig.Builder()
					.apiKey(asrApiKey)
					.region(asrRegion)
					.vadStartMuteDuration(3000)  // 起始静音时长 3 秒
					.vadEndMuteDuration(700)
					.punctuationEnabled(true)
					.build()
				val huaweiAsr = HuaweiAsrEngine(asrConfig)
				// An unavailable engine is only logged and is never installed. init still returns
				// success, so the result does not tell the caller whether ASR is active.
				if (huaweiAsr.isAvailable()) {
					recordLib?.setAsrEngine(huaweiAsr)
					console.log("华为 ASR 引擎已设置")
				} else {
					console.log("华为 ASR 不可用")
				}
			}

			success("初始化成功")
		} catch (e: Exception) {
			console.log("初始化失败: ${e.message}")
			error(-1, "初始化失败: ${e.message}")
		}
	}

	/**
	 * 检查权限
	 *
	 * @return 权限状态 JSON
	 */
	fun checkPermission(): String {
		return try {
			val hasPermission = ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.RECORD_AUDIO
			) == PackageManager.PERMISSION_GRANTED

			// Both outcomes use code 0, so only the granted field carries the actual permission
			// state.
			JSONObject().apply {
				put("code", 0)
				put("granted", hasPermission)
				put("message", if (hasPermission) "已授权" else "未授权")
			}.toString()
		} catch (e: Exception) {
			console.log("检查权限失败: ${e.message}")
			error(-1, "检查权限失败: ${e.message}")
		}
	}

	/**
	 * 请求权限（需要在前端使用 uni.authorize）
	 * 这里只是检查权限状态
	 *
	 * @param callback 接收权限状态 JSON 的回调函数
	 */
	fun requestPermission(callback: (String) -> Unit) {
		try {
			val hasPermission = ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.RECORD_AUDIO
			) == PackageManager.PERMISSION_GRANTED

			// No system prompt is shown here. A code of -1 with granted false tells the front end
			// that it must request the permission itself.
			if (hasPermission) {
				callback("""{"code": 0, "granted": true, "message": "已授权"}""")
			} else {
				// 注意：实际权限请求需要在前端使用 uni.authorize 完成
				callback("""{"code": -1, "granted": false, "message": "需要在前端使用 uni.authorize 请求权限"}""")
			}
		} catch (e: Exception) {
			console.log("请求权限失败: ${e.message}")
			callback(error(-1, "请求权限失败: ${e.message}"))
		}
	}

	/**
	 * 开始录音
	 *
	 * @param optionsJson 录音配置 JSON 字符串
	 * @param callback 录音回调函数
	 */
	fun startRecord(optionsJson: String, callback: (String) -> Unit) {
		try {
			val options = parseJson(optionsJson)

			recordLib?.let { lib ->
				// 防御：残留录音状态下先强制停止
				if (lib.isRecording()) {
					console.log("⚠️ [RecordBridge] 检测到残留录音状态，开始前先强制停止")
					// A session left running from before is stopped first and its file deleted, so
					// the new recording starts from a clean state. A failed delete is only logged.
					val staleFilePath = lib.stopRecord()
					if (!staleFilePath.isNullOrEmpty()) {
						val staleFile = File(staleFilePath)
						if (staleFile.exists() && !staleFile.delete()) {
							console.log("开始录音前删除残留临时文件失败: $staleFilePath")
						}
					}
				}

				// 解析数据采集配置
				val enableAsr = getBoolean(options, "enableAsr", false)
				val asrLanguage = getString(options, "asrLanguage", "zh-CN")
				var asrScene = getString(options, "asrScene", "")  // 华为ASR场景配置（优先使用）
				val recordScene = getString(options, "recordScene", "normal")  // 录音场景配置
				val enablePcm = getBoolean(options, "enablePcm", false)
				val enableOpus = getBoolean(options, "enableOpus", false)
				val enableVad = getBoolean(options, "enableVad", false)
				// Each listener below replaces the one from any earlier startRecord, and null is
				// passed for streams that are disabled. All enabled listeners report into the same
				// callback.
				val outputPath = getString(options, "outputPath", "")  // 输出路径

				// 设置录音状态监听器
				lib.setRecordStateListener(RecordBridgeStartRecordClosure(callback))

				// 设置 PCM 数据监听器（如果启用）
				lib.setPcmDataListener(if (enablePcm) RecordBridgeStartRecordClosure2(callback) else null)

				// 设置 Opus 数据监听器（如果启用）
				lib.setOpusDataListener(if (enableOpus) RecordBridgeStartRecordClosure3(callback) else null)

				// 设置 VAD 事件监听器（如果启用）
				lib.setVadListener(if (enableVad) RecordBridgeStartRecordClosure4(callback) else null)

				// 设置 ASR 结果监听器（如果启用）
				lib.setAsrListener(if (enableAsr) RecordBridgeStartRecordClosure5(callback) else null)

				// 根据录音场景自动设置华为ASR场景（如果未明确指定）
				if (asrScene.isEmpty() && enableAsr) {
					// The scene is only derived when ASR is on and no asrScene was given. For
					// example, recordScene "Noisy" lowercases to "noisy" and maps to "shopping",
					// while "normal" maps to "", which leaves the scene unset.
					asrScene = mapRecordSceneToHuaweiScene(recordScene)
				}

				// 构建录音配置
				val configBuilder = RecordConfig.Builder()
					.enableAsr(enableAsr)
					.asrLanguage(asrLanguage)
					.asrScene(asrScene)  // 传递华为场景配置
					.enablePcm(enablePcm)
					.enableOpus(enableOpus)
					.enableVad(enableVad)

				// 应用自定义输出路径（如果提供）
				if (outputPath.isNotEmpty()) {
					// When outputPath is empty, the builder keeps its own default output location.
					configBuilder.outputPath(outputPath)
				}

				// 根据录音场景配置应用相应设置
				applySceneConfiguration(configBuilder, recordScene)

				// applySceneConfiguration only logs, so recordScene changes the built config only
				// through asrScene.
				val config = configBuilder.build()

				console.log("📱 [RecordBridge] 使用录音场景: $recordScene, 华为 ASR 场景: $asrScene")

				// 开始录音
				lib.startRecord(config)
			} ?: run {
				callback(error(-1, "未初始化，请先调用 init()"))
			}
		} catch (e: RecordException) {
			console.log("开始录音失败: ${e.message}")
			// RecordException is caught before the general Exception so that its own errorCode
			// reaches the caller. Every other failure is reported as -1.
			callback(error(e.errorCode, "录音失败: ${e.message}"))
		} catch (e: Exception) {
			console.log("开始录音出错: ${e.message}")
			callback(error(-1, "出错: ${e.message}"))
		}
	}

	/**
	 * 停止录音
	 *
	 * 停止录音并返回录音文件路径；指定 filename 时先复制到目标位置
	 * @param paramsJson 停止参数（包含filename等）JSON 字符串
	 * @return 执行结果 JSON，包含录音文件路径
	 */
	fun stopRecord(paramsJson: String): String {
		// Unlike startRecord, this method answers synchronously with the returned JSON string.
		return try {
			recordLib?.let { lib ->
				val tempFilePath = lib.stopRecord()

				// Only a null path counts as failure; an empty path is passed through as filePath.
				if (tempFilePath != null) {
					// 解析参数
					var filename = ""  // 为空时直接返回临时文件路径

					// A malformed paramsJson is ignored. filename then stays empty and the temp
					// path is returned unchanged.
					try {
						val params = parseJson(paramsJson)
						filename = getString(params, "filename", "")
					} catch (e: Exception) {
						// 解析参数失败，使用默认值
					}

					var filePath = tempFilePath
					if (filename.length > 0) {
						val finalFile: File
						// A filename starting with "/" is treated as an absolute path, and its
						// parent directories are created. Any other name goes under "recordaudio"
						// in the app's external Music directory, or under filesDir when that
						// directory is null. For example, "a.wav" becomes
						// <MusicDir>/recordaudio/a.wav.
						if (filename.startsWith("/")) {
							// 绝对路径
							finalFile = File(filename)
							finalFile.getParentFile()?.mkdirs()
						} else {
							// 相对路径，保存到外部存储（卸载应用时清除）
							val musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
							val baseDir = musicDir?.absolutePath ?: context.filesDir.absolutePath
							val recordDir = File(baseDir, "recordaudio")
							recordDir.mkdirs()
							finalFile = File(recordDir, filename)
						}

						// 复制临时文件到目标位置
						FileInputStream(File(tempFilePath)).use { input ->
							FileOutputStream(finalFile).use { output ->
								input.copyTo(output)
							}
						}
						// The temp file is copied, not moved, so it stays in place.
						// FileOutputStream truncates any existing target. If the copy throws, the
						// outer catch returns an error even though recording has already stopped.
						console.log("录音文件已复制: $tempFilePath -> ${finalFile.absolutePath}")
						filePath = finalFile.absolutePath
					}

					// The result carries the path under the "filePath" key: the copy's absolute
					// path when a filename was given, otherwise the temp path.
					success("录音已停止", mapOf("filePath" to filePath))
				} else {
					error(-1, "停止录音失败")
				}
			} ?: run {
				error(-1, "未初始化")
			}
		} catch (e: Exception) {
			console.log("停止录音失败: ${e.message}")
			error(-1, "停止录音失败: ${e.message}")
		}
	}

	/**
	 * 合并音频文件
	 *
	 * @param optionsJson 合并配置 JSON 字符串
	 * @param callback 合并回调函数
	 */
	fun mergeAudioFiles(optionsJson: String, callback: (String) -> Unit) {
		try {
			val options = parseJson(optionsJson)

			recordLib?.let {  // 只要初始化了就可以使用，不需要检查录音状态
				val inputFiles = getStringArray(options, "inputFiles")
				val outputPath = getString(options, "outputPath")

				// The return inside this inline let exits mergeAudioFiles itself, so the merge is
				// never started after a validation failure.
				if (inputFiles.isEmpty()) {
					callback(JsonHelper.audioProcess(
						false, null, null, -1, "输入文件列表为空"
					))
					return
				}

				if (outputPath.isEmpty()) {
					callback(JsonHelper.audioProcess(
						false, null, null, -1, "输出路径为空"
					))
					return
				}

				// The result of the merge arrives later, through the closure that wraps the
				// callback.
				recordLib?.mergeAudioFiles(inputFiles, outputPath, RecordBridgeMergeAudioFilesClosure(callback))
			} ?: run {
				callback(JsonHelper.audioProcess(
					false, null, null, -1, "未初始化"
				))
			}
		} catch (e: Exception) {
			console.log("音频合并失败: ${e.message}")
			callback(JsonHelper.audioProcess(
				false, null, null, -1, "合并失败: ${e.message}"
			))
		}
	}

	/**
	 * 裁剪音频
	 *
	 * @param optionsJson 裁剪配置 JSON 字符串
	 * @param callback 裁剪回调函数
	 */
	fun cutAudio(optionsJson: String, callback: (String) -> Unit) {
		try {
			val options = parseJson(optionsJson)

			recordLib?.let {  // 只要初始化了就可以使用，不需要检查录音状态
				val inputFile = getString(options, "inputFile")
				val outputPath = getString(options, "outputPath")
				val startTime = getInt(options, "startTime", 0)
				val duration = getInt(options, "duration", 0)

				if (inputFile.isEmpty() || outputPath.isEmpty()) {
					callback(JsonHelper.audioProcess(
						false, null, null, -1, "参数不完整"
					))
					return
				}

				// The library receives an end point, not a length. For example, startTime 2000 and
				// duration 3000 give an end of 5000. Because both default to 0, omitting duration
				// makes the end equal to the start.
				recordLib?.cutAudio(inputFile, outputPath, startTime, startTime + duration, RecordBridgeCutAudioClosure(callback))
			} ?: run {
				callback(JsonHelper.audioProcess(
					false, null, null, -1, "未初始化"
				))
			}
		} catch (e: Exception) {
			console.log("音频裁剪失败: ${e.message}")
			callback(JsonHelper.audioProcess(
				false, null, null, -1, "裁剪失败: ${e.message}"
			))
		}
	}

	/**
	 * WAV 转 MP3
	 *
	 * @param optionsJson 转换配置 JSON 字符串
	 * @param callback 转换回调函数
	 */
	fun wavToMp3(optionsJson: String, callback: (String) -> Unit) {
		try {
			val options = parseJson(optionsJson)

			recordLib?.let {  // 只要初始化了就可以使用，不需要检查录音状态
				val inputFile = getString(options, "inputFile")
				val outputPath = getString(options, "outputPath")

				if (inputFile.isEmpty() || outputPath.isEmpty()) {
					callback(JsonHelper.audioProcess(
						false, null, null, -1, "参数不完整"
					))
					return
				}

				// The same rule as cutAudio applies: both paths must be non-empty, and the closure
				// later reports the result through the callback.
				recordLib?.wavToMp3(inputFile, outputPath, RecordBridgeWavToMp3Closure(callback))
			} ?: run {
				callback(JsonHelper.audioProcess(
					false, null, null, -1, "未初始化"
				))
			}
		} catch (e: Exception) {
			console.log("格式转换失败: ${e.message}")
			callback(JsonHelper.audioProcess(
				false, null, null, -1, "转换失败: ${e.message}"
			))
		}
	}

	/**
	 * 取消录音
	 *
	 * @return 执行结果 JSON
	 */
	fun cancelRecord(): String {
		return try {
			// An active recording is stopped and its temp file deleted, so no path comes back.
			// When nothing is recording, only lib.cancelRecord runs. Both branches report "已取消".
			recordLib?.let { lib ->
				if (lib.isRecording()) {
					// 如果正在录音，取消前先停止
					val tempFilePath = lib.stopRecord()
					// 不返回路径，删除临时文件
					if (!tempFilePath.isNullOrEmpty()) {
						val file = File(tempFilePath)
						if (file.exists() && !file.delete()) {
							console.log("取消录音后删除临时文件失败: $tempFilePath")
						}
					}
				} else {
					// 如果没有录音，只需要重置状态
					lib.cancelRecord()
				}

				success("已取消")
			} ?: run {
				error(-1, "未初始化")
			}
		} catch (e: Exception) {
			console.log("取消失败: ${e.message}")
			error(-1, "取消失败: ${e.message}")
		}
	}

	/**
	 * 查询录音状态
	 *
	 * @return 录音状态 JSON
	 */
	fun isRecording(): String {
		return try {
			// Before init, this still succeeds and reports false and an empty currentFile.
			val isRecording = recordLib?.isRecording() ?: false
			val currentFile = recordLib?.getCurrentRecordFile() ?: ""

			success("查询成功", mapOf(
				"isRecording" to isRecording,
				"currentFile" to currentFile
			))
		} catch (e: Exception) {
			console.log("查询失败: ${e.message}")
			error(-1, "查询失败: ${e.message}")
		}
	}

	/**
	 * 删除目录
	 *
	 * @param directory 目录路径
	 * @return 执行结果 JSON
	 */
	fun deleteDirectory(directory: String): String {
		return try {
			// Without init, deleted is false. The reply is still built with success, so callers
			// must read the "success" field for the outcome.
			val deleted = recordLib?.deleteDirectory(directory) ?: false

			success(
				if (deleted) "删除成功" else "删除失败",
				mapOf("success" to deleted)
			)
		} catch (e: Exception) {
			console.log("删除目录失败: ${e.message}")
			error(-1, "删除失败: ${e.message}")
		}
	}

	/**
	 * 释放资源
	 *
	 * @return 执行结果 JSON
	 */
	fun release(): String {
		return try {
			// Clearing the field after release means later calls see the bridge as uninitialised
			// until init is called again.
			recordLib?.release()
			recordLib = null
			success("释放成功")
		} catch (e: Exception) {
			console.log("释放失败: ${e.message}")
			error(-1, "释放失败: ${e.message}")
		}
	}

	/**
	 * 将录音场景（recordScene）映射到华为ASR场景
	 */
	private fun mapRecordSceneToHuaweiScene(recordScene: String): String {
		// Lowercasing lets "FAR" or "Noisy" match; the Chinese labels are unaffected by it. Any
		// unlisted scene, including "music", maps to an empty string.
		return when (recordScene.lowercase()) {
			"noisy", "嘈杂" -> "shopping"  // 嘈杂环境 -> 华为 shopping 模式
			"far", "远距离" -> "far"       // 远距离 -> 华为 far 模式
			else -> ""  // normal 或其他：不指定场景
		}
	}

	/**
	 * 根据录音场景应用相应配置
	 *
	 * 目前仅输出所选场景的日志
	 */
	private fun applySceneConfiguration(configBuilder: RecordConfig.Builder, scene: String) {
		// No branch changes configBuilder. Each branch only logs the chosen scene, and an unknown
		// scene falls to the else branch.
		when (scene.lowercase()) {
			"noisy", "嘈杂" -> {
				console.log("🔇 [RecordBridge] 配置嘈杂环境场景 - 建议使用华为 shopping 场景")
			}

			"far", "远距离" -> {
				console.log("🎙️ [RecordBridge] 配置远距离场景 - 使用华为 far 模式")
			}

			"music", "音乐" -> {
				console.log("🎵 [RecordBridge] 配置音乐录制场景 - 高保真模式")
			}

			"normal", "标准" -> {
				// 标准场景: 默认配置
				console.log("📍 [RecordBridge] 配置标准场景")
			}

			else -> {
				console.log("⚠️ [RecordBridge] 未知场景: $scene，使用标准配置")
			}
		}
	}
}
