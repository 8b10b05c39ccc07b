/*
 * Turns an FP16OPT1 container into an ONNX file in the cache directory. The container holds an
 * 8-byte magic, a little-endian template size and weight count, one record per weight (name,
 * shape, offset, size), then the FP16 weight block, then the template bytes. Stream and asset
 * input is first copied to a temp file and parsed through a RandomAccessFile, while byte-array
 * input is parsed in memory. Both paths pass the template, the weights keyed by name and the start
 * of the weight block to an injector, along with the current skipFp16ToFp32Conversion value.
 */
package io.fenbetor.ttslib

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

/**
 * Loader for optimized FP16 model files (FP16OPT1 format).
 */
object Fp16ModelLoader {

    private const val TAG = "Fp16ModelLoader"
    /**
     * Compared against the first 8 bytes of input decoded as UTF-8.
     */
    private const val MAGIC = "FP16OPT1"

    // Set to true to skip FP16->FP32 conversion
    var skipFp16ToFp32Conversion = false

    /**
     * fp16Offset is relative to the end of the header records, not to the start of the file; the
     * loaders take the last record's offset plus size as the length of the whole FP16 block.
     */
    data class WeightInfo(
        val name: String,
        val shape: IntArray,
        val fp16Offset: Int,
        val fp16Size: Int
    )

    /**
     * Load FP16 optimized model from stream to temp file (streaming, low memory).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadFromStreamToFile(inputStream: InputStream, cacheDir: File, modelKey: String): File {
        Log.d(TAG, "Loading FP16 model from stream: $modelKey")
        val startTime = System.currentTimeMillis()
        
        // First copy stream to temp file
        val tempFile = File(cacheDir, "fp16_temp_${modelKey}_${System.currentTimeMillis()}.bin")
        tempFile.outputStream().use { output ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // also() stores the count before the -1 check, so each pass writes exactly the bytes
            // just read.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
        }
        /**
         * The caller's stream is closed here, so it cannot be reused after this call.
         */
        inputStream.close()
        
        Log.d(TAG, "Temp FP16 file: ${tempFile.length()} bytes")
        
        // Then process from file
        val outputFile = File(cacheDir, "model_${modelKey}_${System.currentTimeMillis()}.onnx")
        
        /**
         * A RandomAccessFile is used because weight data and the template sit at separate
         * positions that must be seeked to.
         */
        java.io.RandomAccessFile(tempFile, "r").use { raf ->
            loadFromRandomAccessFile(raf, outputFile)
        }
        
        // Clean up temp file
        tempFile.delete()
        
