package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * 403 Forbidden - Authenticated but not allowed to access the resource.
 */
class ForbiddenException(
    statusCode: HttpStatusCode,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    message = responseBody ?: "Access forbidden: ${statusCode.description}",
    statusCode = statusCode,
    responseBody = responseBody,
    cause = cause
)
