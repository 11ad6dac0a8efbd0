@file:JvmName("NetworkErrorHandlerKt")

package com.draroren.librarian.util

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

/**
 * Extension function to safely extract data from NetworkResult or throw exception
 */
fun <T> NetworkResult<out T>.getOrThrowApiException(): T {
	return when (this) {
		is NetworkResult.Success -> this.data
		is NetworkResult.Error -> throw this.exception
	}
}

/**
 * Extension to convert Ktor HttpResponse to appropriate ApiException
 */
suspend fun HttpResponse.toApiException(): ApiException {
	// If the body cannot be read, it becomes null so the status-based exception is still built.
	val responseBody = try {
		this.bodyAsText()
	} catch (e: Exception) {
		null
	}
	
	// Retry-After is used only when it is a whole number of seconds. A date value or any other
	// text gives null.
	return ApiExceptionFactory.createException(
		statusCode = this.status,
		responseBody = responseBody,
		retryAfterSeconds = this.headers["Retry-After"]?.toIntOrNull()
	)
}

/**
 * Convenience function to wrap a network call with error handling
 */
suspend fun <T> safeNetworkCall(
	operationName: String,
	idempotent: Boolean = false,
	retryConfig: RetryConfig = RetryMechanism.networkRetryConfig,
	operation: suspend () -> T
): NetworkResult<T> {
	// A non-idempotent call gets a single attempt, so a request that may already have taken effect
	// on the server is not sent again.
	val config = if (idempotent) {
		retryConfig
	} else {
		retryConfig.copy(maxAttempts = 1) // No retry for non-idempotent
	}
	
	return NetworkErrorHandler.executeWithErrorHandling(operationName, config, operation)
}

/**
 * Variant that returns Result for simpler error handling
 */
suspend fun <T> safeNetworkCallResult(
	operationName: String,
	idempotent: Boolean = false,
	retryConfig: RetryConfig = RetryMechanism.networkRetryConfig,
	operation: suspend () -> T
): Result<T> {
	val config = if (idempotent) {
		retryConfig
	} else {
		retryConfig.copy(maxAttempts = 1)
	}
	
	return NetworkErrorHandler.executeWithResult(operationName, config, operation)
}
