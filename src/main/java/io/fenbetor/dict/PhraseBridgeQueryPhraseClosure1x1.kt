package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// mode 或 query 为空：回调错误 JSON
internal class PhraseBridgeQueryPhraseClosure1x1(
	private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("{\"error\": \"Missing mode or query\"}")
	}
}
