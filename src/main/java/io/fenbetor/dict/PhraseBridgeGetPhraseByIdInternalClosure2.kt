package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// id 不是整数：回调 "_"
internal class PhraseBridgeGetPhraseByIdInternalClosure2(
	private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("_")
	}
}
