package com.draroren.librarian.util

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Executes a block with error handling, logging failures and wrapping the outcome in a [Result].
 *
 * CancellationException is always rethrown.
 *
 * @param tag The log tag for Napier
 * @param operation Description of the operation for error messages
 * @param block The suspend block to execute
 * @return Result containing the success value or the exception
 */
suspend inline fun <T, U> MutableStateFlow<U>.executeWithErrorHandling(
    tag: String = "ViewModel",
    operation: String = "operation",
    block: suspend () -> T
): Result<T> = try {
    // CancellationException is rethrown so coroutine cancellation keeps propagating instead of
    // being logged and turned into a failed Result.
    Result.success(block())
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    Napier.e("$operation failed: ${e.message}", e, tag)
    Result.failure(e)
}
