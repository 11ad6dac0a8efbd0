package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Factory for creating concrete [ApiException] types from HTTP responses and exceptions.
 */
object ApiExceptionFactory {
    /**
     * Creates the appropriate ApiException based on HTTP status code and response body.
     *
     * @param statusCode The HTTP status code.
     * @param responseBody Optional response body text.
     * @param retryAfterSeconds Optional Retry-After header value in seconds.
     * @param cause Optional cause exception.
     * @return The appropriate ApiException subclass.
     */
    fun createException(
        statusCode: HttpStatusCode,
        responseBody: String? = null,
        retryAfterSeconds: Int? = null,
        cause: Throwable? = null
    ): ApiException {
        val bodyTrimmed = responseBody?.trim().orEmpty()
        // The pending-approval marker is checked first and case-insensitively, so it overrides any
        // status code, including 401, 403 or a 2xx.
        val hasErrorCode = bodyTrimmed.contains("ACCOUNT_PENDING_APPROVAL", ignoreCase = true)

        return when {
            hasErrorCode -> PendingApprovalException(statusCode, responseBody, cause)
            statusCode.value == 401 -> AuthenticationException(statusCode, responseBody, cause)
            statusCode.value == 403 -> ForbiddenException(statusCode, responseBody, cause)
            statusCode.value == 429 -> {
                // An explicit header value takes precedence. The body is only scanned when the
                // header is absent, and retryAfter may still end up null.
                val retryAfter = retryAfterSeconds ?: extractRetryAfter(responseBody)
                RateLimitException(retryAfter, responseBody, cause)
            }
            // Reached only by 4xx codes other than 401, 403 and 429, which are handled above.
            statusCode.value in 400..499 -> ClientException(statusCode, responseBody, cause)
            statusCode.value in 500..599 -> ServerException(statusCode, responseBody, cause)
            else -> NetworkException("HTTP $statusCode: ${statusCode.description}", cause)
        }
    }

    /**
     * Creates a NetworkException from a message and optional cause.
     */
    fun createNetworkException(message: String, cause: Throwable? = null): NetworkException {
        return NetworkException(message, cause)
    }

    /**
     * Creates a SerializationException from a message and optional cause.
     */
    fun createSerializationException(
        message: String,
        cause: Throwable? = null
    ): SerializationException {
        return SerializationException(message, cause)
    }

    private fun extractRetryAfter(responseBody: String?): Int? {
        if (responseBody == null) return null
        return try {
            // Try to extract retry-after from JSON response
            val pattern = Regex("\"retry[_-]after[\"']?\\s*:\\s*[\"]?(\\d+)[\"]?", RegexOption.IGNORE_CASE)
            // Matches keys such as "retry_after": 30 or "Retry-After":"30", quoted or not, giving
            // 30. Digits too large for Int give null.
            pattern.find(responseBody)?.groupValues?.get(1)?.toIntOrNull()
        } catch (e: Exception) {
            null
        }
    }
}
