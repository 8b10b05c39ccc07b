package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 将按 ID 查询的结果交给回调
internal class PhraseBridgeGetPhraseByIdInternalClosure3(
	private val callback: (String) -> Unit,
	private val result: String
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback(result)
	}
}
