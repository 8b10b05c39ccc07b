/*
 * Builds a text-to-speech model bundle from a folder holding manifest.json, four .mnn model files
 * and one binary style file, found either in the APK assets or on disk. The manifest gives the
 * TTSConfig, the unicode indexer, the style file name and the ordered style names. parseStyles
 * then reads one VoiceStyle per name from the binary file. The finished instance is read-only and
 * returns model paths by module key and styles by name.
 */
package io.fenbetor.mnnapilib

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Only the companion factories can construct it, so modelPaths always holds exactly the keys dp,
 * te, ve and voc.
 */
class SupertonicMNNBundle private constructor(
    val config: TTSConfig,
    val unicodeIndexer: LongArray,
    private val modelPaths: Map<String, String>,
    private val voiceStyleMap: Map<String, VoiceStyle>
) {
    companion object {
        private const val TAG = "SupertonicMNNBundle"

        /**
         * Copies every asset into supertonic_mnn under the app cache dir on each call, overwriting
         * earlier copies, so the stored model paths are real files. MNNSecureLoader.verify runs
         * before anything is read, and no existence checks are made: a missing asset makes
         * AssetManager.open throw.
         */
        @JvmStatic
        fun fromAssets(context: Context, directory: String): SupertonicMNNBundle {
            MNNSecureLoader.verify(context)
            Log.d(TAG, "Loading from assets: $directory")
            val cacheDir = File(context.cacheDir, "supertonic_mnn")
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // Copy manifest
            val manifestFile = File(cacheDir, "manifest.json")
            copyAssetToFile(context, "$directory/manifest.json", manifestFile)

            val manifest = JSONObject(manifestFile.readText())
            val configObj = manifest.getJSONObject("config")
            val config = parseConfig(configObj)

            val indexerArr = manifest.getJSONArray("unicode_indexer")
            // Each entry is read with getLong, so a non-numeric entry throws JSONException.
            val unicodeIndexer = LongArray(indexerArr.length()) { indexerArr.getLong(it) }

            // Copy models to cache
            val modelPaths = mutableMapOf<String, String>()
            for (moduleName in listOf("dp", "te", "ve", "voc")) {
                val modelFile = File(cacheDir, "$moduleName.mnn")
                copyAssetToFile(context, "$directory/$moduleName.mnn", modelFile)
                modelPaths[moduleName] = modelFile.absolutePath
            }

            val stylesObj = manifest.getJSONObject("styles")
            val binFileName = stylesObj.getString("file")
            val namesArr = stylesObj.getJSONArray("names")
            val styleNames = (0 until namesArr.length()).map { namesArr.getString(it) }

            // Copy binary styles
            val binFile = File(cacheDir, binFileName)
            copyAssetToFile(context, "$directory/$binFileName", binFile)
            val styles = parseStyles(binFile.readBytes(), styleNames)

            Log.d(TAG, "Bundle loaded: ${modelPaths.size} models, ${styles.size} styles")
            return SupertonicMNNBundle(config, unicodeIndexer, modelPaths, styles)
        }

        /** Load from an unpacked on-disk directory */
        @JvmStatic
        fun fromDirectory(path: String): SupertonicMNNBundle {
            // Missing directories, manifests or models throw IllegalArgumentException up front,
            // but the style file is not checked, so its readBytes throws FileNotFoundException if
            // it is absent. Nothing is copied, and paths point into the given directory.
            Log.d(TAG, "Loading from directory: $path")
            val dir = File(path)
            if (!dir.exists() || !dir.isDirectory) {
                throw IllegalArgumentException("Directory not found: $path")
            }

            val manifestFile = File(dir, "manifest.json")
            if (!manifestFile.exists()) {
                throw IllegalArgumentException("manifest.json not found in $path")
            }

            val manifest = JSONObject(manifestFile.readText())
            val configObj = manifest.getJSONObject("config")
            val config = parseConfig(configObj)

            val indexerArr = manifest.getJSONArray("unicode_indexer")
            val unicodeIndexer = LongArray(indexerArr.length()) { indexerArr.getLong(it) }

            val modelPaths = mutableMapOf<String, String>()
            for (moduleName in listOf("dp", "te", "ve", "voc")) {
                val modelFile = File(dir, "$moduleName.mnn")
                if (!modelFile.exists()) {
                    throw IllegalArgumentException("Model not found: $moduleName.mnn")
                }
                modelPaths[moduleName] = modelFile.absolutePath
            }

            val stylesObj = manifest.getJSONObject("styles")
            val binFileName = stylesObj.getString("file")
            val namesArr = stylesObj.getJSONArray("names")
            val styleNames = (0 until namesArr.length()).map { namesArr.getString(it) }

            val binData = File(dir, binFileName).readBytes()
            val styles = parseStyles(binData, styleNames)

            return SupertonicMNNBundle(config, unicodeIndexer, modelPaths, styles)
        }

        /** Load unpacked on-disk mnn bundle with security verification */
        @JvmStatic
        fun fromDirectory(context: Context, path: String): SupertonicMNNBundle {
            // Verification runs before delegation, so no file under path is read if it throws.
            MNNSecureLoader.verify(context)
            return fromDirectory(path)
        }

        /**
         * A missing ae or ttl section gives null and the elvis default applies; a missing key
         * falls back through optInt. A manifest with only ttl.latent_dim 32 gives 44100, 512, 6,
         * 32.
         */
        private fun parseConfig(configObj: JSONObject): TTSConfig {
            val aeObj = configObj.optJSONObject("ae")
            val ttlObj = configObj.optJSONObject("ttl")
            return TTSConfig(
                sampleRate = aeObj?.optInt("sample_rate", 44100) ?: 44100,
                baseChunkSize = aeObj?.optInt("base_chunk_size", 512) ?: 512,
                chunkCompressFactor = ttlObj?.optInt("chunk_compress_factor", 6) ?: 6,
                latentDim = ttlObj?.optInt("latent_dim", 24) ?: 24
            )
        }

        /**
         * Parses a little-endian layout: an int count, count header entries, then one payload per
         * manifest name in manifest order. The n-th payload simply gets the n-th manifest name,
         * and a repeated name keeps only its later payload.
         */
        private fun parseStyles(data: ByteArray, styleNames: List<String>): Map<String, VoiceStyle> {
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val styleCount = buf.getInt()
            // Each header entry is a fixed 40 bytes whose values are discarded, so with count 2
            // the payloads start at byte 4 + 2*40 = 84.
            for (i in 0 until styleCount) {
                buf.getInt() // name length
                buf.position(buf.position() + 32) // skip name
                buf.getInt() // data length
            }
            val styles = mutableMapOf<String, VoiceStyle>()
            // The manifest, not styleCount, decides how many payloads are read, and reading past
            // the data throws BufferUnderflowException.
            for (name in styleNames) {
                val ttlDimsLen = buf.getInt()
                val ttlDims = IntArray(ttlDimsLen) { buf.getInt() }
                // A payload is a dims count, that many int dims, then product(dims) floats: dims
                // [1,50,256] means 12800 floats, or 51200 bytes. reduce throws when the dims count
                // is zero.
                val ttlSize = ttlDims.reduce { a, b -> a * b }
                val ttl = FloatArray(ttlSize) { buf.getFloat() }

                val dpDimsLen = buf.getInt()
                val dpDims = IntArray(dpDimsLen) { buf.getInt() }
                val dpSize = dpDims.reduce { a, b -> a * b }
                val dp = FloatArray(dpSize) { buf.getFloat() }

                styles[name] = VoiceStyle(ttl, ttlDims, dp, dpDims)
            }
            return styles
        }

        /**
         * Both streams are closed by use even if the copy fails.
         */
        private fun copyAssetToFile(context: Context, assetPath: String, outFile: File) {
            context.assets.open(assetPath).use { input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    fun getModelPath(key: String): String {
        return modelPaths[key] ?: throw IllegalArgumentException("Model not found: $key")
    }

    fun getVoiceStyle(name: String): VoiceStyle {
        return voiceStyleMap[name] ?: throw IllegalArgumentException("Voice style not found: $name")
    }

    /**
     * Builds a new, alphabetically sorted list on each access, while the map itself keeps manifest
     * order.
     */
    val voiceStyleNames: List<String> get() = voiceStyleMap.keys.sorted()
}
