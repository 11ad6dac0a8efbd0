package com.draroren.librarian.util

import io.ktor.http.HttpStatusCode

/**
 * Network Exception
 */
class NetworkException(
	message: String,
	cause: Throwable? = null
) : ApiException(
	"Network error: $message",
	HttpStatusCode.ServiceUnavailable,
	null,
	cause
)