        Log.d(TAG, "Model ${modelKey} processed in ${System.currentTimeMillis() - startTime}ms, output: ${outputFile.length()} bytes")
        /**
         * The timestamp in both file names keeps repeated loads of the same key from overwriting
         * each other.
         */
        return outputFile
    }
    
    @Throws(IOException::class)
    private fun loadFromRandomAccessFile(raf: java.io.RandomAccessFile, outputFile: File) {
        // Read header
        val magic = ByteArray(8)
        // readFully throws EOFException if the input has fewer than 8 bytes.
        raf.readFully(magic)
        val magicStr = String(magic, Charsets.UTF_8)
        if (magicStr != MAGIC) {
            throw IllegalArgumentException("Invalid file format, expected $MAGIC, got $magicStr")
        }
        
        // Read template size (little-endian)
        val templateSize = readIntLE(raf)
        
        // Read weights count (little-endian)
        val weightsCount = readIntLE(raf)
        
        Log.d(TAG, "Template size: $templateSize, Weights count: $weightsCount")
        
        // Read all weight info
        val weights = mutableListOf<WeightInfo>()
        for (i in 0 until weightsCount) {
            val nameLen = readIntLE(raf)
            val nameBytes = ByteArray(nameLen)
            raf.readFully(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            
            val shapeDims = readIntLE(raf)
            // Dimensions are read in stored order, one little-endian int each.
            val shape = IntArray(shapeDims) { readIntLE(raf) }
            
            val fp16Offset = readIntLE(raf)
            val fp16Size = readIntLE(raf)
            
            weights.add(WeightInfo(name, shape, fp16Offset, fp16Size))
        }
        
        // Weight data begins immediately after the last record, so this position is the base for
        // every fp16Offset.
        val headerEnd = raf.filePointer.toInt()
        
        // Skip FP16 data - calculate offset
        val totalFp16Size = if (weights.isNotEmpty()) {
            val last = weights.last()
            // For example, if the last weight has offset 1000 and size 200, then 1200 bytes are
            // skipped and the template starts at headerEnd + 1200.
            last.fp16Offset + last.fp16Size
        } else 0
        
        raf.seek((headerEnd + totalFp16Size).toLong())
        
        // Read template
        val template = ByteArray(templateSize)
        raf.readFully(template)
        
        Log.d(TAG, "FP16 data: $totalFp16Size bytes, Template: $templateSize bytes")
        
        // V2 injector reads weight data from the file, starting after the header
        val weightMap = weights.associateBy { it.name }
        
        // This runs inside the use block in the caller, so raf is still open while the injector
        // reads weights from it.
        FileStreamingInjectorV2.inject(template, weightMap, raf, headerEnd, outputFile, skipFp16ToFp32Conversion)
    }
    
    @Throws(IOException::class)
    private fun readIntLE(raf: java.io.RandomAccessFile): Int {
        val b1 = raf.read()
        val b2 = raf.read()
        val b3 = raf.read()
        val b4 = raf.read()
        // Bytes are assembled lowest first; for example, bytes 0x10 0x00 0x00 0x00 give 16.
        return (b4 shl 24) or (b3 shl 16) or (b2 shl 8) or b1
    }

    /**
     * Load FP16 optimized model from assets.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadFromAssetsToFile(context: Context, assetPath: String): File {
        Log.d(TAG, "Loading FP16 model from assets: $assetPath (skipConversion=$skipFp16ToFp32Conversion)")
        // The model key is the last path segment; for example, "models/voice.bin" gives
        // "voice.bin".
        return loadFromStreamToFile(context.assets.open(assetPath), context.cacheDir, assetPath.substringAfterLast("/"))
    }

    /**
     * Load FP16 optimized model from byte array.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadFromBytesToFile(data: ByteArray, cacheDir: File): File {
        Log.d(TAG, "Loading FP16 model from bytes, size: ${data.size} (skipConversion=$skipFp16ToFp32Conversion)")
        val outputFile = File(cacheDir, "tts_model_${System.currentTimeMillis()}.onnx")
        loadStreamingToFile(data, outputFile)
        return outputFile
    }

    @Throws(IOException::class)
    private fun loadStreamingToFile(allBytes: ByteArray, outputFile: File) {
        // Little-endian order makes buffer.int match readIntLE, so both paths decode the same
        // layout.
        val buffer = ByteBuffer.wrap(allBytes).order(ByteOrder.LITTLE_ENDIAN)
        
        // Read header
        val magic = ByteArray(8)
        buffer.get(magic)
        val magicStr = String(magic, Charsets.UTF_8)
        if (magicStr != MAGIC) {
            throw IllegalArgumentException("Invalid file format, expected $MAGIC, got $magicStr")
        }
        
        // With truncated data, these reads throw BufferUnderflowException instead of returning
        // partial values.
        val templateSize = buffer.int
        val weightsCount = buffer.int
        
        Log.d(TAG, "Template size: $templateSize, Weights count: $weightsCount")
        
        // Read all weight info
        val weights = (0 until weightsCount).map {
            val nameLen = buffer.int
            val nameBytes = ByteArray(nameLen)
            buffer.get(nameBytes)
            val name = String(nameBytes, Charsets.UTF_8)
            
            val shapeDims = buffer.int
            val shape = IntArray(shapeDims) { buffer.int }
            
            val fp16Offset = buffer.int
            val fp16Size = buffer.int
            
            WeightInfo(name, shape, fp16Offset, fp16Size)
        }
        
        val headerEnd = buffer.position()
        
        // Skip FP16 data
        val fp16DataSize = when {
            weights.isNotEmpty() -> weights.last().let { it.fp16Offset + it.fp16Size }
            else -> 0
        }
        // position() throws IllegalArgumentException if the computed offset is past the end of the
        // array.
        buffer.position(headerEnd + fp16DataSize)
        
        // Read template
        val template = ByteArray(templateSize)
        buffer.get(template)
        
        // The injector receives the whole array and headerEnd, and reads weight bytes at headerEnd
        // plus each fp16Offset.
        Log.d(TAG, "FP16 data: $fp16DataSize bytes, Template: $templateSize bytes")
        
        // Inject weights with streaming - pass allBytes and offset
        FileStreamingInjector.inject(template, weights.associateBy { it.name }, allBytes, headerEnd, outputFile, skipFp16ToFp32Conversion)
    }
}
