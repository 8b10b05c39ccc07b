package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

// 将按单词查询到的短语 ID 列表交给回调
internal class PhraseBridgeFindPhrasesByWordInternalClosure2(
	private val callback: (String) -> Unit,
	private val result: String
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		callback(result)
	}
}
