/*
 * Holds the model's parsed output: the raw text plus token and entity lists. It is built from the
 * JSON string that NLPModel's native processing returns, and offers helpers that filter tokens by
 * part-of-speech tag.
 */
package io.fenbetor.nlpmodellib

import org.json.JSONObject

data class NLPDocument(
    val text: String,
    val tokens: List<NLPToken>,
    val entities: List<NLPEntity>
) {
    /**
     * Keeps token order and relies on NLPToken.isNoun's tag-prefix test.
     */
    fun getNouns(): List<NLPToken> {
        return tokens.filter { it.isNoun() }
    }
    
    fun getVerbs(): List<NLPToken> {
        return tokens.filter { it.isVerb() }
    }
    
    companion object {
        fun fromJson(jsonStr: String): NLPDocument? {
            try {
                val json = JSONObject(jsonStr)
                // A missing or false "success" flag yields null before any other key is read.
                if (!json.optBoolean("success", false)) {
                    return null
                }
                
                val text = json.getString("text")
                
                val tokensArray = json.getJSONArray("tokens")
                val tokens = mutableListOf<NLPToken>()
                for (i in 0 until tokensArray.length()) {
                    tokens.add(NLPToken.fromJson(tokensArray.getJSONObject(i)))
                }
                
                val entitiesArray = json.getJSONArray("entities")
                val entities = mutableListOf<NLPEntity>()
                for (i in 0 until entitiesArray.length()) {
                    entities.add(NLPEntity.fromJson(entitiesArray.getJSONObject(i)))
                }
                
                return NLPDocument(text, tokens, entities)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
