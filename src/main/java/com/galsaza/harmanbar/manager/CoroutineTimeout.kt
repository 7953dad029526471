/*
 * Turns a callback API into a suspend call that resumes when block resumes the continuation; if
 * that takes longer than timeMillis, withTimeout throws TimeoutCancellationException instead of
 * returning null.
 */
package com.galsaza.harmanbar.manager

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

suspend inline fun <T> suspendCoroutineWithTimeout(
    timeMillis: Long,
    crossinline block: (CancellableContinuation<T>) -> Unit
): T? {
    var finalValue : T? = null
    withTimeout(timeMillis) {
        finalValue = suspendCancellableCoroutine<T> { continuation ->
            block(continuation)
        }
    }
    return finalValue
}
