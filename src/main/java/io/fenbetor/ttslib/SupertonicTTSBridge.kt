package io.fenbetor.ttslib

import ai.onnxruntime.OrtException
import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Kotlin Bridge for Supertonic TTS
 * 
 * Usage:
 *   val bridge = SupertonicTTSBridge()
 *   bridge.loadFromAssets(context, "models/g5")
 *   val result = bridge.synthesize("Hello", "en")
 */
class SupertonicTTSBridge {
    companion object {
        private const val TAG = "SupertonicTTSBridge"
    
        @JvmStatic
        @Throws(JSONException::class)
        fun parseVoiceStyleFromJson(json: String): VoiceStyle {
            val obj = JSONObject(json)
            val ttlObj = obj.getJSONObject("style_ttl")
            val ttlDimsArray = ttlObj.getJSONArray("dims")
            val ttlDims = IntArray(ttlDimsArray.length()) { ttlDimsArray.getInt(it) }
            val ttlDataArray = ttlObj.getJSONArray("data")
            val ttlData = FloatArray(ttlDataArray.length()) { ttlDataArray.getDouble(it).toFloat() }
            val dpObj = obj.getJSONObject("style_dp")
            val dpDimsArray = dpObj.getJSONArray("dims")
            val dpDims = IntArray(dpDimsArray.length()) { dpDimsArray.getInt(it) }
            val dpDataArray = dpObj.getJSONArray("data")
            val dpData = FloatArray(dpDataArray.length()) { dpDataArray.getDouble(it).toFloat() }
            return VoiceStyle(ttlData, ttlDims, dpData, dpDims)
        }
        
        @JvmStatic
        fun parseVoiceStyleFromBinary(data: ByteArray): VoiceStyle {
            return VoiceStyle.fromBinary(data)
        }
    }
    
    private var tts: SupertonicTTS? = null
    private var bundle: SupertonicBundle? = null
    
    private var currentStyleName: String = "M1"
    private val customStyles = mutableMapOf<String, VoiceStyle>()
    private var currentCustomStyle: VoiceStyle? = null
    
