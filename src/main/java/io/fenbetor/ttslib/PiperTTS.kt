package io.fenbetor.ttslib

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * PiperTTS inference using ONNX Runtime
 *
 * This class loads a Piper TTS ONNX model and performs text-to-speech synthesis.
 * It accepts phoneme IDs as input and returns raw audio samples.
 *
 * Expected model input format:
 * - input: Int64 tensor, shape [1, seqLength] - phoneme IDs
 * - input_lengths: Int64 tensor, shape [1] - length of input sequence
 * - scales: Float32 tensor, shape [3] - [noise_scale, length_scale, noise_w]
 * - output: Float32 tensor - raw audio samples
 *
 * Optional alignment output (if available):
 * - Additional output tensor with phoneme durations in frames
 */
class PiperTTS private constructor(
    private val session: OrtSession,
    private val config: Config
) : AutoCloseable {

    companion object {
        private const val TAG = "PiperTTS"
        private val env = OrtEnvironment.getEnvironment()

        /**
         * Create PiperTTS from assets (handles encrypted and FP16 models)
         */
        @JvmStatic
        fun fromAssets(
            context: Context,
            assetPath: String,
            config: Config = Config()
        ): PiperTTS {
            val modelData = when {
                // Encrypted model (.enc) - use SecureModelLoader
                assetPath.endsWith(".enc") -> {
                    SecureModelLoader(SecureModelLoader.Config.DEFAULT)
                        .loadFromAssets(context, assetPath)
                }
                // FP16 model (.bin) - decompress to temp file and load from its path
                assetPath.endsWith(".bin") -> {
                    val tempFile = Fp16ModelLoader.loadFromAssetsToFile(context, assetPath)
                    return fromFile(tempFile.absolutePath, config, context).also {
                        tempFile.delete() // Temp file is removed once the session exists
                    }
                }
                // Regular ONNX model
                else -> {
                    context.assets.open(assetPath).use { it.readBytes() }
                }
            }
            return fromBytesOrFile(modelData, config)
        }

        /**
         * Create PiperTTS from file path
         */
        @JvmStatic
        fun fromFile(filePath: String, config: Config = Config(), context: Context? = null): PiperTTS {
            val options = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            }
            val session = env.createSession(filePath, options)
            return PiperTTS(session, config)
        }

        /**
         * Create PiperTTS from bytes (could be actual model data or "FILE:/path")
         */
        @JvmStatic
        fun fromBytesOrFile(modelData: ByteArray, config: Config = Config()): PiperTTS {
            // Check if this is a FILE: path instead of model data
            val modelStr = String(modelData, Charsets.UTF_8)
            if (modelStr.startsWith("FILE:")) {
                val filePath = modelStr.substring(5)
                Log.d(TAG, "Loading from temp file: $filePath")
                val tts = fromFile(filePath, config)
                // Delete the temp file after session is created
                File(filePath).delete()
                return tts
            }

            val options = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            }
            val session = env.createSession(modelData, options)
            return PiperTTS(session, config)
        }
    }

    /**
     * Configuration for TTS synthesis
     */
    data class Config(
        val sampleRate: Int = 22050,
        val noiseScale: Float = 0.667f,
        val lengthScale: Float = 1.0f,
        val noiseW: Float = 0.8f,
        val speakerId: Int = 0
    )

    /**
     * Synthesis result
     */
    data class TTSResult(
        val audio: FloatArray,              // Raw audio samples (float, -1.0 to 1.0)
        val sampleRate: Int,                // Audio sample rate (e.g., 22050)
        val alignments: IntArray?           // Duration in samples for each phoneme
    ) {
        /**
         * Get audio as 16-bit PCM samples
         */
        fun toInt16PCM(): ShortArray {
            return ShortArray(audio.size) { i ->
                val normalized = audio[i].coerceIn(-1f, 1f)
                (normalized * 32767f).toInt().toShort()
            }
        }

        /**
         * Get audio as WAV file bytes
         */
        fun toWAVData(): ByteArray {
            return createWAVData(toInt16PCM(), sampleRate)
        }

        /**
         * Get timestamps from alignments
         * Returns list of (startTime, endTime) in seconds
         */
        fun alignmentsToTimestamps(): List<Pair<Double, Double>>? {
            val align = alignments ?: return null
            val timestamps = mutableListOf<Pair<Double, Double>>()
            var currentSamples = 0

            for (durationSamples in align) {
                val startSec = currentSamples.toDouble() / sampleRate
                currentSamples += durationSamples
                timestamps.add(Pair(startSec, currentSamples.toDouble() / sampleRate))
            }

            return timestamps
        }

        private fun createWAVData(samples: ShortArray, sampleRate: Int): ByteArray {
            val channels = 1
            val bitsPerSample = 16
            val byteRate = sampleRate * channels * bitsPerSample / 8
            val dataSize = samples.size * 2

            val buffer = ByteBuffer.allocate(44 + dataSize)
            buffer.order(ByteOrder.LITTLE_ENDIAN)

            // RIFF header
            buffer.put("RIFF".toByteArray())
            buffer.putInt(36 + dataSize)
            buffer.put("WAVE".toByteArray())

            // fmt chunk
            buffer.put("fmt ".toByteArray())
            buffer.putInt(16) // chunk size
            buffer.putShort(1) // PCM format
            buffer.putShort(channels.toShort())
            buffer.putInt(sampleRate)
            buffer.putInt(byteRate)
            buffer.putShort((channels * bitsPerSample / 8).toShort())
            buffer.putShort(bitsPerSample.toShort())

            // data chunk
            buffer.put("data".toByteArray())
            buffer.putInt(dataSize)

            // PCM data
            for (sample in samples) {
                buffer.putShort(sample)
            }

            return buffer.array()
        }
    }

    /**
     * Synthesize speech from phoneme IDs
     *
     * @param phonemeIds Array of phoneme IDs from text preprocessing
     * @param lengthScale Speaking speed (higher = slower, default from config)
     * @param noiseScale Noise for audio variation (default from config)
     * @param noiseW Noise for duration variation (default from config)
     * @return TTSResult containing audio samples and optional alignments
     */
    fun synthesize(
        phonemeIds: LongArray,
        lengthScale: Float = config.lengthScale,
        noiseScale: Float = config.noiseScale,
        noiseW: Float = config.noiseW
    ): TTSResult {
        // Prepare input tensor (Int64)
        val inputBuffer = LongBuffer.wrap(phonemeIds)
        val inputTensor = OnnxTensor.createTensor(
            env,
            inputBuffer,
            longArrayOf(1, phonemeIds.size.toLong())
        )

        // Prepare input_lengths tensor (Int64)
        val inputLengthsBuffer = LongBuffer.wrap(longArrayOf(phonemeIds.size.toLong()))
        val inputLengthsTensor = OnnxTensor.createTensor(
            env,
            inputLengthsBuffer,
            longArrayOf(1)
        )

        // Prepare scales tensor
        val scalesBuffer = FloatBuffer.wrap(floatArrayOf(noiseScale, lengthScale, noiseW))
        val scalesTensor = OnnxTensor.createTensor(
            env,
            scalesBuffer,
            longArrayOf(3)
        )

        // Create inputs map
        val inputs = mapOf(
            "input" to inputTensor,
            "input_lengths" to inputLengthsTensor,
            "scales" to scalesTensor
        )

        // Run inference
        val results = session.run(inputs)

        // Get output names for logging
        val outputNames = session.outputNames.toList()
        Log.d(TAG, "Model outputs: $outputNames")

        // Get main audio output named "output"
        val outputIndex = outputNames.indexOf("output")
        if (outputIndex < 0) {
            throw IllegalStateException("Output tensor 'output' not found in $outputNames")
        }

        val outputTensor = results.get(outputIndex) as? OnnxTensor
            ?: throw IllegalStateException("Output tensor 'output' is null")

        val audioBuffer = outputTensor.floatBuffer
        val audio = FloatArray(audioBuffer.remaining())
        audioBuffer.get(audio)

        // Try to get alignment/duration information from any other output
        var alignments: IntArray? = null

        for (i in 0 until results.size()) {
            val name = outputNames.getOrNull(i)
            if (name != null && name != "output") {
                val resultTensor = results.get(i) as? OnnxTensor
                if (resultTensor != null) {
                    val shape = resultTensor.info.shape
                    Log.d(TAG, "Found alignment output '$name' with shape: ${shape.toList()}")

                    // Use the last dimension as the number of durations
                    val frameCount = shape.lastOrNull()?.toInt() ?: 0
                    if (frameCount > 0) {
                        val durationBuffer = resultTensor.floatBuffer
                        // Durations might be in frames, convert to samples
                        val hopLength = 256
                        alignments = IntArray(frameCount) { j ->
                            (durationBuffer.get(j) * hopLength).toInt()
                        }
                        Log.d(TAG, "Extracted ${frameCount} alignments (samples): ${alignments!!.take(10)}...")
                        break
                    }
                }
            }
        }

        if (alignments == null) {
            Log.d(TAG, "No alignment output found in model")
        }

        // Clean up tensors
        inputTensor.close()
        inputLengthsTensor.close()
        scalesTensor.close()
        results.close()

        return TTSResult(
            audio = audio,
            sampleRate = config.sampleRate,
            alignments = alignments
        )
    }

    override fun close() {
        session.close()
    }
}
