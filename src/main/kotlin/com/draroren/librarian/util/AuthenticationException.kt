package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * 401 Unauthorized - Authentication required or invalid credentials.
 */
class AuthenticationException(
    statusCode: HttpStatusCode,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    message = responseBody ?: "Authentication failed: ${statusCode.description}",
    statusCode = statusCode,
    responseBody = responseBody,
    cause = cause
)
