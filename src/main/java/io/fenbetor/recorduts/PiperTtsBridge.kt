/*
 * Wraps an espeak phonemizer and a Piper engine behind calls that take and return JSON strings.
 * initPiper loads a voice, synthesize turns text into a WAV file plus word timings, and release
 * frees the loaded voice. The engines, the active voice id and its sample rate are shared object
 * state guarded by @Synchronized, so initPiper must succeed before synthesize can work. The async
 * variants queue these same calls on one background thread, so they run in the order they were
 * submitted.
 */
package io.fenbetor.recorduts

import android.os.Process
import io.fenbetor.recordlib.phonemizer.EspeakPhonemizer
import io.fenbetor.recordlib.tts.piper.PiperTtsEngine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

object PiperTtsBridge {
    private var espeak: EspeakPhonemizer? = null
    private var piper: PiperTtsEngine? = null
    /**
     * Empty means no voice is loaded; it is compared with the requested voiceId to decide whether
     * a reload can be skipped.
     */
    private var currentVoiceId: String = ""
    /**
     * Reported on the reuse path; it is set from the engine on each successful load.
     */
    private var currentSampleRate: Int = 22050

    /**
     * 单线程 executor，使用守护线程，线程优先级设为 THREAD_PRIORITY_BACKGROUND（10）。
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread {
            // Runs inside the worker thread before the task, so the background priority applies to
            // that thread itself.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            r.run()
        }.also { it.isDaemon = true }
    }

    @JvmStatic
    fun initPiperAsync(jsonString: String, callback: (String) -> Unit) {
        // Requests queue on the single worker and the callback fires on that thread, receiving
        // exactly what initPiper returns.
        executor.execute { callback(initPiper(jsonString)) }
    }
    @JvmStatic
    fun synthesizeAsync(jsonString: String, callback: (String) -> Unit) {
        executor.execute { callback(synthesize(jsonString)) }
    }

    // ---- 同步 API ----
    @JvmStatic
    @Synchronized
    fun initPiper(jsonString: String): String {
        return try {
            val json = JSONObject(jsonString)
            // The ifBlank lambda returns from initPiper itself, so a missing or blank field
            // produces an error before any engine is touched.
            val voiceId = json.optString("voiceId", "").ifBlank { return errJson("缺少 voiceId 参数") }
            val modelPath = json.optString("modelPath", "").ifBlank { return errJson("缺少 modelPath 参数") }
            val configPath = json.optString("configPath", "").ifBlank { return errJson("缺少 configPath 参数") }
            val espeakDataPath = json.optString("espeakDataPath", "").ifBlank { return errJson("缺少 espeakDataPath 参数") }
            val numThreads = json.optInt("numThreads", 4)

            // Only the voiceId and the presence of both engines are checked here; the paths and
            // thread count are not compared again.
            if (currentVoiceId == voiceId && piper != null && espeak != null) {
                return okJson(JSONObject().put("success", true).put("sampleRate", currentSampleRate))
            }
            // The old voice is freed first, so a failure further down leaves the bridge
            // uninitialized rather than still holding the previous voice.
            releaseInternal()

            // 从 config 的 espeak voice 解析语言/变体（如 en-GB-scotland、gmw/en-GB），
            // 优先用于 espeak 初始化。
            val primaryVariant = espeakVoiceFromConfig(configPath)

            // 多语言回退：primary 优先，再试 gmw/<primary>、gmw/en-GB、gmw/en-US
            val tried = mutableListOf<String>()
            // Example: config voice en-GB-scotland gives [en-GB-scotland, gmw/en-GB-scotland], and
            // the fallback "en" gives [en, gmw/en, gmw/en-GB, gmw/en-US]; a value that already
            // contains a slash is tried alone.
            tried.add(primaryVariant)
            if (!primaryVariant.contains("/")) {
                tried.add("gmw/$primaryVariant")
            }
            if (primaryVariant == "en") {
                tried.add("gmw/en-GB")
                tried.add("gmw/en-US")
            }
            val esp = EspeakPhonemizer()
            var espOk = false
            // The first variant that esp.init accepts wins, and the same phonemizer instance is
            // reused for every attempt.
            for (v in tried) {
                if (esp.init(espeakDataPath, v)) {
                    espOk = true
                    break
                }
            }
            if (!espOk) return errJson("espeak 初始化失败（config voice=$primaryVariant）")

            // The fields are assigned only after both engines exist, so an exception from create
            // leaves them null.
            val pipr = PiperTtsEngine.create(modelPath, configPath, numThreads)
            espeak = esp
            piper = pipr
            currentVoiceId = voiceId
            currentSampleRate = pipr.sampleRate

            okJson(JSONObject().put("success", true).put("sampleRate", pipr.sampleRate))
        } catch (e: Throwable) {
            releaseInternal()
            errJson("Piper 初始化失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    @Synchronized
    fun synthesize(jsonString: String): String {
        return try {
            val json = JSONObject(jsonString)
            // The text is trimmed first, so a whitespace-only value also counts as missing.
            val text = json.optString("text", "").trim().ifBlank { null } ?: return errJson("缺少 text 参数")
            // Local copies of the fields keep one stable reference for the rest of the call.
            val espeak = espeak ?: return errJson("Piper 未初始化，请先调用 initPiperTts")
            val piper = piper ?: return errJson("Piper 未初始化，请先调用 initPiperTts")

            val speed = json.optDouble("speed", 1.0).toFloat()
            val volume = json.optDouble("volume", 1.0).toFloat()

            // lengthScale 取 speed 的倒数，限制在 0.25-4.0；speed 非正时为 1.0
            val lengthScale = if (speed > 0f) (1.0f / speed).coerceIn(0.25f, 4.0f) else 1.0f

            val outputPath = json.optString("outputPath", "").ifBlank { null }
            // Without an outputPath, the file goes to the temp directory under a name built from
            // the current milliseconds.
            val finalOutputPath = outputPath
                ?: File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp", "piper_tts_${System.currentTimeMillis()}.wav").absolutePath

            val phonemes = espeak.phonemizeWords(text, false)
            if (phonemes.isEmpty()) return errJson("音素化结果为空")
            val wordsAndPunc = PiperTtsEngine.parseWordsAndPunctuation(text, phonemes.size)
            val result = piper.synthesize(
                phonemes,
                wordsAndPunc.first,
                wordsAndPunc.second,
                0,
                lengthScale,
                0.667f,
                0.8f,
            )

            // 应用音量调整
            val samples = if (abs(volume - 1.0f) < 0.001f) {
                result.samples
            } else {
                FloatArray(result.samples.size) { i -> (result.samples[i] * volume).coerceIn(-1f, 1f) }
            }

            File(finalOutputPath).parentFile?.mkdirs()
            piper.writeWav(samples, result.sampleRate, finalOutputPath)

            // Duration is in seconds, e.g. 44100 samples at 22050 Hz gives 2.0.
            val duration = if (result.sampleRate > 0) result.samples.size.toDouble() / result.sampleRate else 0.0

            val wordTimestampsArray = JSONArray()
            for (wt in result.wordTimestamps) {
                wordTimestampsArray.put(
                    JSONObject()
                        .put("word", wt.word)
                        .put("startMs", wt.startMs)
                        .put("endMs", wt.endMs)
                )
            }

            okJson(
                JSONObject()
                    .put("success", true)
                    .put("outputPath", finalOutputPath)
                    .put("duration", duration)
                    .put("sampleRate", result.sampleRate)
                    .put("size", File(finalOutputPath).length())
                    .put("wordTimestamps", wordTimestampsArray)
            )
        } catch (e: Throwable) {
            // Unlike a failed init, a failed synthesis keeps the loaded voice.
            errJson("Piper 合成失败: ${e.message ?: e.toString()}")
        }
    }

    @JvmStatic
    @Synchronized
    fun release(jsonString: String): String {
        // The argument is not read, and the call works whether or not a voice is loaded.
        releaseInternal()
        return okJson(JSONObject().put("success", true))
    }

    @JvmStatic
    fun isInitialized(jsonString: String): String {
        // Malformed JSON is treated as if no voiceId had been given, which means "is any voice
        // loaded".
        val voiceId = try { JSONObject(jsonString).optString("voiceId", "") } catch (_: Throwable) { "" }
        val initialized = piper != null && (voiceId.isBlank() || voiceId == currentVoiceId)
        return okJson(JSONObject().put("success", true).put("initialized", initialized))
    }

    private fun releaseInternal() {
        // Errors from close are swallowed so that the fields are always cleared; sampleRate is
        // left as it was.
        try { piper?.close() } catch (_: Throwable) {}
        piper = null
        espeak = null
        currentVoiceId = ""
    }

    /**
     * 从 Piper voice 的 config.json 中读取 espeak.voice，得到 espeak-ng voice 变体
     * （如 en-GB-scotland / gmw/en-GB）；读取失败或为空时返回 "en"。
     */
    private fun espeakVoiceFromConfig(configPath: String): String {
        return try {
            val text = File(configPath).readText()
            val json = JSONObject(text)
            // A missing espeak object, a missing or empty voice, an unreadable file or bad JSON
            // all yield "en".
            json.optJSONObject("espeak")?.optString("voice", "en")?.takeIf { it.isNotEmpty() } ?: "en"
        } catch (_: Throwable) { "en" }
    }

    private fun okJson(obj: JSONObject): String = obj.toString()
    private fun errJson(msg: String): String = JSONObject().put("success", false).put("error", msg).toString()

}
