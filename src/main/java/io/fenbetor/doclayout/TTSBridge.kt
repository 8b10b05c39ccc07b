/*
 * Wraps a Supertonic MNN text-to-speech engine behind calls that take and return JSON strings.
 * initialize loads a model bundle from a directory or from assets and builds the engine.
 * synthesize and synthesizeToFile then turn text into a mono 16-bit WAV file on disk, using the
 * chosen voice style. Engine, bundle, current style and custom styles are shared object state, and
 * synthesis returns an error until initialize has succeeded. The Async variants queue work on one
 * background thread, so queued calls run one at a time in the order they were submitted.
 */
package io.fenbetor.doclayout

import android.content.Context
import io.fenbetor.mnnapilib.SupertonicMNNBundle
import io.fenbetor.mnnapilib.SupertonicMNNTTS
import io.fenbetor.mnnapilib.VoiceStyle
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * TTS 桥接层 — 入参与返回值均为 JSON 字符串。
 */
object TTSBridge {

  /**
   * Null until initialize succeeds, and reset by releaseInternal; both synthesis methods return an
   * error while it is null.
   */
  private var tts: SupertonicMNNTTS? = null
  /**
   * Supplies the built-in voice style names and styles; set before tts, so a failure in engine
   * creation can leave it loaded while tts stays null.
   */
  private var bundle: SupertonicMNNBundle? = null
  /**
   * Reported by isInitialized, which gives an empty string while this is null.
   */
  private var currentModelPath: String? = null
  /**
   * Style name used when a synthesis request omits styleName; releaseInternal does not reset it,
   * so it survives a model release.
   */
  private var currentStyle: String = "M1"
  /**
   * Looked up before the bundle's styles, so a custom name shadows a built-in one with the same
   * name; emptied on every release, including the one inside initialize.
   */
  private val customStyles = mutableMapOf<String, VoiceStyle>()
  /**
   * A single worker thread runs queued tasks in submission order, and each callback is invoked on
   * that worker rather than on the caller's thread.
   */
  private val executor = Executors.newSingleThreadExecutor()

  // ================================================================
  // Async entry points.
  //
  // The actual work runs on the background single-thread executor;
  // the resulting JSON string is delivered to the caller via the
  // callback.
  // ================================================================

  @JvmStatic
  fun initializeAsync(context: Context, jsonString: String, callback: (String) -> Unit) {
    // The application context is captured before queuing, so the task keeps the long-lived context
    // instead of the caller's.
    val ctx = context.applicationContext
    executor.execute { callback(initialize(ctx, jsonString)) }
  }

  /**
   * Same queuing as initializeAsync; the task waits behind any initialize queued earlier, so it
   * sees the model that call loaded.
   */
  @JvmStatic
  fun synthesizeAsync(context: Context, jsonString: String, callback: (String) -> Unit) {
    val ctx = context.applicationContext
    executor.execute { callback(synthesize(ctx, jsonString)) }
  }

  /**
   * Queued like synthesizeAsync and returns the same result shape, but with no character
   * timestamps.
   */
  @JvmStatic
  fun synthesizeToFileAsync(context: Context, jsonString: String, callback: (String) -> Unit) {
    val ctx = context.applicationContext
    executor.execute { callback(synthesizeToFile(ctx, jsonString)) }
  }

  /**
   * Runs on the worker, so a style change queued after a synthesis does not affect that synthesis.
   */
  @JvmStatic
  fun setVoiceStyleAsync(jsonString: String, callback: (String) -> Unit) {
    executor.execute { callback(setVoiceStyle(jsonString)) }
  }

  /**
   * Queued after an initialize, the new style survives, because initialize clears customStyles
   * before this task runs.
   */
  @JvmStatic
  fun addCustomVoiceStyleAsync(jsonString: String, callback: (String) -> Unit) {
    executor.execute { callback(addCustomVoiceStyle(jsonString)) }
  }

  // ================================================================
  // TTS 初始化
  // ================================================================

