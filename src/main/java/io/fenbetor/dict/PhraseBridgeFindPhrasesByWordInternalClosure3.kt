package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 查询异常：回调空 ID 列表 ""
internal class PhraseBridgeFindPhrasesByWordInternalClosure3(
	private val callback: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback("")
	}
}
