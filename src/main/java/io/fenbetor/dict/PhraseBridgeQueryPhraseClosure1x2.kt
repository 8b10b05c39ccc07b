package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 未知 mode：回调错误 JSON
internal class PhraseBridgeQueryPhraseClosure1x2(
	private val callback: (String) -> Unit,
	private val mode: String
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("{\"error\": \"Invalid mode: $mode\"}")
	}
}
