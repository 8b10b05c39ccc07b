/*
 * Exposes phoneme-model loading, wav recognition and release to script callers as asynchronous
 * calls that answer with a JSON string through a callback. All three public methods queue their
 * work on one single-thread executor, so the calls run one at a time in the order they were
 * submitted. The shared recognizer field is read and written only on that thread. A recognize
 * queued after a load therefore sees whatever model that load installed. Failures, including
 * exceptions, are reported through the callback as JsonHelper error JSON with code -1; they are
 * not thrown to the caller.
 */
package io.fenbetor.recorduts

import io.dcloud.uts.console
import io.fenbetor.recordlib.phoneme.PhonemeRecognizer
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 音标识别面向 uts 的异步桥接
 *
 * 对应方法：
 *   - phonemeLoad(options, callback)       → 加载音标模型（耗时函数）
 *   - phonemeRecognize(options, callback)  → 识别本地 wav 的音标
 *   - phonemeRelease(callback)             → 释放资源
 *
 * 设计要点：
 *   1. 单线程串行化模型加载与识别，避免并发 native 调用。
 *   2. 复用 JsonHelper 输出结构化 JSON。
 *   3. 详细结果与简单结果走不同的 buildXxx 组装器。
 *
 * 使用示例：
 * ```
 * phonemeLoad({ modelPath: "/sdcard/Android/data/.../phoneme/" }, (res) => {
 *   res = JSON.parse(res)
 *   if (res.code === 0) {
 *     // 模型就绪，可调用 phonemeRecognize
 *   }
 * })
 *
 * phonemeRecognize({ wavPath: "/path/to/voice.wav", lang: "ipa" }, (res) => {
 *   res = JSON.parse(res)
 *   if (res.code === 0) console.log(res.data.raw)
 * })
 * ```
 */
class PhonemeBridge {

  /**
   * One worker thread keeps native load, recognize and release calls from overlapping, and it is
   * the only thread that touches recognizer, so no locking is used; callbacks also run on this
   * thread.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /** 引擎实例 */
  private var recognizer: PhonemeRecognizer? = null

  /**
   * 加载音标模型（耗时函数 ❗ 必须等回调）。
   *
   * options.modelPath: 模型路径（必填）
   * options.key:       模型密钥（选填，为空时使用默认密钥）
   */
  fun load(optionsJson: String, callback: (String) -> Unit) {
    // Each validation failure reports an error and returns from the task, leaving any previously
    // loaded model untouched.
    executor.execute {
      try {
        val options = JsonHelper.parseJson(optionsJson)
        val modelPath = JsonHelper.getString(options, "modelPath", "")

        if (modelPath.isEmpty()) {
          callback(JsonHelper.error(-1, "缺少 modelPath"))
          return@execute
        }
        // 模型路径校验
        val modelDir = File(modelPath)
        // Only existence is checked, so either a file or a directory is accepted.
        if (!modelDir.exists()) {
          callback(JsonHelper.error(-1, "模型文件不存在: $modelPath"))
          return@execute
        }
        val key = JsonHelper.getString(options, "key", "")

        // 若已加载，先释放
        releaseInternal()

        // The old model has already been released at this point, so if init fails nothing stays
        // loaded and a later recognize reports that no model is loaded.
        val rec = PhonemeRecognizer()
        // key 为空时使用默认密钥
        val ok = rec.init(modelPath, if (key.isEmpty()) "MODEL_KEY_PLACEHOLDER" else key)
        // Both the init result and isReady must be true; the field is assigned only after this
        // check, so a half-initialized engine is never stored.
        if (!ok || !rec.isReady) {
          callback(JsonHelper.error(-1, "模型加载失败: $modelPath"))
          return@execute
        }
        recognizer = rec

        // 返回支持的语言数量，获取失败时为 0
        val langs = try {
          // A failure while listing languages does not fail the load; it just reports
          // languageCount 0.
          rec.listLanguages()
        } catch (e: Exception) {
          emptyList<String>()
        }

        val resultJson = JSONObject().apply {
          put("code", 0)
          put("ready", true)
          put("languageCount", langs.size)
          put("message", "loaded")
        }.toString()
        callback(resultJson)
      } catch (e: Exception) {
        console.log("加载音标模型失败: ${e.message}")
        callback(JsonHelper.error(-1, "加载音标模型失败: ${e.message}"))
      }
    }
  }

