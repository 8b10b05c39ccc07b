/*
 * Reports a failure to the completion callback as a one-field JSON object whose "error" value is
 * the exception's message.
 */
package io.fenbetor.dict

import kotlinx.coroutines.CoroutineScope

/**
 * 以 {"error": "..."} 格式将异常信息交给回调
 */
internal class WordSegmenterSegmentWithPathClosure1x2(
    private val completion: (String) -> Unit,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        completion("{\"error\": \"${e.message}\"}")
    }
}
