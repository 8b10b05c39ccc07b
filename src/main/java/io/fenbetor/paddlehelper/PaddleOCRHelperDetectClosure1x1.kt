/*
 * Wraps a ready JSON string as a coroutine block that, when launched, passes the string to the
 * callback unchanged.
 */
package io.fenbetor.paddlehelper

import kotlinx.coroutines.CoroutineScope

/**
 * 直接将完整 JSON 字符串传给回调
 */
internal class PaddleOCRHelperDetectClosure1x1(
    private val callback: (String) -> Unit,
    private val resultJson: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(resultJson)
    }
}