  @JvmStatic
  fun initialize(context: Context, jsonString: String): String {
    return try {
      val json = JSONObject(jsonString)
      val modelPath = json.optString("modelPath", "")
      // A blank path returns before releaseInternal, so the model already loaded stays usable.
      if (modelPath.isBlank()) return buildError("缺少 modelPath 参数")

      val defaultStyle = json.optString("defaultStyle", "M1")

      // 释放已有模型
      releaseInternal()

      // The old model has already been released at this point, so if loading below throws, the
      // bridge is left uninitialized.
      val ctx = context.applicationContext
      val loadStartMs = System.currentTimeMillis()

      val loadedBundle = if (modelPath.startsWith("/") && java.io.File(modelPath).exists()) {
        SupertonicMNNBundle.fromDirectory(modelPath)
      } else {
        val assetPath = extractAssetPath(modelPath)
        SupertonicMNNBundle.fromAssets(ctx, assetPath)
      }
      bundle = loadedBundle

      val loadedTts = SupertonicMNNTTS.fromBundle(loadedBundle, defaultStyle)
      tts = loadedTts
      currentStyle = defaultStyle
      currentModelPath = modelPath

      // The elapsed time covers both bundle loading and engine creation.
      val elapsedMs = System.currentTimeMillis() - loadStartMs

      val styles = JSONArray().apply {
        loadedBundle.voiceStyleNames.forEach { put(it) }
      }

      JSONObject().apply {
        put("success", true)
        put("message", "TTS 模型加载成功")
        put("sampleRate", loadedTts.sampleRate)
        put("loadTimeMs", elapsedMs)
        put("voiceStyles", styles)
        put("currentStyle", defaultStyle)
      }.toString()
    } catch (e: Throwable) {
      buildError("TTS 模型加载失败: " + (e.message ?: e.toString()))
    }
  }

  // ================================================================
  // 语音合成 (写入 WAV 文件并返回字符时间戳)
  // ================================================================

  @JvmStatic
  @Synchronized
  fun synthesize(context: Context, jsonString: String): String {
    return try {
      // The Elvis return leaves the whole function with an error JSON; the catch block is not
      // involved.
      val t = tts ?: return buildError("TTS 未初始化，请先调用 initTTS")
      val b = bundle ?: return buildError("TTS Bundle 未加载")

      val json = JSONObject(jsonString)
      val text = json.optString("text", "")
      if (text.isBlank()) return buildError("缺少 text 参数")

      val lang = json.optString("lang", "en")
      val speed = json.optDouble("speed", 1.05).toFloat()
      val volume = json.optDouble("volume", 1.0).toFloat()
      val styleName = json.optString("styleName", currentStyle)
      val totalStep = json.optInt("totalStep", 5)
      // When no path is given, the file goes under cacheDir/tts_audio and is named by the current
      // millisecond.
      val outputPath = json.optString("outputPath", "").ifBlank {
        val cacheDir = java.io.File(context.cacheDir, "tts_audio")
        cacheDir.mkdirs()
        java.io.File(cacheDir, "tts_${System.currentTimeMillis()}.wav").absolutePath
      }

      // A custom style is tried first, then the bundle. An exception from the lookup is caught
      // below and reported as a synthesis failure.
      val style = customStyles[styleName] ?: b.getVoiceStyle(styleName)

      val synthesisStartMs = System.currentTimeMillis()
      
      // Use synthesizeAligned to get the alignment needed for character timestamps
      val result = t.synthesizeAligned(text, lang, style, totalStep, speed)
      // synthesizeAligned returns audio together with alignment data; CharAligner.align turns that
      // alignment into per-character start and end times in milliseconds.
      val synthesisMs = System.currentTimeMillis() - synthesisStartMs
      
      // Character-level timestamps from the aligned result
      val charTimestamps = CharAligner.align(result)
      
      val charsArr = JSONArray()
      charTimestamps.forEach { ct ->
        charsArr.put(JSONObject().apply {
          put("char", ct.char)
          put("startMs", ct.startMs)
          put("endMs", ct.endMs)
        })
      }

      // Volume is applied only during WAV conversion, where it scales each sample before clamping.
      val wavBytes = pcmFloatToWav(result.audio, result.sampleRate, volume)
      val file = java.io.File(outputPath)
      // Creates any missing parent directories for a caller-supplied path.
      file.parentFile?.mkdirs()
      file.outputStream().use { it.write(wavBytes) }

      JSONObject().apply {
        put("success", true)
        put("outputPath", file.absolutePath)
        put("duration", result.duration.toDouble())
        put("sampleRate", result.sampleRate)
        put("size", wavBytes.size)
        put("synthesisTimeMs", synthesisMs)
        put("charTimestamps", charsArr)
      }.toString()
    } catch (e: Throwable) {
      buildError("TTS 合成失败: " + (e.message ?: e.toString()))
    }
  }

