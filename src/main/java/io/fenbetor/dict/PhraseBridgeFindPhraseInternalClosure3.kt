package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 查询异常：回调 "_"
internal class PhraseBridgeFindPhraseInternalClosure3(
	private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("_")
	}
}
