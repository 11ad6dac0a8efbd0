package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Exception thrown when data parsing/serialization fails
 */
class SerializationException(
    message: String,
    cause: Throwable? = null
) : ApiException(
    message = "Data parsing error: $message",
    cause = cause,
    statusCode = HttpStatusCode.UnprocessableEntity
)
