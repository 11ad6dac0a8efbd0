package com.draroren.librarian.util

import java.util.concurrent.CancellationException

/**
 * Heuristic check whether an exception was caused by a network problem,
 * based on its class name and message.
 */
internal fun isNetworkException(exception: Exception): Boolean {
    // A missing message or class name becomes empty, so it can only fail to match and never
    // throws.
    val message = exception.message?.lowercase() ?: ""
    val className = exception::class.simpleName?.lowercase() ?: ""
    return className.contains("unknownhost") ||
        className.contains("connectexception") ||
        className.contains("sockettimeout") ||
        className.contains("connecttimeout") ||
        message.contains("network") ||
        message.contains("timeout") ||
        message.contains("connection") ||
        message.contains("unreachable") ||
        message.contains("no internet")
}

/**
 * Convenience function for simple network operations with retry
 */
suspend fun <T> retryOnFailure(
    idempotent: Boolean = false,
    config: RetryConfig = RetryMechanism.networkRetryConfig,
    operation: suspend () -> T
): T {
    // Only operations the caller marks idempotent are retried. Anything else runs exactly once, so
    // a side effect is never repeated.
    return if (idempotent) {
        RetryMechanism.withRetry(config, operation)
    } else {
        operation()
    }
}

/**
 * Convenience function for network operations that return Result
 */
suspend fun <T> safeApiCall(
    idempotent: Boolean = false,
    config: RetryConfig = RetryMechanism.networkRetryConfig,
    operation: suspend () -> T
): Result<T> {
    return if (idempotent) {
        RetryMechanism.withRetryAndErrorHandling(config, operation)
    } else {
        try {
            Result.success(operation())
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Wrapping it in a failure
            // would swallow the cancel.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }
}
