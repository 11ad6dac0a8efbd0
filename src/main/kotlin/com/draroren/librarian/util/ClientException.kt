package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Client error response from the API
 */
class ClientException(
    statusCode: HttpStatusCode,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    message = responseBody ?: "Client error: ${statusCode.description}",
    statusCode = statusCode,
    responseBody = responseBody,
    cause = cause
)