  @JvmStatic
  @Synchronized
  fun synthesizeToFile(context: Context, jsonString: String): String {
    return try {
      val t = tts ?: return buildError("TTS 未初始化，请先调用 initTTS")
      val b = bundle ?: return buildError("TTS Bundle 未加载")

      val json = JSONObject(jsonString)
      val text = json.optString("text", "")
      if (text.isBlank()) return buildError("缺少 text 参数")

      val lang = json.optString("lang", "en")
      val speed = json.optDouble("speed", 1.05).toFloat()
      val volume = json.optDouble("volume", 1.0).toFloat()
      val styleName = json.optString("styleName", currentStyle)
      val totalStep = json.optInt("totalStep", 5)
      val outputPath = json.optString("outputPath", "").ifBlank {
        // Unlike synthesize, the default file is written directly into cacheDir, without the
        // tts_audio subfolder.
        java.io.File(context.cacheDir, "tts_${System.currentTimeMillis()}.wav").absolutePath
      }

      val style = customStyles[styleName] ?: b.getVoiceStyle(styleName)

      val synthesisStartMs = System.currentTimeMillis()
      // Plain synthesize yields no alignment, so this result carries no charTimestamps.
      val result = t.synthesize(text, lang, style, totalStep, speed)
      val synthesisMs = System.currentTimeMillis() - synthesisStartMs

      val wavBytes = pcmFloatToWav(result.audio, result.sampleRate, volume)
      val file = java.io.File(outputPath)
      file.parentFile?.mkdirs()
      file.outputStream().use { it.write(wavBytes) }

      JSONObject().apply {
        put("success", true)
        put("outputPath", file.absolutePath)
        put("duration", result.duration.toDouble())
        put("sampleRate", result.sampleRate)
        put("size", wavBytes.size)
        put("synthesisTimeMs", synthesisMs)
      }.toString()
    } catch (e: Throwable) {
      buildError("TTS 合成到文件失败: " + (e.message ?: e.toString()))
    }
  }

  // ================================================================
  // 语音风格管理
  // ================================================================

  @JvmStatic
  fun getVoiceStyles(): String {
    return try {
      val b = bundle
      // Before any model is loaded, a fixed list of ten names is reported instead of the bundle's
      // names.
      val builtInStyles = b?.voiceStyleNames
        ?: listOf("M1", "M2", "M3", "M4", "M5", "F1", "F2", "F3", "F4", "F5")

      val all = JSONArray().apply { builtInStyles.forEach { put(it) } }
      val male = JSONArray()
      val female = JSONArray()
      // Names are grouped by their first letter; a name starting with neither M nor F appears only
      // in the full list.
      builtInStyles.forEach { name ->
        when {
          name.startsWith("M") -> male.put(name)
          name.startsWith("F") -> female.put(name)
        }
      }
      val languages = JSONArray().apply {
        // This language list is fixed here and is not read from the bundle.
        listOf("en", "ko", "es", "pt", "fr").forEach { put(it) }
      }

      JSONObject().apply {
        put("success", true)
        put("voiceStyles", all)
        put("builtInStyles", all)
        // Always reported as an empty array, whatever customStyles holds.
        put("customStyles", JSONArray())
        put("currentStyle", currentStyle)
        put("availableLanguages", languages)
        put("maleVoices", male)
        put("femaleVoices", female)
      }.toString()
    } catch (e: Throwable) {
      buildError("获取声音列表失败: " + (e.message ?: e.toString()))
    }
  }

  @JvmStatic
  fun setVoiceStyle(jsonString: String): String {
    return try {
      val json = JSONObject(jsonString)
      val styleName = json.optString("styleName", "")
      if (styleName.isBlank()) return buildError("缺少 styleName 参数")

      // Any non-blank name is accepted without checking that it exists; an unknown name only
      // surfaces at the next synthesis, through the style lookup.
      currentStyle = styleName

      JSONObject().apply {
        put("success", true)
        put("message", "声音风格已设置为 $styleName")
        put("currentStyle", styleName)
      }.toString()
    } catch (e: Throwable) {
      buildError("设置声音风格失败: " + (e.message ?: e.toString()))
    }
  }

  // ================================================================
  // 自定义声音
  // ================================================================

  @JvmStatic
  fun addCustomVoiceStyle(jsonString: String): String {
    return try {
      val json = JSONObject(jsonString)
      val name = json.optString("name", "")
      if (name.isBlank()) return buildError("缺少 name 参数")

      val styleJson = json.optString("json", "")
      val filePath = json.optString("filePath", "")

      // When both json and filePath are given, json wins.
      val style = when {
        styleJson.isNotBlank() -> VoiceStyle.fromJson(styleJson)
        filePath.isNotBlank() -> VoiceStyle.fromEncryptedFile(filePath)
        else -> return buildError("需要提供 json 或 filePath 参数")
      }

      // Re-adding an existing name replaces its style.
      customStyles[name] = style

      JSONObject().apply {
        put("success", true)
        put("message", "自定义音色 '$name' 添加成功")
      }.toString()
    } catch (e: Throwable) {
      buildError("添加自定义音色失败: " + (e.message ?: e.toString()))
    }
  }

