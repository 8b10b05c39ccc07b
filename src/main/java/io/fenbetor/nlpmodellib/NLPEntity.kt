/*
 * A named-entity span from the model's JSON, located both by token indices and by character
 * offsets into the document text.
 */
package io.fenbetor.nlpmodellib

import org.json.JSONObject

data class NLPEntity(
    val text: String,
    val label: String,
    val startToken: Int,
    val endToken: Int,
    val startChar: Int,
    val endChar: Int
) {
    companion object {
        /**
         * Throws JSONException on any missing or non-integer key; NLPDocument.fromJson catches it
         * and returns null.
         */
        fun fromJson(json: JSONObject): NLPEntity {
            return NLPEntity(
                text = json.getString("text"),
                label = json.getString("label"),
                startToken = json.getInt("start_token"),
                endToken = json.getInt("end_token"),
                startChar = json.getInt("start_char"),
                endChar = json.getInt("end_char")
            )
        }
    }
}
