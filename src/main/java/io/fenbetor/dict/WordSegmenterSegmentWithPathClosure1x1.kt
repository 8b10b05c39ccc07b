/*
 * Passes a finished result string unchanged to the completion callback when run as a coroutine
 * block.
 */
package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

/**
 * 将分词结果交给回调
 */
internal class WordSegmenterSegmentWithPathClosure1x1(
    private val completion: (String) -> Unit,
    private val result: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        completion(result)
    }
}
