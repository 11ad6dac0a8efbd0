package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Exception thrown when the server has an error
 */
class ServerException(
    statusCode: HttpStatusCode,
    responseBody: String? = null,
    cause: Throwable? = null
) : ApiException(
    message = "Server error occurred. Please try again later.",
    cause = cause,
    statusCode = statusCode,
    responseBody = responseBody
)
