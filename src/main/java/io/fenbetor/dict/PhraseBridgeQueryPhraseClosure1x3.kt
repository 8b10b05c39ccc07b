package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 以 {"error": "..."} 格式将异常信息交给回调
internal class PhraseBridgeQueryPhraseClosure1x3(
	private val callback: (String) -> Unit,
	private val e: Exception
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("{\"error\": \"${e.message}\"}")
	}
}
