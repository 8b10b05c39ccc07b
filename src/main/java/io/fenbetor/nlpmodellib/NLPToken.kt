/*
 * A single token of the model's output: its text, character span, whether a space follows, and
 * tag, dependency and entity labels each paired with a probability, plus a sentence-start flag.
 * Predicates classify the token by those labels.
 */
package io.fenbetor.nlpmodellib

import org.json.JSONObject

data class NLPToken(
    val text: String,
    val start: Int,
    val end: Int,
    val hasSpace: Boolean,
    val tag: String,
    val tagProb: Float,
    val dep: String,
    val head: Int,
    val depProb: Float,
    val ent: String,
    val entProb: Float,
    val isSentStart: Boolean
) {
    /**
     * Prefix match covers the whole family, e.g. NN, NNS, NNP and NNPS all count as nouns.
     */
    fun isNoun(): Boolean = tag.startsWith("NN")
    
    fun isVerb(): Boolean = tag.startsWith("VB")
    
    /**
     * Any label other than exactly "O" counts, including B- and I- prefixed labels.
     */
    fun isEntity(): Boolean = ent != "O"
    
    companion object {
        /**
         * Probabilities are read as doubles and narrowed to Float, and any missing key throws
         * JSONException.
         */
        fun fromJson(json: JSONObject): NLPToken {
            return NLPToken(
                text = json.getString("text"),
                start = json.getInt("start"),
                end = json.getInt("end"),
                hasSpace = json.getBoolean("has_space"),
                tag = json.getString("tag"),
                tagProb = json.getDouble("tag_prob").toFloat(),
                dep = json.getString("dep"),
                head = json.getInt("head"),
                depProb = json.getDouble("dep_prob").toFloat(),
                ent = json.getString("ent"),
                entProb = json.getDouble("ent_prob").toFloat(),
                isSentStart = json.getBoolean("is_sent_start")
            )
        }
    }
}
