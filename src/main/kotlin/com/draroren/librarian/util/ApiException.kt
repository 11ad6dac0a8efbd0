package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Base class for all API-related exceptions.
 * Includes context for retry and caching logic.
 */
sealed class ApiException(
    message: String,
    val statusCode: HttpStatusCode,
    val responseBody: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    /**
     * Determines if this exception represents a transient error that may succeed on retry.
     * Transient errors include 5xx server errors (except 520-527) and specific 4xx errors
     * like 429 Rate Limit and 408 Request Timeout.
     */
    fun isRetryable(): Boolean {
        // Codes 520 to 527 are left out of the 5xx range, so 503 retries but 522 does not. 429 and
        // 408 are the only retryable 4xx codes.
        return when {
            // 5xx server errors are retryable
            statusCode.value in 500..599 && statusCode.value !in 520..527 -> true
            // Specific 4xx errors that are retryable
            statusCode.value == 429 -> true // Rate Limit
            statusCode.value == 408 -> true // Request Timeout
            // All other errors are not retryable
            else -> false
        }
    }
}
