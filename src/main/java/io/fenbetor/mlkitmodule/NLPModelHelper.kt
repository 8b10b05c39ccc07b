/*
 * Holds one shared NLP model and exposes callback-style entry points that return their results as
 * JSON strings. Each entry point except the status query launches a coroutine on a background
 * scope, and that coroutine's body is a separately defined block object built from the inputs and
 * the completion handler. The status query runs on the caller's thread. The conversion helper
 * turns a processed document of unknown type into JSON by reflection. It tries private fields
 * first, then public getters, and it can add vectors taken from the shared model.
 */
package io.fenbetor.mlkitmodule

import android.content.Context
import io.fenbetor.nlpmodellib.NLPModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object NLPModelHelper {
    /**
     * Starts out null. The status query reads it through safe calls, but the conversion helper
     * asserts it is non-null when vectors are requested.
     */
    internal var nlpModel: NLPModel? = null
    /**
     * Jobs launched here run concurrently on the Default pool, so completions may arrive in any
     * order. A caller that needs the model loaded before processing should wait for the load
     * handler before issuing the next call.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    
    /**
     * Returns at once; the work and the call to completionHandler happen inside the launched
     * block.
     */
    fun nlpLoadModel(context: Context, optionsString: String, completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpLoadModelClosure(optionsString, context, completionHandler))
    }
    
    fun nlpUnloadModel(completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpUnloadModelClosure(completionHandler))
    }
    
    fun nlpProcess(optionsString: String, completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpProcessClosure(optionsString, completionHandler))
    }
    
    fun nlpProcessBatch(optionsString: String, completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpProcessBatchClosure(optionsString, completionHandler))
    }
    
    fun nlpGetVectors(optionsString: String, completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpGetVectorsClosure(optionsString, completionHandler))
    }
    
    fun nlpCheckBundleID(context: Context, completionHandler: (String) -> Unit) {
        scope.launch(block = NLPModelHelperNlpCheckBundleIDClosure(context, completionHandler))
    }
    
    /**
     * Always reports code "success", even with no model. With no model the result is
     * {"code":"success","isLoaded":false,"precision":"unknown","platform":"android"}, and
     * errorMessage is added only when the model returns a non-null one.
     */
    fun nlpGetStatus(completionHandler: (String) -> Unit) {
        val isLoaded = nlpModel?.isLoaded() ?: false
        val errorMessage = nlpModel?.getErrorMessage()
        
        val result = JSONObject().apply {
            put("code", "success")
            put("isLoaded", isLoaded)
            put("precision", "unknown")
            put("platform", "android")
            if (errorMessage != null) {
                put("errorMessage", errorMessage)
            }
        }
        
        completionHandler(result.toString())
    }
    
    /**
     * doc is typed Any, so every value is read by reflection under a name. Failures while
     * extracting tokens or entities are absorbed into defaults or empty arrays; only the vector
     * step can throw to the caller.
     */
    internal fun convertDocumentToJSON(doc: Any, options: JSONObject, processingTime: Long): JSONObject {
        val result = JSONObject().apply {
            put("success", true)
        }
        
        // Add tokens
        val tokensArray = JSONArray()
        // getDeclaredField looks only at doc's own class and not its superclasses. A missing field
        // throws, which sends control to the getter-based branch below.
        try {
            val getTokensMethod = doc.javaClass.getDeclaredField("tokens")
            getTokensMethod.isAccessible = true
            // If the field holds something other than a List, this yields null, so tokens stays
            // empty and the getter branch is not tried.
            val tokens = getTokensMethod.get(doc) as? List<*>
            tokens?.forEach { tokenObj ->
                val tokenData = JSONObject()
                try {
                    // A null list element fails here and again in the fallback, so that token ends
                    // up with an empty text only.
                    val textField = tokenObj!!.javaClass.getDeclaredField("text")
                    textField.isAccessible = true
                    tokenData.put("text", textField.get(tokenObj) as? String ?: "")
                    
                    val tagField = tokenObj.javaClass.getDeclaredField("tag")
                    tagField.isAccessible = true
                    tokenData.put("tag", tagField.get(tokenObj) as? String ?: "")
                    
                    val tagProbField = tokenObj.javaClass.getDeclaredField("tagProb")
                    tagProbField.isAccessible = true
                    // Only a boxed Float is accepted; any other type becomes 0.0. Widening exposes
                    // float rounding, so 0.87f becomes 0.8700000047683716.
                    tokenData.put("tag_prob", (tagProbField.get(tokenObj) as? Float)?.toDouble() ?: 0.0)
                    
                    val depField = tokenObj.javaClass.getDeclaredField("dep")
                    depField.isAccessible = true
                    tokenData.put("dep", depField.get(tokenObj) as? String ?: "")
                    
                    val headField = tokenObj.javaClass.getDeclaredField("head")
                    headField.isAccessible = true
                    // head defaults to -1 when the value is missing or not an Int.
                    tokenData.put("head", headField.get(tokenObj) as? Int ?: -1)
                    
                    val entField = tokenObj.javaClass.getDeclaredField("ent")
                    entField.isAccessible = true
                    tokenData.put("ent", entField.get(tokenObj) as? String ?: "")
                    
                    val isSentStartField = tokenObj.javaClass.getDeclaredField("isSentStart")
                    isSentStartField.isAccessible = true
                    tokenData.put("is_sent_start", isSentStartField.get(tokenObj) as? Boolean ?: false)
                } catch (e: Exception) {
                    // Fallback - try getter methods
                    try {
                        // Keys already put by the field attempt stay in tokenData, and the getter
                        // values overwrite them. isSentStart is called by its own name because a
                        // Boolean property's getter keeps its is-prefix.
                        val getTextMethod = tokenObj!!.javaClass.getMethod("getText")
                        tokenData.put("text", getTextMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getTagMethod = tokenObj.javaClass.getMethod("getTag")
                        tokenData.put("tag", getTagMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getTagProbMethod = tokenObj.javaClass.getMethod("getTagProb")
                        tokenData.put("tag_prob", (getTagProbMethod.invoke(tokenObj) as? Float)?.toDouble() ?: 0.0)
                        
                        val getDepMethod = tokenObj.javaClass.getMethod("getDep")
                        tokenData.put("dep", getDepMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getHeadMethod = tokenObj.javaClass.getMethod("getHead")
                        tokenData.put("head", getHeadMethod.invoke(tokenObj) as? Int ?: -1)
                        
                        val getEntMethod = tokenObj.javaClass.getMethod("getEnt")
                        tokenData.put("ent", getEntMethod.invoke(tokenObj) as? String ?: "")
                        
                        val isSentStartMethod = tokenObj.javaClass.getMethod("isSentStart")
                        tokenData.put("is_sent_start", isSentStartMethod.invoke(tokenObj) as? Boolean ?: false)
                    } catch (ex: Exception) {
                        // Minimal fallback
                        tokenData.put("text", "")
                        // org.json removes a key when it is put with a null value, so error
                        // appears only when the exception carries a message.
                        tokenData.put("error", ex.message)
                    }
                }
                tokensArray.put(tokenData)
            }
        } catch (e: Exception) {
            // Try getter methods
            try {
                // Reached only when the field lookup or read above threw.
                val getTokensMethod = doc.javaClass.getMethod("getTokens")
                val tokens = getTokensMethod.invoke(doc) as? List<*>
                tokens?.forEach { tokenObj ->
                    val tokenData = JSONObject()
                    try {
                        val getTextMethod = tokenObj!!.javaClass.getMethod("getText")
                        tokenData.put("text", getTextMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getTagMethod = tokenObj.javaClass.getMethod("getTag")
                        tokenData.put("tag", getTagMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getTagProbMethod = tokenObj.javaClass.getMethod("getTagProb")
                        tokenData.put("tag_prob", (getTagProbMethod.invoke(tokenObj) as? Float)?.toDouble() ?: 0.0)
                        
                        val getDepMethod = tokenObj.javaClass.getMethod("getDep")
                        tokenData.put("dep", getDepMethod.invoke(tokenObj) as? String ?: "")
                        
                        val getHeadMethod = tokenObj.javaClass.getMethod("getHead")
                        tokenData.put("head", getHeadMethod.invoke(tokenObj) as? Int ?: -1)
                        
                        val getEntMethod = tokenObj.javaClass.getMethod("getEnt")
                        tokenData.put("ent", getEntMethod.invoke(tokenObj) as? String ?: "")
                        
                        val isSentStartMethod = tokenObj.javaClass.getMethod("isSentStart")
                        tokenData.put("is_sent_start", isSentStartMethod.invoke(tokenObj) as? Boolean ?: false)
                    } catch (ex: Exception) {
                        // Unlike the field branch, a failed token here gets only an empty text and
                        // no error key.
                        tokenData.put("text", "")
                    }
                    tokensArray.put(tokenData)
                }
            } catch (ex: Exception) {
                // Give up on tokens
            }
        }
        // The tokens key is always present, as an empty array when nothing could be read.
        result.put("tokens", tokensArray)
        
        // Add entities
        val entitiesArray = JSONArray()
        try {
            // Same field-then-getter fallback as for tokens, but only text and label are read.
            val getEntitiesMethod = doc.javaClass.getDeclaredField("entities")
            getEntitiesMethod.isAccessible = true
            val entities = getEntitiesMethod.get(doc) as? List<*>
            entities?.forEach { entityObj ->
                val entityData = JSONObject()
                try {
                    val textField = entityObj!!.javaClass.getDeclaredField("text")
                    textField.isAccessible = true
                    entityData.put("text", textField.get(entityObj) as? String ?: "")
                    
                    val labelField = entityObj.javaClass.getDeclaredField("label")
                    labelField.isAccessible = true
                    entityData.put("label", labelField.get(entityObj) as? String ?: "")
                } catch (e: Exception) {
                    // Try getter methods
                    try {
                        val getTextMethod = entityObj!!.javaClass.getMethod("getText")
                        entityData.put("text", getTextMethod.invoke(entityObj) as? String ?: "")
                        
                        val getLabelMethod = entityObj.javaClass.getMethod("getLabel")
                        entityData.put("label", getLabelMethod.invoke(entityObj) as? String ?: "")
                    } catch (ex: Exception) {
                        // A failed entity still keeps its position in the array, with both keys
                        // set to empty strings.
                        entityData.put("text", "")
                        entityData.put("label", "")
                    }
                }
                entitiesArray.put(entityData)
            }
        } catch (e: Exception) {
            // Try getter methods
            try {
                val getEntitiesMethod = doc.javaClass.getMethod("getEntities")
                val entities = getEntitiesMethod.invoke(doc) as? List<*>
                entities?.forEach { entityObj ->
                    val entityData = JSONObject()
                    try {
                        val getTextMethod = entityObj!!.javaClass.getMethod("getText")
                        entityData.put("text", getTextMethod.invoke(entityObj) as? String ?: "")
                        
                        val getLabelMethod = entityObj.javaClass.getMethod("getLabel")
                        entityData.put("label", getLabelMethod.invoke(entityObj) as? String ?: "")
                    } catch (ex: Exception) {
                        entityData.put("text", "")
                        entityData.put("label", "")
                    }
                    entitiesArray.put(entityData)
                }
            } catch (ex: Exception) {
                // Give up on entities
            }
        }
        result.put("entities", entitiesArray)
        
        // Copied unchanged from the argument; its unit is whatever the caller measured.
        result.put("processing_time_ms", processingTime)
        
        // Add vectors if requested
        if (options.has("options")) {
            // getJSONObject throws JSONException if "options" exists but is not an object, and
            // that exception reaches the caller.
            val opts = options.getJSONObject("options")
            if (opts.optBoolean("include_vectors", false)) {
                // Any value other than "token" takes the sentence path, yet the raw value is still
                // echoed as vector_type below.
                val vectorType = opts.optString("vector_type", "sentence")
                // Asserted before the text is checked, so requesting vectors with no model throws
                // a NullPointerException even when text is empty.
                val model = nlpModel!!
                
                // The text is read from the outer options object, not from the inner "options"
                // object.
                val text = options.optString("text", "")
                if (text.isNotEmpty()) {
                    val floatVectors = when (vectorType) {
                        "token" -> model.getTokenVectors(text)
                        "sentence" -> model.getSentenceVector(text)
                        else -> model.getSentenceVector(text)
                    }
                    
                    // When the model returns null, none of vectors, shape or vector_type is
                    // written.
                    if (floatVectors != null) {
                        // Convert float array to JSONArray
                        val vectorsArray = JSONArray()
                        // Written as one flat list; for token vectors the rows sit back to back,
                        // which is why shape is added.
                        for (value in floatVectors) {
                            vectorsArray.put(value.toDouble())
                        }
                        result.put("vectors", vectorsArray)
                        
                        // Calculate shape for token vectors
                        if (vectorType == "token") {
                            // Integer division. For example, 3 tokens with a hidden size of 384
                            // give 1152 floats, and 1152 / 384 = 3, so shape is [3, 384]. Any
                            // remainder is dropped, and a hidden size of zero throws
                            // ArithmeticException.
                            val numTokens = floatVectors.size / model.getHiddenDim()
                            val shapeArray = JSONArray()
                            shapeArray.put(numTokens)
                            shapeArray.put(model.getHiddenDim())
                            result.put("shape", shapeArray)
                        }
                        
                        result.put("vector_type", vectorType)
                    }
                }
            }
        }
        
        // Holds success, tokens, entities and processing_time_ms, plus the vector keys when
        // vectors were produced.
        return result
    }
}