  // ================================================================
  // 模型生命周期
  // ================================================================

  @JvmStatic
  @Synchronized
  fun releaseModel(): String {
    // Returns success even when no model was loaded.
    releaseInternal()
    return buildSuccess("TTS 模型已释放")
  }

  @JvmStatic
  fun isInitialized(): String {
    // Reports true only when the engine exists, even if the bundle was loaded.
    val initialized = tts != null
    return JSONObject().apply {
      put("success", true)
      put("initialized", initialized)
      put("modelPath", currentModelPath ?: "")
      put("currentStyle", currentStyle)
    }.toString()
  }

  // ================================================================
  // Internal helpers
  // ================================================================

  private fun releaseInternal() {
    // Only the engine is closed; the bundle reference is just dropped.
    tts?.close()
    tts = null
    bundle = null
    currentModelPath = null
    customStyles.clear()
  }

  /**
   * PCM float [-1, 1] → mono 16-bit WAV byte array.
   */
  private fun pcmFloatToWav(samples: FloatArray, sampleRate: Int, volume: Float = 1.0f): ByteArray {
    // Example: at 44100 Hz, byteRate is 44100 × 1 × 16 / 8 = 88200. With 1000 samples, dataSize is
    // 2000, the RIFF size is 2036 and the output totals 2044 bytes.
    val channels = 1
    val bitsPerSample = 16
    val byteRate = sampleRate * channels * bitsPerSample / 8
    val dataSize = samples.size * (bitsPerSample / 8)

    // Capacity is the 44-byte canonical header plus the PCM data, so the stream does not need to
    // grow.
    val out = ByteArrayOutputStream(dataSize + 44)
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)

    // RIFF chunk
    header.put("RIFF".toByteArray())
    // The RIFF size counts every byte after the first 8: the remaining 36 header bytes plus the
    // data.
    header.putInt(dataSize + 36)
    header.put("WAVE".toByteArray())

    // fmt chunk
    header.put("fmt ".toByteArray())
    header.putInt(16) // fmt chunk size
    header.putShort(1) // PCM format
    header.putShort(channels.toShort())
    header.putInt(sampleRate)
    header.putInt(byteRate)
    header.putShort((channels * bitsPerSample / 8).toShort()) // block align
    header.putShort(bitsPerSample.toShort())

    // data chunk
    header.put("data".toByteArray())
    header.putInt(dataSize)

    out.write(header.array())

    // PCM float → int16
    val pcmBuf = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN)
    // Samples are scaled, clamped, then multiplied by 32767 and truncated toward zero. For
    // example, 0.6 at volume 2 becomes 1.2, is clamped to 1.0 and gives 32767; -1.0 gives -32767.
    for (sample in samples) {
      val scaled = sample * volume
      val clamped = scaled.coerceIn(-1f, 1f)
      val int16 = (clamped * 32767f).toInt().toShort()
      pcmBuf.putShort(int16)
    }
    out.write(pcmBuf.array())

    return out.toByteArray()
  }

  /**
   * Strips the first matching android_asset prefix; any path containing "/android_asset/" keeps
   * only what follows it. "_www/" is removed, while "static/" paths and everything else pass
   * through unchanged.
   */
  private fun extractAssetPath(path: String): String {
    return when {
      path.startsWith("file:///android_asset/") ->
        path.removePrefix("file:///android_asset/")
      path.startsWith("/android_asset/") ->
        path.removePrefix("/android_asset/")
      path.startsWith("android_asset/") ->
        path.removePrefix("android_asset/")
      path.contains("/android_asset/") ->
        path.substringAfter("/android_asset/")
      path.startsWith("_www/") ->
        path.removePrefix("_www/")
      path.startsWith("static/") ->
        path
      else -> path
    }
  }

  /**
   * Success replies carry "message"; error replies from buildError carry "error" instead.
   */
  private fun buildSuccess(message: String): String {
    return JSONObject().apply {
      put("success", true)
      put("message", message)
    }.toString()
  }

  /**
   * Every handled failure returns this shape, with "success" set to false and a readable "error"
   * string.
   */
  private fun buildError(message: String): String {
    return JSONObject().apply {
      put("success", false)
      put("error", message)
    }.toString()
  }
}
