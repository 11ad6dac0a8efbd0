package com.draroren.librarian.util

import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.JsonConvertException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Unified error handler for network operations with retry support
 */
object NetworkErrorHandler {
	
	/**
	 * Execute a network operation with automatic retry and comprehensive error handling
	 *
	 * @param operationName Name of the operation for logging
	 * @param retryConfig Retry configuration
	 * @param operation The operation to execute
	 * @return NetworkResult containing either success or failure information
	 */
	suspend fun <T> executeWithErrorHandling(
		operationName: String,
		retryConfig: RetryConfig = RetryMechanism.networkRetryConfig,
		operation: suspend () -> T
	): NetworkResult<T> {
		return try {
			Napier.d("Starting: $operationName", tag = "NetworkOp")
			
			// Each failed attempt is logged here and then rethrown, so RetryMechanism still sees
			// the exception and decides whether to try again.
			val result = RetryMechanism.withRetry(
				config = retryConfig,
				operation = {
					try {
						operation()
					} catch (e: Exception) {
						// Log the error for debugging
						logNetworkError(operationName, e)
						throw e
					}
				}
			)
			
			Napier.i("Success: $operationName", tag = "NetworkOp")
			NetworkResult.Success(result)
			
		} catch (e: Exception) {
			// Don't catch cancellation exceptions
			if (e is CancellationException && e !is TimeoutCancellationException) {
				// Cancellation is rethrown so the caller's coroutine still stops, instead of the
				// cancellation being turned into an Error result.
				throw e
			}
			
			// Every failure becomes an ApiException, so an Error result always has a status code
			// to log and report.
			val apiException = convertToApiException(e)
			val logMessage = getDetailedLogMessage(apiException, operationName)
			
			Napier.e(
				message = logMessage,
				throwable = e,
				tag = "NetworkError"
			)
			
			NetworkResult.Error(
				exception = apiException,
				logMessage = logMessage
			)
		}
	}
	
	/**
	 * Execute operation and return Result type for simpler error handling
	 *
	 * @param operationName Name of the operation
	 * @param retryConfig Retry configuration
	 * @param operation The operation to execute
	 * @return Result<T> containing either success or failure
	 */
	suspend fun <T> executeWithResult(
		operationName: String,
		retryConfig: RetryConfig = RetryMechanism.networkRetryConfig,
		operation: suspend () -> T
	): Result<T> {
		return executeWithErrorHandling(operationName, retryConfig, operation)
			.let { networkResult ->
				when (networkResult) {
					is NetworkResult.Success -> Result.success(networkResult.data)
					is NetworkResult.Error -> Result.failure(networkResult.exception)
				}
			}
	}
	
	/**
	 * Convert any exception to ApiException with appropriate status code
	 */
	private fun convertToApiException(exception: Exception): ApiException {
		val message = exception.message ?: ""
		
		// Order matters. An existing ApiException, including a NetworkException, is passed through
		// unchanged rather than wrapped again. Serialization failures are also matched by message
		// text, such as a "Fields [...] are required" error.
		return when {
			// Already an ApiException
			exception is ApiException -> exception
			
			// Serialization errors - check by type and message
			exception is kotlinx.serialization.SerializationException ||
					exception is JsonConvertException ||
					(message.contains("Fields [", ignoreCase = true) &&
							message.contains("required", ignoreCase = true)) -> {
				SerializationException(
					message = "Failed to parse server response. The server may have sent invalid data.",
					cause = exception
				)
			}
			
			// Timeout errors
			exception is TimeoutCancellationException -> {
				NetworkException(
					message = "Request timed out. Please check your internet connection.",
					cause = exception
				)
			}
			
			// IO exceptions (network issues)
			exception is IOException -> {
				// IOException kinds are told apart only by message text, and the first match wins.
				// A null message falls through to the generic branch.
				when {
					exception.message?.contains("UnknownHost", ignoreCase = true) == true -> {
						NetworkException(
							message = "Unable to reach server. Please check your internet connection.",
							cause = exception
						)
					}
					exception.message?.contains("ConnectException", ignoreCase = true) == true -> {
						NetworkException(
							message = "Connection failed. The server may be unavailable.",
							cause = exception
						)
					}
					exception.message?.contains("SocketTimeout", ignoreCase = true) == true -> {
						NetworkException(
							message = "Connection timed out. Please try again.",
							cause = exception
						)
					}
					else -> {
						// A null message shows up here as the text "null".
						NetworkException(
							message = "Network error occurred: ${exception.message}",
							cause = exception
						)
					}
				}
			}
			
			// Generic error
			else -> {
				NetworkException(
					message = exception.message ?: "An unexpected error occurred",
					cause = exception
				)
			}
		}
	}
	
	/**
	 * Generate detailed log message with context
	 */
	private fun getDetailedLogMessage(
		exception: ApiException,
		operationName: String
	): String {
		val sb = StringBuilder()
		
		sb.append("[$operationName] Failed: ")
		sb.append(exception.message)
		sb.append(" | Status: ${exception.statusCode.value} ${exception.statusCode.description}")
		
		exception.responseBody?.let {
			// The response body is cut to 500 characters so one large error page cannot flood the
			// log.
			sb.append(" | Response: ${it.take(500)}")
		}
		
		exception.cause?.let {
			// For converted exceptions, the cause is the original exception.
			sb.append(" | Cause: ${it::class.simpleName}: ${it.message}")
		}
		
		return sb.toString()
	}
	
	/**
	 * Log network error before a retry
	 */
	private fun logNetworkError(operationName: String, exception: Exception) {
		if (exception is ApiException) {
			Napier.w(
				"[$operationName] Retrying after error: ${exception.statusCode.value} - ${exception.message}",
				tag = "NetworkRetry"
			)
		} else {
			Napier.w(
				"[$operationName] Retrying after error: ${exception::class.simpleName} - ${exception.message}",
				tag = "NetworkRetry"
			)
		}
	}
}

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
