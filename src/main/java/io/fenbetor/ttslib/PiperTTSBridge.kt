package io.fenbetor.ttslib

/**
 * TTS Bridge - wraps PiperTTS for synthesis from phoneme IDs
 */
class PiperTTSBridge {

    private var tts: PiperTTS? = null

    companion object {
        private const val TAG = "PiperTTSBridge"
    }

    /**
     * Load model from assets
     *
     * @param context Android Context for asset access
     * @param assetPath Path to the model in assets
     * @param sampleRate Audio sample rate (default: 22050)
     * @return Success status
     */
    fun loadFromAssets(context: android.content.Context, assetPath: String, sampleRate: Int = 22050): Boolean {
        return try {
            val config = PiperTTS.Config(sampleRate = sampleRate)
            tts = PiperTTS.fromAssets(context, assetPath, config)
            true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "loadFromAssets error", e)
            false
        }
    }

    /**
     * Load model from file
     *
     * @param filePath Full path to the ONNX model
     * @param sampleRate Audio sample rate (default: 22050)
     * @param context Android Context (optional)
     * @return Success status
     */
    fun loadFromFile(filePath: String, sampleRate: Int = 22050, context: android.content.Context? = null): Boolean {
        return try {
            val config = PiperTTS.Config(sampleRate = sampleRate)
            tts = PiperTTS.fromFile(filePath, config, context)
            true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "loadFromFile error", e)
            false
        }
    }

    /**
     * Synthesize speech from phoneme IDs
     *
     * @param phonemeIds Array of phoneme IDs
     * @param lengthScale Speaking speed (higher = slower, default 1.0)
     * @param noiseScale Noise for audio variation (default 0.667)
     * @param noiseW Noise for duration variation (default 0.8)
     * @return Map with "audio" (FloatArray), "sampleRate" (Int), and "alignments" (IntArray, optional)
     */
    fun synthesize(
        phonemeIds: LongArray,
        lengthScale: Float = 1.0f,
        noiseScale: Float = 0.667f,
        noiseW: Float = 0.8f
    ): Map<String, Any>? {
        val tts = this.tts
        if (tts == null) {
            android.util.Log.e(TAG, "TTS not initialized")
            return null
        }

        return try {
            val result = tts.synthesize(phonemeIds, lengthScale, noiseScale, noiseW)

            val resultMap = mutableMapOf<String, Any>(
                "audio" to result.audio,
                "sampleRate" to result.sampleRate
            )

            // Add alignments if available
            result.alignments?.let {
                resultMap["alignments"] = it
            }

            resultMap
        } catch (e: Exception) {
            android.util.Log.e(TAG, "synthesize error", e)
            null
        }
    }

    /**
     * Synthesize and return as WAV bytes
     *
     * @param phonemeIds Array of phoneme IDs
     * @param lengthScale Speaking speed
     * @param noiseScale Noise for audio variation
     * @param noiseW Noise for duration variation
     * @return WAV file bytes
     */
    fun synthesizeToWAV(
        phonemeIds: LongArray,
        lengthScale: Float = 1.0f,
        noiseScale: Float = 0.667f,
        noiseW: Float = 0.8f
    ): ByteArray? {
        val tts = this.tts
        if (tts == null) {
            android.util.Log.e(TAG, "TTS not initialized")
            return null
        }

        return try {
            val result = tts.synthesize(phonemeIds, lengthScale, noiseScale, noiseW)
            result.toWAVData()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "synthesizeToWAV error", e)
            null
        }
    }

    /**
     * Release resources
     */
    fun release() {
        tts?.close()
        tts = null
    }

    /**
     * Check if TTS is loaded
     */
    fun isLoaded(): Boolean {
        return tts != null
    }
}
