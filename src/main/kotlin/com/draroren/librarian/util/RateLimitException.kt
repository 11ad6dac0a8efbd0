/*
 * An ApiException for HTTP 429 whose message includes the wait: 30 gives "Rate limit exceeded -
 * retry after 30 seconds", and null gives only "Rate limit exceeded".
 */
package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

class RateLimitException(
    retryAfterSeconds: Int? = null,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    "Rate limit exceeded${retryAfterSeconds?.let { " - retry after $it seconds" } ?: ""}",
    HttpStatusCode.TooManyRequests,
    responseBody,
    cause
) {
    val retryAfter: Int? = retryAfterSeconds
}
