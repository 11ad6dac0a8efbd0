/*
 * Runs suspend operations with repeated attempts and growing waits between them, reporting the
 * outcome either as a thrown exception or as a Result. withRetry holds the loop, and
 * withRetryAndErrorHandling turns its final exception into a failure Result. The top-level
 * retryOnFailure and safeApiCall use these only when the caller marks the operation idempotent;
 * otherwise they run it once. networkRetryConfig is the shared default and decides retries from
 * the exception type and message text. Every catch rethrows CancellationException so a cancelled
 * coroutine is neither retried nor wrapped.
 */
package com.draroren.librarian.util

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Retry mechanism with exponential backoff for API calls
 */
object RetryMechanism {
    /**
     * Execute an operation with retry logic
     */
    suspend fun <T> withRetry(
        config: RetryConfig = networkRetryConfig,
        operation: suspend () -> T,
    ): T {
        var lastException: Exception? = null
        var currentDelay = config.initialDelay
        
        // attempt counts from zero, so maxAttempts 3 gives attempts 0, 1 and 2; zero or negative
        // maxAttempts skips the body entirely.
        repeat(config.maxAttempts) { attempt ->
            try {
                // repeat is inline, so this return leaves withRetry itself on the first success.
                return operation()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                lastException = e
                
                val shouldRetry = config.retryOnException(e)
                
                // On the final attempt the original exception is rethrown at once instead of
                // sleeping first.
                if (!shouldRetry || attempt >= config.maxAttempts - 1) {
                    throw e
                }

                val retryAfterDelay = (e as? RateLimitException)
                    ?.retryAfter
                    ?.toDuration(DurationUnit.SECONDS)
                // A server retryAfter wins only when it is longer than the backoff: retryAfter 3
                // with currentDelay 1s waits 3s.
                val delayToUse = retryAfterDelay?.let { maxOf(it, currentDelay) } ?: currentDelay
                // Jitter is at most a quarter of the delay, capped at 250ms: 1000ms allows up to
                // 250, and 400ms up to 100; the +1 makes the bound inclusive.
                val jitterUpperBound = (delayToUse.inWholeMilliseconds / 4).coerceAtMost(250)
                val jitter = Random.nextLong(0, jitterUpperBound + 1)
                delay(delayToUse.inWholeMilliseconds + jitter)
                // With the default config the waits run 1s then 2s, never above 5s; the backoff
                // grows even when retryAfter was used.
                currentDelay = minOf(
                    currentDelay * config.backoffMultiplier,
                    config.maxDelay,
                )
            }
        }
        
        // Only reachable when maxAttempts is below one, when lastException is still null.
        throw lastException ?: Exception("All retry attempts failed")
    }
    
    /**
     * Execute an operation with retry logic and return Result
     */
    suspend fun <T> withRetryAndErrorHandling(
        config: RetryConfig = networkRetryConfig,
        operation: suspend () -> T,
    ): Result<T> {
        return try {
            Result.success(withRetry(config, operation))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }
    
    /**
     * Default retry config for network operations
     */
    val networkRetryConfig = RetryConfig(
        maxAttempts = 3,
        initialDelay = 1.toDuration(DurationUnit.SECONDS),
        maxDelay = 5.toDuration(DurationUnit.SECONDS),
        backoffMultiplier = 2.0,
        retryOnException = { exception ->
            val message = exception.message?.lowercase() ?: ""
            when {
                // Rate limits are matched by type before any message text, and the 401/403/404
                // rules come before the network rules, so such messages are not retried.
                exception is RateLimitException -> true
                message.contains("401") || message.contains("unauthorized") -> false
                message.contains("403") || message.contains("forbidden") -> false
                message.contains("404") || message.contains("not found") -> false
                message.contains("network") || message.contains("timeout") -> true
                message.contains("connection") || message.contains("unreachable") -> true
                message.contains("500") || message.contains("server error") -> true
                else -> false
            }
        },
    )
}

/**
 * Heuristic check whether an exception was caused by a network problem,
 * based on its class name and message.
 */
internal fun isNetworkException(exception: Exception): Boolean {
    val message = exception.message?.lowercase() ?: ""
    val className = exception::class.simpleName?.lowercase() ?: ""
    // Class names are matched as lowercase substrings, covering names such as UnknownHostException
    // and SocketTimeoutException.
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
    // A non-idempotent operation runs exactly once and its exceptions propagate unchanged.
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
        // This is the same Result wrapping as withRetryAndErrorHandling, but for a single attempt.
        try {
            Result.success(operation())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }
}
