/*
 * Parses JSON text or an object into four integer settings, two read from a nested "ae" object and
 * two from a nested "ttl" object; fromJson only wraps the text and delegates.
 */
package io.fenbetor.ttslib

import org.json.JSONException
import org.json.JSONObject

data class TTSConfig(
    val sampleRate: Int,
    val baseChunkSize: Int,
    val chunkCompressFactor: Int,
    val latentDim: Int
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: String): TTSConfig {
            return fromJsonObject(JSONObject(json))
        }
        
        @Throws(JSONException::class)
        fun fromJsonObject(obj: JSONObject): TTSConfig {
            // Any missing nested object or key throws JSONException; no defaults are filled in.
            val aeObj = obj.getJSONObject("ae")
            val ttlObj = obj.getJSONObject("ttl")
            
            return TTSConfig(
                sampleRate = aeObj.getInt("sample_rate"),
                baseChunkSize = aeObj.getInt("base_chunk_size"),
                chunkCompressFactor = ttlObj.getInt("chunk_compress_factor"),
                latentDim = ttlObj.getInt("latent_dim")
            )
        }
    }
}