    /**
     * Load bundle from Android assets
     */
    fun loadFromAssets(context: Context, assetDir: String, defaultStyle: String = "M1"): Boolean {
        return try {
            Log.d(TAG, "Loading bundle from assets: $assetDir")
            bundle = SupertonicBundle.fromAssets(context, assetDir)
            tts = SupertonicTTS.fromBundle(bundle!!, defaultStyle)
            currentStyleName = defaultStyle
            currentCustomStyle = null
            Log.d(TAG, "Bundle loaded, sample rate: ${tts!!.sampleRate}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "loadFromAssets error", e)
            false
        }
    }
    
    /**
     * Load bundle from filesystem directory
     * 
     * @param dir Bundle directory
     * @param cacheDir Cache directory
     * @param defaultStyle Default voice style name
     */
    fun loadFromDirectory(dir: File, cacheDir: File, defaultStyle: String = "M1"): Boolean {
        return try {
            Log.d(TAG, "Loading bundle from directory: ${dir.absolutePath}")
            bundle = SupertonicBundle.fromDirectory(dir, cacheDir)
            tts = SupertonicTTS.fromBundle(bundle!!, defaultStyle)
            currentStyleName = defaultStyle
            currentCustomStyle = null
            true
        } catch (e: Exception) {
            Log.e(TAG, "loadFromDirectory error", e)
            false
        }
    }
    
    /**
     * Get sample rate
     */
    fun getSampleRate(): Int = tts?.sampleRate ?: 44100
    
    /**
     * Get all voice styles, built-in followed by custom
     */
    fun getVoiceStyles(): List<String> {
        return (bundle?.voiceStyleNames ?: emptyList()) + customStyles.keys.toList()
    }
    
    /**
     * Get built-in voice styles only
     */
    fun getBuiltInVoiceStyles(): List<String> = bundle?.voiceStyleNames ?: emptyList()
    
    /**
     * Get custom voice styles only
     */
    fun getCustomVoiceStyles(): List<String> = customStyles.keys.toList()
    
    /**
     * Set voice style by name
     */
    fun setVoiceStyle(styleName: String): Boolean {
        return try {
            if (customStyles.containsKey(styleName)) {
                currentStyleName = styleName
                currentCustomStyle = customStyles[styleName]
                Log.d(TAG, "Set custom voice style: $styleName")
                return true
            }
            
            // Check built-in styles
            val style = bundle?.getVoiceStyle(styleName)
            if (style != null) {
                currentStyleName = styleName
                currentCustomStyle = null
                Log.d(TAG, "Set built-in voice style: $styleName")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "setVoiceStyle error", e)
            false
        }
    }
    
    /**
     * Add custom voice style from JSON string
     * 
     * @param name Voice style name
     * @param json JSON string containing style_ttl and style_dp
     */
    fun addCustomVoiceStyle(name: String, json: String): Boolean {
        return try {
            val style: VoiceStyle = parseVoiceStyleFromJson(json)
            customStyles[name] = style
            Log.d(TAG, "Added custom voice style: $name (ttl=${style.ttl.size}, dp=${style.dp.size})")
            true
        } catch (e: Exception) {
            Log.e(TAG, "addCustomVoiceStyle error", e)
            false
        }
    }
    
    /**
     * Add custom voice style from JSON file
     * 
     * @param name Voice style name
     * @param jsonFile JSON file containing style data
     */
    fun addCustomVoiceStyleFromFile(name: String, jsonFile: File): Boolean {
        return try {
            val json = jsonFile.readText()
            addCustomVoiceStyle(name, json)
        } catch (e: Exception) {
            Log.e(TAG, "addCustomVoiceStyleFromFile error", e)
            false
        }
    }
    
    /**
     * Add custom voice style from assets
     * 
     * @param context Android context
     * @param name Voice style name
     * @param assetPath Path to JSON file in assets
     */
    fun addCustomVoiceStyleFromAssets(context: Context, name: String, assetPath: String): Boolean {
        return try {
            val json = context.assets.open(assetPath).bufferedReader().readText()
            addCustomVoiceStyle(name, json)
        } catch (e: Exception) {
            Log.e(TAG, "addCustomVoiceStyleFromAssets error", e)
            false
        }
    }

    /**
     * Add custom voice style from binary data
     * 
     * @param name Voice style name
     * @param data Binary data containing the voice style
     */
    fun addCustomVoiceStyleFromBinary(name: String, data: ByteArray): Boolean {
        return try {
            val style = parseVoiceStyleFromBinary(data)
            customStyles[name] = style
            Log.d(TAG, "Added custom voice style from binary: $name")
            true
        } catch (e: Exception) {
            Log.e(TAG, "addCustomVoiceStyleFromBinary error", e)
            false
        }
    }
    
    /**
     * Remove custom voice style
     */
    fun removeCustomVoiceStyle(name: String): Boolean {
        val removed = customStyles.remove(name) != null
        if (removed && currentStyleName == name) {
            currentStyleName = "M1"
            currentCustomStyle = null
        }
        return removed
    }
    
    /**
     * Clear all custom voice styles
     */
    fun clearCustomVoiceStyles() {
        customStyles.clear()
        if (currentStyleName !in getBuiltInVoiceStyles()) {
            currentStyleName = "M1"
            currentCustomStyle = null
        }
    }
    
    /**
     * Check if built-in or custom voice style exists
     */
    fun hasVoiceStyle(name: String): Boolean {
        return customStyles.containsKey(name) || bundle?.voiceStyleNames?.contains(name) == true
    }
    
    /**
     * Check if voice style is custom
     */
    fun isCustomVoiceStyle(name: String): Boolean {
        return customStyles.containsKey(name)
    }
    
    /**
     * Synthesize text
     * @param text Text to synthesize
     * @param lang Language code
     * @param speed Speed factor (default: 1.05)
     * @param totalStep Number of synthesis steps (default: 5)
     * 
     * @return Map containing:
     *   - audio: audio data
     *   - sampleRate: Int sample rate
     *   - duration: Float duration
     */
    fun synthesize(
        text: String,
        lang: String = "en",
        speed: Float = 1.05f,
        totalStep: Int = 5,
    ): Map<String, Any>? {
        val currentTts = tts
        if (currentTts == null) {
            Log.e(TAG, "TTS not initialized")
            return null
        }
        
        val currentBundle = bundle ?: return null
        
        return try {
            // 使用自訂風格或內建風格
            val style = currentCustomStyle ?: currentBundle.getVoiceStyle(currentStyleName)
            val result = currentTts.synthesize(text, lang, style, totalStep, speed)
            
            mapOf(
                "audio" to result.audio,
                "sampleRate" to result.sampleRate,
                "duration" to result.duration
            )
        } catch (e: Exception) {
            Log.e(TAG, "synthesize error", e)
            null
        }
    }
    
    /**
     * Synthesize with specific voice style
     */
    fun synthesizeWithStyle(
        text: String,
        styleName: String,
        lang: String = "en",
        speed: Float = 1.05f,
        totalStep: Int = 5,
    ): Map<String, Any>? {
        val currentTts = tts
        if (currentTts == null) {
            Log.e(TAG, "TTS not initialized")
            return null
        }
        
        val currentBundle = bundle ?: return null
        
        return try {
            val style = customStyles[styleName] ?: currentBundle.getVoiceStyle(styleName)
            val result = currentTts.synthesize(text, lang, style, totalStep, speed)
            
            mapOf(
                "audio" to result.audio,
                "sampleRate" to result.sampleRate,
                "duration" to result.duration
            )
        } catch (e: Exception) {
            Log.e(TAG, "synthesizeWithStyle error", e)
            null
        }
    }
    
    /**
     * Synthesize with custom VoiceStyle object
     */
    fun synthesizeWithVoiceStyle(
        text: String,
        style: VoiceStyle,
        lang: String = "en",
        speed: Float = 1.05f,
        totalStep: Int = 5,
    ): Map<String, Any>? {
        val currentTts = tts
        if (currentTts == null) {
            Log.e(TAG, "TTS not initialized")
            return null
        }
        
        return try {
            val result = currentTts.synthesize(text, lang, style, totalStep, speed)
            mapOf(
                "audio" to result.audio,
                "sampleRate" to result.sampleRate,
                "duration" to result.duration
            )
        } catch (e: Exception) {
            Log.e(TAG, "synthesizeWithVoiceStyle error", e)
            null
        }
    }
    
    /**
     * Release resources
     */
    @Throws(OrtException::class)
    fun release() {
        tts?.close()
        tts = null
        bundle = null
        customStyles.clear()
        currentCustomStyle = null
    }
    
    /**
     * Check if initialized
     */
    fun isLoaded(): Boolean = tts != null
    
    /**
     * Get current voice style name
     */
    fun getCurrentStyle(): String = currentStyleName
}
