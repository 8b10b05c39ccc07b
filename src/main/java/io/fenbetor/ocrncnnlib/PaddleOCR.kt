/*
 * Wraps a native OCR engine from the ocrncnnlib library, held through one Long handle that the
 * constructor creates and close() releases. Construction loads the library, then builds the engine
 * in one of two ways. It either passes a single in-memory model bundle, or copies detection,
 * recognition, dictionary and optional classifier files into the cache directory, XOR-decoding
 * them when configured, and writes a JSON config pointing at those copies. The recognition,
 * detection and crop methods pass bitmaps plus that handle to native calls, and recognize also
 * filters and orders results in Kotlin. Each engine call checks the handle first, so any call
 * after close() throws IllegalStateException.
 */
package io.fenbetor.ocrncnnlib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PaddleOCR for Android
 * 基于 NCNN 的本地 OCR 实现
 * 
 * @see OCRConfig
 * @see OCRResult
 */
class PaddleOCR(
    private val context: Context,
    private val config: OCRConfig = OCRConfig()
) : AutoCloseable {
    
    /**
     * Native engine handle, where 0 means no engine. initialize() sets it and throws if it stays
     * 0, close() resets it, and each recognition or detection method refuses to run while it is 0.
     */
    private var nativeHandle: Long = 0
    private val tag = "PaddleOCR"
    
    init {
        try {
            Log.d(tag, "Loading native library: ocrncnnlib")
            // The library must be loaded before initialize() calls any external function. If
            // loading fails, the UnsatisfiedLinkError is rethrown, so the constructor fails
            // instead of returning an object without a library.
            System.loadLibrary("ocrncnnlib")
            Log.i(tag, "\u2705 Native library loaded successfully")
            initialize()
        } catch (e: UnsatisfiedLinkError) {
            Log.e(tag, "\u274c Failed to load native library", e)
            throw e
        }
    }
    
    /**
     * Initialize OCR engine with models
     */
    private fun initialize() {
        try {
            if (config.modelBundlePath != null) {
                val modelData = readBinaryResource(config.modelBundlePath!!)
                val configJson = generateConfigJson(
                    detModelPath = "memory://det",
                    recModelPath = "memory://rec",
                    clsModelPath = if (config.useAngleClassifier && config.clsModelPath != null) "memory://cls" else "",
                    keysPath = "memory://keys"
                )
                Log.d(tag, "Initializing with bundle: size=${modelData.size}, configJson=$configJson")
                Log.d(tag, "Calling nativeInitWithBundle()...")
                nativeHandle = nativeInitWithBundle(modelData, configJson)
                Log.d(tag, "nativeInitWithBundle() returned: $nativeHandle")
            } else {
                // File mode copies the models into the cache, and nativeInit receives only the
                // path of the written config.json.
                val configPath = prepareModels()
                Log.d(tag, "Config file: $configPath")
                Log.d(tag, "Calling nativeInit()...")
                nativeHandle = nativeInit(configPath)
                Log.d(tag, "nativeInit() returned: $nativeHandle")
            }
            
            // A zero handle counts as failure. The RuntimeException is caught below, logged and
            // rethrown, so construction fails rather than leaving an unusable object.
            if (nativeHandle == 0L) {
                throw RuntimeException("Failed to initialize OCR engine (handle is 0)")
            }
            
            Log.i(tag, "OCR engine initialized successfully")
        } catch (e: Exception) {
            Log.e(tag, "Failed to initialize OCR", e)
            throw e
        }
    }
    
    /**
     * Prepare model files
     * Support: assets://, file://, internal://, or regular file path
     * 
     * The model paths are base paths; .bin/.param are appended to them.
     */
    private fun prepareModels(): String {
        // Create cache directory for models
        val modelsDir = File(context.cacheDir, "ocr_models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        
        // These are fixed cache names. The config stores the base paths det, rec and cls, and each
        // base plus .bin or .param names one of these copied files.
        val det_bin = File(modelsDir, "det.bin")
        val det_param = File(modelsDir, "det.param")
        val rec_bin = File(modelsDir, "rec.bin")
        val rec_param = File(modelsDir, "rec.param")
        val keys = File(modelsDir, "keys.txt")
        
        // Copy detection model
        copyModelFile(config.detModelPath, ".bin", det_bin)
        copyModelFile(config.detModelPath, ".param", det_param)
        
        // Copy recognition model
        copyModelFile(config.recModelPath, ".bin", rec_bin)
        copyModelFile(config.recModelPath, ".param", rec_param)
        
        // Copy character dictionary (no extension added to dictPath)
        copyModelFile(config.dictPath, "", keys)
        
        // Optional: angle classifier
        val cls_bin = File(modelsDir, "cls.bin")
        val cls_param = File(modelsDir, "cls.param")
        // This is the same condition used in initialize and generateConfigJson. When it is false,
        // no classifier files are copied and the config gets an empty cls path with enable false.
        val useCls = config.useAngleClassifier && config.clsModelPath != null
        if (useCls) {
            copyModelFile(config.clsModelPath!!, ".bin", cls_bin)
            copyModelFile(config.clsModelPath!!, ".param", cls_param)
        }
        
        // Generate configuration file
        val configFile = File(modelsDir, "config.json")
        // All paths here are absolute cache paths, so the config does not depend on which source
        // scheme the models came from.
        val configJson = generateConfigJson(
            detModelPath = File(modelsDir, "det").absolutePath,
            recModelPath = File(modelsDir, "rec").absolutePath,
            clsModelPath = if (useCls) File(modelsDir, "cls").absolutePath else "",
            keysPath = keys.absolutePath
        )
        configFile.writeText(configJson)
        
        return configFile.absolutePath
    }
    
    /**
     * Copy model file based on path format
     * 
     * @param modelPath Base path without extension
     * @param suffix File extension to append (e.g., ".bin", ".param", or empty)
     * @param targetFile Target file in cache directory
     */
    private fun copyModelFile(modelPath: String, suffix: String, targetFile: File) {
        // Build full path: if suffix is not empty, append it to base path
        val sourcePath = if (suffix.isNotEmpty()) {
            // For example, base path models/det with suffix .bin gives models/det.bin. The
            // dictionary passes an empty suffix, so its path is used as given.
            modelPath + suffix
        } else {
            modelPath
        }

        // If target exists but size differs from source, delete and re-copy
        if (targetFile.exists() && sourcePath.startsWith("/")) {
            val sourceFile = File(sourcePath)
            if (sourceFile.exists() && sourceFile.length() != targetFile.length()) {
                targetFile.delete()
            }
        }

        // Any existing copy is removed before copying, so every construction rewrites the cache
        // from the source.
        if (targetFile.exists()) {
            targetFile.delete()
        }
        
        try {
            when {
                // Absolute file system path
                sourcePath.startsWith("/") -> {
                    copyFromFile(sourcePath, targetFile)
                }
                
                // File protocol
                sourcePath.startsWith("file://") -> {
                    val filePath = sourcePath.removePrefix("file://")
                    copyFromFile(filePath, targetFile)
                }
                
                // Internal storage protocol
                sourcePath.startsWith("internal://") -> {
                    val internalPath = sourcePath.removePrefix("internal://")
                    val fullPath = File(context.filesDir, internalPath).absolutePath
                    copyFromFile(fullPath, targetFile)
                }
                
                sourcePath.startsWith("assets://") -> {
                    val assetPath = sourcePath.removePrefix("assets://")
                    copyFromAssets(assetPath, targetFile)
                }
                
                // Assets protocol (default)
                !sourcePath.contains("://") -> {
                    copyFromAssets(sourcePath, targetFile)
                }
                
                else -> {
                    throw IllegalArgumentException("Unsupported path format: $sourcePath")
                }
            }
            
            Log.d(tag, "Copied model: $sourcePath -> ${targetFile.name}")
        } catch (e: Exception) {
            Log.e(tag, "Failed to copy model: $sourcePath", e)
            throw e
        }
    }
    
    /**
     * Copy model from Assets (with optional encryption)
     */
    private fun copyFromAssets(assetPath: String, targetFile: File) {
        // The whole asset is loaded into one array, decoded when encryption is enabled, then
        // written in one step. use closes the stream even when reading fails.
        context.assets.open(assetPath).use { input ->
            var data = input.readBytes()
            
            if (config.modelEncryption.enabled) {
                data = xorDecrypt(data, config.modelEncryption.key)
            }
            
            targetFile.writeBytes(data)
        }
    }
    
    /**
     * Copy model from File System (with optional encryption)
     */
    private fun copyFromFile(sourcePath: String, targetFile: File) {
        val sourceFile = File(sourcePath)
        
        Log.d(tag, "Copying from file: $sourcePath")
        Log.d(tag, "  Source exists: ${sourceFile.exists()}")
        Log.d(tag, "  Source size: ${if (sourceFile.exists()) sourceFile.length() else 0} bytes")
        Log.d(tag, "  Target: ${targetFile.absolutePath}")
        
        // A missing source fails here with IllegalArgumentException, which copyModelFile logs and
        // rethrows.
        if (!sourceFile.exists()) {
            throw IllegalArgumentException("Source file not found: $sourcePath")
        }
        
        var data = sourceFile.readBytes()
        
        if (config.modelEncryption.enabled) {
            data = xorDecrypt(data, config.modelEncryption.key)
        }
        
        targetFile.writeBytes(data)
        Log.d(tag, "  Copied ${data.size} bytes")
    }
    
    /**
     * XOR decryption for encrypted models
     */
    private fun xorDecrypt(data: ByteArray, key: ByteArray): ByteArray {
        // An empty key disables decoding and returns the input array itself, not a copy.
        if (key.isEmpty()) return data
        
        val result = ByteArray(data.size)
        for (i in data.indices) {
            // The key repeats over the data. With a 3-byte key, byte 4 is XORed with key[1]
            // because 4 % 3 is 1. Applying the same key twice restores the original bytes.
            result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
        }
        return result
    }

    /**
     * Read binary resource from various sources for in-memory bundle.
     * Supports assets://, file://, internal://, and absolute path.
     */
    private fun readBinaryResource(path: String): ByteArray {
        val p = path.trim()
        return when {
            p.startsWith("assets://") -> {
                val assetPath = p.removePrefix("assets://")
                context.assets.open(assetPath).use { it.readBytes().also {
                    Log.d(tag, "readBinaryResource assets://$assetPath -> ${it.size} bytes")
                } }
            }
            !p.contains("://") -> {
                // Default: assets path without protocol
                context.assets.open(p).use { it.readBytes().also {
                    Log.d(tag, "readBinaryResource assets (default) $p -> ${it.size} bytes")
                } }
            }
            p.startsWith("file://") -> {
                val filePath = p.removePrefix("file://")
                File(filePath).readBytes().also {
                    Log.d(tag, "readBinaryResource file://$filePath -> ${it.size} bytes")
                }
            }
            p.startsWith("internal://") -> {
                val internalPath = p.removePrefix("internal://")
                File(context.filesDir, internalPath).readBytes().also {
                    Log.d(tag, "readBinaryResource internal://$internalPath -> ${it.size} bytes")
                }
            }
            p.startsWith("/") -> {
                File(p).readBytes().also {
                    Log.d(tag, "readBinaryResource abs $p -> ${it.size} bytes")
                }
            }
            else -> throw IllegalArgumentException("Unsupported bundle path: $p")
        }
    }
    
    /**
     * Generate PaddleOCR configuration JSON
     */
    private fun generateConfigJson(
        detModelPath: String,
        recModelPath: String,
        clsModelPath: String,
        keysPath: String
    ): String {
        // This is recomputed from config instead of derived from the clsModelPath argument, so
        // enable and the cls path follow the same condition in both callers.
        val useClsBool = config.useAngleClassifier && config.clsModelPath != null
        // Only max_side_len, bitmap_thres and unclip_ratio come from OCRConfig, and the other
        // values are fixed. The path arguments are inserted verbatim as JSON string values.
        return """
        {
            "save": false,
            "det": {
                "infer_threads": -1,
                "model_path": "$detModelPath",
                "padding": 0,
                "max_side_len": ${config.maxSideLen},
                "box_thres": 0.6,
                "bitmap_thres": ${config.detThreshold},
                "unclip_ratio": ${config.detUnclipRatio},
                "fp16": false
            },
            "cls": {
                "infer_threads": 1,
                "reco_threads": -1,
                "model_path": "$clsModelPath",
                "enable": $useClsBool,
                "most_angle": true,
                "fp16": false
            },
            "rec": {
                "infer_threads": 1,
                "reco_threads": -1,
                "model_path": "$recModelPath",
                "keys_path": "$keysPath",
                "fp16": false
            }
        }
        """.trimIndent()
    }
    
    /**
     * Run OCR recognition on bitmap
     * 
     * @param bitmap Input image
     * @return List of recognition results
     */
    fun recognize(bitmap: Bitmap): List<OCRResult> {
        if (nativeHandle == 0L) {
            throw IllegalStateException("OCR engine not initialized")
        }
        
        Log.d(tag, "Starting recognition: ${bitmap.width}x${bitmap.height}")
        
        // Call native recognition
        val startTime = System.currentTimeMillis()
        Log.d(tag, "Calling nativeRecognize(handle=$nativeHandle)...")
        // A null array from native is treated as an empty result.
        var results = nativeRecognize(nativeHandle, bitmap) ?: emptyArray()
        Log.d(tag, "nativeRecognize() returned: ${results.size} results")
        
        // Filter by minimum confidence
        if (config.minConfidence > 0f) {
            val originalSize = results.size
            results = results.filter { it.confidence >= config.minConfidence }.toTypedArray()
            Log.d(tag, "Confidence filter: $originalSize -> ${results.size} (threshold=${config.minConfidence})")
        }
        
        // Sort results by sortMode
        val sortedResults = when (config.sortResults) {
            SortMode.TOP_TO_BOTTOM -> results.sortedBy { it.box.minOf { point -> point.y } }
            SortMode.LEFT_TO_RIGHT -> results.sortedBy { it.box.minOf { point -> point.x } }
            SortMode.TOP_TO_BOTTOM_LEFT_TO_RIGHT -> results.sortedWith(compareBy<OCRResult> { it.box.minOf { point -> point.y } }.thenBy { it.box.minOf { point -> point.x } })
            SortMode.NONE -> results.toList()
        }
        
        // The measured time covers native inference plus filtering and sorting.
        val duration = System.currentTimeMillis() - startTime
        Log.i(tag, "OCR completed in ${duration}ms, found ${sortedResults.size} text regions")

        return sortedResults
    }

    /**
     * Run detection only (no recognition)
     */
    fun detect(bitmap: Bitmap): List<OCRDetection> {
        if (nativeHandle == 0L) {
            throw IllegalStateException("OCR engine not initialized")
        }
        val results = nativeDetect(nativeHandle, bitmap) ?: emptyArray()
        return results.toList()
    }

    /**
     * Run detection only asynchronously
     */
    suspend fun detectAsync(bitmap: Bitmap): List<OCRDetection> = withContext(Dispatchers.Default) {
        // The blocking native call runs on Dispatchers.Default, so a caller on the main thread is
        // not blocked.
        detect(bitmap)
    }

    /**
     * Recognize pre-cropped per-line images (recognition-only mode)
     * @param bitmaps List of cropped line bitmaps (horizontal)
     * @param applyAngleCorrection Whether to apply classifier horizontal correction
     * @return List of recognized text lines with confidence
     */
    fun recognizeCrops(bitmaps: List<Bitmap>, applyAngleCorrection: Boolean = false): List<OCRTextLine> {
        if (nativeHandle == 0L) {
            throw IllegalStateException("OCR engine not initialized")
        }
        // An empty list returns immediately, without a native call.
        if (bitmaps.isEmpty()) return emptyList()
        val results = nativeRecognizeBatch(nativeHandle, bitmaps.toTypedArray(), applyAngleCorrection) ?: emptyArray()
        return results.toList()
    }

    /**
     * Recognize a single pre-cropped image
     */
    fun recognizeCrop(bitmap: Bitmap, applyAngleCorrection: Boolean = false): OCRTextLine? {
        // Returns null when native returns no line for the crop.
        return recognizeCrops(listOf(bitmap), applyAngleCorrection).firstOrNull()
    }

    /**
     * Recognize crops asynchronously
     */
    suspend fun recognizeCropsAsync(bitmaps: List<Bitmap>, applyAngleCorrection: Boolean = false): List<OCRTextLine> = withContext(Dispatchers.Default) {
        recognizeCrops(bitmaps, applyAngleCorrection)
    }

    /**
     * Recognize with user-provided polygons.
     * @param bitmap Source full image
     * @param polygons List of polygons, in recognition order
     * @param applyAngleCorrection whether to enable angle correction for crops
     * @return list of recognized text lines with polygons
     */
    fun recognizeWithPolygons(bitmap: Bitmap, polygons: List<Array<PointF>>, applyAngleCorrection: Boolean = false): List<OCRTextLine> {
        if (nativeHandle == 0L) throw IllegalStateException("OCR engine not initialized")
        if (polygons.isEmpty()) return emptyList()
        // Each polygon becomes one flat array of alternating coordinates. For example, the quad
        // (1,2),(3,4),(5,6),(7,8) becomes [1,2,3,4,5,6,7,8]. Polygon order is kept, and each
        // polygon may have any number of points.
        val flat = polygons.map { quad ->
            FloatArray(quad.size * 2).also { arr ->
                quad.forEachIndexed { i, p -> arr[i*2] = p.x; arr[i*2+1] = p.y }
            }
        }.toTypedArray()
        val results = nativeRecognizeWithPolygons(nativeHandle, bitmap, flat, applyAngleCorrection) ?: emptyArray()
        return results.toList()
    }
    
    /**
     * Run OCR recognition asynchronously
     */
    suspend fun recognizeAsync(bitmap: Bitmap): List<OCRResult> = withContext(Dispatchers.Default) {
        recognize(bitmap)
    }
    
    /**
     * Get all detected text as a single string
     */
    fun getAllText(results: List<OCRResult>, separator: String = "\n"): String {
        // This uses only results already returned, so it needs no engine and still works after
        // close().
        return results.joinToString(separator) { it.text }
    }
    
    /**
     * Release OCR engine resources
     */
    override fun close() {
        // Resetting the handle makes a second close() do nothing. It also makes later recognition
        // calls throw instead of passing a released handle to native code.
        if (nativeHandle != 0L) {
            nativeRelease(nativeHandle)
            nativeHandle = 0
            Log.i(tag, "OCR engine released")
        }
    }
    
    // Native methods
    // 原生接口：使用模型捆绑包初始化
    private external fun nativeInitWithBundle(modelData: ByteArray, configJson: String): Long
    /**
     * Both init functions return the handle that initialize stores in nativeHandle, with 0 meaning
     * failure.
     */
    private external fun nativeInit(configPath: String): Long
    private external fun nativeRecognize(handle: Long, bitmap: Bitmap): Array<OCRResult>?
    private external fun nativeDetect(handle: Long, bitmap: Bitmap): Array<OCRDetection>?
    private external fun nativeRecognizeBatch(handle: Long, bitmaps: Array<Bitmap>, applyAngleCorrection: Boolean): Array<OCRTextLine>?
    private external fun nativeRecognizeWithPolygons(handle: Long, bitmap: Bitmap, polygons: Array<FloatArray>, applyAngleCorrection: Boolean): Array<OCRTextLine>?
    private external fun nativeRelease(handle: Long)
}