  /**
   * 识别本地 wav 文件的音标（耗时函数 ❗ 必须等回调）。
   *
   * options.wavPath:   本地 wav 绝对路径（必填）
   * options.lang:      目标语言代码（默认 "ipa"，可通过 listLanguages 查询可用语言）
   * options.timestamp: 是否输出时间戳格式（默认 false）
   * options.detailed:  是否返回详细结果（每帧 topK，默认 false）
   *                    - true  → 返回 {lang, topk, elapsedMs, frames}
   *                    - false → 返回 {lang, timestamp, raw, phones?, elapsedMs}
   * options.topk:      详细模式下返回每帧前 K 个候选（默认 3）
   */
  fun recognize(optionsJson: String, callback: (String) -> Unit) {
    executor.execute {
      try {
        // Copying the field into a local keeps the readiness check and the later calls on the same
        // instance.
        val rec = recognizer
        if (rec == null || !rec.isReady) {
          callback(JsonHelper.error(-1, "未加载模型，请先调用 phonemeLoad"))
          return@execute
        }
        val options = JsonHelper.parseJson(optionsJson)
        val wavPath = JsonHelper.getString(options, "wavPath", "")
        if (wavPath.isEmpty()) {
          callback(JsonHelper.error(-1, "缺少 wavPath"))
          return@execute
        }
        val wavFile = File(wavPath)
        if (!wavFile.exists()) {
          callback(JsonHelper.error(-1, "音频文件不存在: $wavPath"))
          return@execute
        }
        // JsonHelper.has treats JSON null as missing, so {"lang":null} falls back to "ipa", while
        // an empty string is passed through as "".
        val lang = if (JsonHelper.has(options, "lang")) {
          JsonHelper.getString(options, "lang")
        } else {
          "ipa"
        }
        val detailed = JsonHelper.getBoolean(options, "detailed", false)

        // The timer starts after option parsing and the file check and stops right after the
        // engine call, so elapsedMs covers recognition only; e.g. t0 = 1000 with the engine
        // returning at 1450 gives 450.
        val t0 = System.currentTimeMillis()

        // 两条路径：
        //   1. detailed=true → 逐帧结果 + 前 K 个候选
        //   2. detailed=false → 返回整段字符串
        val dataJson = if (detailed) {
          // Defaults to 3 when the key is absent, and the same value is echoed as "topk" in the
          // output.
          val topk = JsonHelper.getInt(options, "topk", 3)
          val frames = rec.recognizeDetailed(wavPath, lang, topk)
          buildDetailed(lang, topk, System.currentTimeMillis() - t0, frames)
        } else {
          val timestamp = JsonHelper.getBoolean(options, "timestamp", false)
          val text = rec.recognize(wavPath, lang, timestamp)
          buildPlain(lang, timestamp, text, System.currentTimeMillis() - t0)
        }

        // Unlike JsonHelper.success, the result is nested under "data" instead of merged into the
        // top level.
        val result = JSONObject().apply {
          put("code", 0)
          put("data", dataJson)
        }.toString()
        callback(result)
      } catch (e: Exception) {
        console.log("音标识别失败: ${e.message}")
        callback(JsonHelper.error(-1, "音标识别失败: ${e.message}"))
      }
    }
  }

  /**
   * 释放音标模型。
   */
  fun release(callback: (String) -> Unit) {
    executor.execute {
      try {
        // Releasing with no model loaded does nothing and still reports success, so repeated calls
        // are harmless.
        releaseInternal()
        callback(JsonHelper.success("released"))
      } catch (e: Exception) {
        console.log("释放音标模型失败: ${e.message}")
        callback(JsonHelper.error(-1, "释放音标模型失败: ${e.message}"))
      }
    }
  }

  /**
   * Errors from the native release are logged and swallowed; the field is cleared anyway, so the
   * same instance is never released twice.
   */
  private fun releaseInternal() {
    try {
      recognizer?.release()
    } catch (e: Exception) {
      console.log("释放 recognizer 失败: ${e.message}")
    }
    recognizer = null
  }

  // ==================== JSON 组装器 ====================

  /** 简单模式：{ lang, timestamp, raw, phones?, elapsedMs } */
  private fun buildPlain(
    lang: String,
    timestamp: Boolean,
    raw: String,
    elapsedMs: Long
  ): JSONObject {
    return JSONObject().apply {
      put("lang", lang)
      put("timestamp", timestamp)
      put("raw", raw)
      // phones is produced only for plain output; with timestamps the text is returned only as
      // raw.
      if (!timestamp) {
        // raw 按空白拆分为音素列表
        val phones = JSONArray()
        // Runs of whitespace become one separator, and empty pieces are dropped, e.g. "  a  b\tc "
        // gives ["a","b","c"] and an empty raw gives [].
        raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { phones.put(it) }
        put("phones", phones)
      }
      put("elapsedMs", elapsedMs)
    }
  }

  /** 详细模式：{ lang, topk, elapsedMs, frames: [{frameIndex, timeSec, confidenceMargin, best?, candidates}] } */
  private fun buildDetailed(
    lang: String,
    topk: Int,
    elapsedMs: Long,
    frames: List<PhonemeRecognizer.PhoneFrame>
  ): JSONObject {
    val framesArr = JSONArray()
    for (f in frames) {
      val frameObj = JSONObject()
      frameObj.put("frameIndex", f.frameIndex)
      frameObj.put("timeSec", f.timeSec)
      // Non-finite margins such as NaN or infinity are left out, because JSON numbers cannot
      // represent them.
      if (f.confidenceMargin.isFinite()) frameObj.put("confidenceMargin", f.confidenceMargin)

      val bestObj = f.best?.let {
        JSONObject().apply {
          put("phone", it.phone)
          put("prob", it.prob)
        }
      }
      // best is optional per frame, but candidates is always written, even as an empty array.
      if (bestObj != null) frameObj.put("best", bestObj)

      val candArr = JSONArray()
      for (c in f.candidates) {
        candArr.put(JSONObject().apply {
          put("phone", c.phone)
          put("prob", c.prob)
        })
      }
      frameObj.put("candidates", candArr)
      framesArr.put(frameObj)
    }

    // Frames keep the engine's order; the header repeats the request's lang and topk alongside the
    // timing.
    return JSONObject().apply {
      put("lang", lang)
      put("topk", topk)
      put("elapsedMs", elapsedMs)
      put("frames", framesArr)
    }
  }
}
