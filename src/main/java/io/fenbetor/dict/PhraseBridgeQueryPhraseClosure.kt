/*
 * Reads a JSON params string for its mode and query fields and hands the same callback to the
 * PhraseBridge lookup for byPhrase, byId or byWord. Empty fields, an unknown mode or any exception
 * instead run a handler holding the callback on the main dispatcher.
 */
package io.fenbetor.dict

import android.content.Context
import io.dcloud.uts.console
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Parses {mode, query} from params and dispatches to the matching PhraseBridge lookup
internal class PhraseBridgeQueryPhraseClosure(
	private val params: String,
	private val context: Context,
	private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		try {
			val obj = JSONObject(params); val mode = obj.optString("mode", ""); val query = obj.optString("query", "")
			// Missing keys default to "", so absent and empty values both take this early return.
			if (mode.isEmpty() || query.isEmpty()) { withContext(Dispatchers.Main, PhraseBridgeQueryPhraseClosure1x1(callback)); return }
			when (mode) {
				"byPhrase" -> PhraseBridge.findPhraseInternal(context, query, callback)
				"byId" -> PhraseBridge.getPhraseByIdInternal(context, query, callback)
				"byWord" -> PhraseBridge.findPhrasesByWordInternal(context, query, callback)
				else -> withContext(Dispatchers.Main, PhraseBridgeQueryPhraseClosure1x2(callback, mode))
			}
		} catch (e: Exception) {
			console.error("[PhraseBridge] queryPhrase 错误: ${e.message}")
			// Malformed params also land here, because the JSONObject constructor throws on
			// invalid JSON.
			withContext(Dispatchers.Main, PhraseBridgeQueryPhraseClosure1x3(callback, e))
		}
	}
}
