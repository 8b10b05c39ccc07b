/*
 * Runs one segmentation request as a suspend block: the JSON params supply text and mode,
 * WordSegmenter is loaded, and the chosen mode's JSON string goes to a main-dispatcher block that
 * holds completion.
 */
package io.fenbetor.dict

import android.content.Context

import io.dcloud.uts.console

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Parses the request, runs the requested segmentation and hands the JSON result to completion on the main thread.
internal class WordSegmenterSegmentWithPathClosure(
	private val params: String,
	private val context: Context,
	private val completion: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		try {
			val json = JSONObject(params)
			val text = json.getString("text")
			val mode = json.getString("mode")

			console.log("[WordSegmenter] 开始分词: text=$text, mode=$mode")

			// Loading runs before the mode check, so it happens even for an invalid mode.
			WordSegmenter.ensureLoaded(context)

			val result: String
			if (mode == "segment") {
				val words = WordSegmenter.performSegmentation(text!!)
				result = WordSegmenter.wordsToJSON(words)
			} else if (mode == "smart") {
				val processed = WordSegmenter.performSmartSegmentation(text!!)
				result = "{\"text\": \"" + WordSegmenter.escapeJSON(processed) + "\"}"
			} else {
				// An unknown mode is not thrown; mode "fast" yields {"error": "Invalid mode:
				// fast"} through the normal completion path.
				result = "{\"error\": \"Invalid mode: " + mode + "\"}"
			}

			console.log("[WordSegmenter] 分词完成")
			withContext(Dispatchers.Main, WordSegmenterSegmentWithPathClosure1x1(completion, result))
		} catch (e: Exception) {
			console.error("[WordSegmenter] 分词异常: " + e.message)
			e.printStackTrace()
			withContext(Dispatchers.Main, WordSegmenterSegmentWithPathClosure1x2(completion, e))
		}
	}
}
