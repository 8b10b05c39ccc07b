/*
 * Loads a speech bundle described by manifest.json, either from app assets or from a directory on
 * disk, into an immutable SupertonicBundle. Both factory methods follow the same order: parse the
 * manifest, build TTSConfig from its "config" object, copy "unicode_indexer" into a LongArray,
 * pass each of the four model files through Fp16ModelLoader into a cache directory, and then split
 * the styles binary into named VoiceStyle entries. After construction the instance only answers
 * lookups, and unknown keys raise IllegalArgumentException.
 */
package io.fenbetor.ttslib

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle包加载器
 *
 * 从assets或本地目录加载统一打包的模型和语音包
 */
class SupertonicBundle private constructor(
    val config: TTSConfig,
    val unicodeIndexer: LongArray,
    private val modelFileMap: Map<String, File>,
    private val voiceStyleMap: Map<String, VoiceStyle>
) {
    companion object {
        private const val TAG = "SupertonicBundle"

        /**
         * 从assets目录加载Bundle包
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun fromAssets(context: Context, assetDir: String): SupertonicBundle {
            Log.d(TAG, "Loading bundle from assets: $assetDir")

            // 1. 读取manifest.json
            val manifestStr = context.assets.open("$assetDir/manifest.json")
                .bufferedReader().readText()
            val manifest = JSONObject(manifestStr)

            Log.d(TAG, "Manifest version: ${manifest.getInt("version")}, " +
                    "format: ${manifest.optString("format", "")}")

            // 2. 解析配置
            val configObj = manifest.getJSONObject("config")
            val config = TTSConfig.fromJsonObject(configObj)

            // 3. 解析unicode_indexer
            val indexerArray = manifest.getJSONArray("unicode_indexer")
            // Each JSON element becomes one Long in the same position, and a non-numeric element
            // makes getLong throw JSONException.
            val unicodeIndexer = LongArray(indexerArray.length()) { idx ->
                indexerArray.getLong(idx)
            }

            // ========== 4. 加载模型（FP16 -> FP32 实时转换） ==========
            Log.d(TAG, "Loading models...")
            val modelsObj = manifest.getJSONObject("models")
            val modelFileMap = mutableMapOf<String, File>()

            // 模型名称列表
            val modelKeys = listOf("dp", "te", "ve", "voc")

            // The manifest's "models" object must contain all four keys, because getJSONObject
            // throws JSONException on a missing key. Any extra model entries are ignored.
            for (key in modelKeys) {
                val modelInfo = modelsObj.getJSONObject(key)
                val fileName = modelInfo.getString("file")
                // The size value is used only for the log line below.
                val size = modelInfo.getInt("size")

                // Integer division rounds down, so 5,000,000 bytes logs as 4MB and any file under
                // 1 MiB logs as 0MB.
                Log.d(TAG, "  Loading $key: $fileName (${size / 1024 / 1024}MB)")

                // 获取FP16输入流并转换为FP32文件
                val inputStream = context.assets.open("$assetDir/$fileName")
                // The model key is passed as an argument along with the cache directory, and the
                // returned file, not the asset itself, is what later calls to getModelFile hand
                // out.
                val fp32File = Fp16ModelLoader.loadFromStreamToFile(
                    inputStream,
                    context.cacheDir,
                    key
                )

                modelFileMap[key] = fp32File
                Log.d(TAG, "  $key converted: ${fp32File.length() / 1024 / 1024}MB")
            }

            // ========== 5. 加载语音风格 ==========
            Log.d(TAG, "Loading voice styles...")
            val stylesObj = manifest.getJSONObject("styles")
            val stylesFileName = stylesObj.getString("file")
            val styleNames = mutableListOf<String>()
            val namesArray = stylesObj.getJSONArray("names")
            for (idx in 0 until namesArray.length()) {
                styleNames.add(namesArray.getString(idx))
            }

            val stylesInputStream = context.assets.open("$assetDir/$stylesFileName")
            val stylesData = stylesInputStream.readBytes()
            // The order of names in the manifest decides which stored record each name is given.
            val voiceStyleMap = parseStyles(stylesData, styleNames)

            Log.d(TAG, "Bundle loaded: ${modelFileMap.size} models, ${voiceStyleMap.size} styles")

            return SupertonicBundle(
                config = config,
                unicodeIndexer = unicodeIndexer,
                modelFileMap = modelFileMap,
                voiceStyleMap = voiceStyleMap
            )
        }

        /**
         * 从本地目录加载Bundle包
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun fromDirectory(dir: File, cacheDir: File): SupertonicBundle {
            Log.d(TAG, "Loading bundle from directory: ${dir.absolutePath}")

            // 1. 读取manifest.json
            val manifestStr = File(dir, "manifest.json").readText()
            val manifest = JSONObject(manifestStr)

            // 2. 解析配置
            val configObj = manifest.getJSONObject("config")
            val config = TTSConfig.fromJsonObject(configObj)

            // 3. 解析unicode_indexer
            val indexerArray = manifest.getJSONArray("unicode_indexer")
            val unicodeIndexer = LongArray(indexerArray.length()) { idx ->
                indexerArray.getLong(idx)
            }

            // 4. 加载模型（FP16 -> FP32 实时转换）
            val modelsObj = manifest.getJSONObject("models")
            val modelFileMap = mutableMapOf<String, File>()

            // This uses the same four keys and the same order as fromAssets, but no "size" field
            // is read here.
            for (key in listOf("dp", "te", "ve", "voc")) {
                val modelInfo = modelsObj.getJSONObject(key)
                val fileName = modelInfo.getString("file")
                val fp16File = File(dir, fileName)

                val fp32File = Fp16ModelLoader.loadFromStreamToFile(
                    FileInputStream(fp16File),
                    cacheDir,
                    key
                )
                modelFileMap[key] = fp32File
            }

            // 5. 加载语音风格
            val stylesObj = manifest.getJSONObject("styles")
            val stylesFileName = stylesObj.getString("file")
            val styleNames = mutableListOf<String>()
            val namesArray = stylesObj.getJSONArray("names")
            for (idx in 0 until namesArray.length()) {
                styleNames.add(namesArray.getString(idx))
            }

            val stylesFile = File(dir, stylesFileName)
            // The whole styles file is read into memory before it is parsed.
            val voiceStyleMap = parseStyles(stylesFile.readBytes(), styleNames)

            return SupertonicBundle(
                config = config,
                unicodeIndexer = unicodeIndexer,
                modelFileMap = modelFileMap,
                voiceStyleMap = voiceStyleMap
            )
        }

        /**
         * 解析styles.bin
         *
         * 格式（小端）：
         * - int32: 头部条目数
         * - 每个头部条目：int32 + 32字节 + int32
         * - 之后按名称顺序依次存放各风格数据
         */
        private fun parseStyles(data: ByteArray, styleNames: List<String>): Map<String, VoiceStyle> {
            // Every int in the styles data is read as little-endian.
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val result = mutableMapOf<String, VoiceStyle>()

            // 跳过头部条目
            val styleCount = buffer.int
            // Each header entry takes 40 bytes (4 + 32 + 4), and all of its values are discarded.
            // With a count of 3, style data starts at byte 4 + 3 × 40 = 124. The count comes from
            // the data itself and is never compared with the number of names.
            repeat(styleCount) {
                buffer.int
                buffer.position(buffer.position() + 32)
                buffer.int
            }

            // Records are read one after another from the buffer's current position, so the names
            // must be listed in the same order as the records. If a name appears twice, the later
            // record replaces the earlier one in the map.
            for (styleName in styleNames) {
                val style = VoiceStyle.fromBuffer(buffer)
                result[styleName] = style

                Log.d(TAG, "  $styleName: ttl=${style.ttl.size}, dp=${style.dp.size}")
            }

            return result
        }
    }

    /**
     * 获取所有voice_style名称
     */
    val voiceStyleNames: List<String> get() = voiceStyleMap.keys.sorted()

    /**
     * 获取模型文件
     *
     * @param key 模型键（dp / te / ve / voc）
     */
    fun getModelFile(key: String): File {
        // An unknown key fails immediately instead of returning null, so callers must only use the
        // keys loaded above.
        return modelFileMap[key] ?: throw IllegalArgumentException("Model not found: $key")
    }

    /**
     * 获取voice_style
     */
    fun getVoiceStyle(name: String): VoiceStyle {
        // Lookup is case-sensitive and must match a name from the manifest's "names" array
        // exactly.
        return voiceStyleMap[name] ?: throw IllegalArgumentException("Voice style not found: $name")
    }

}
