package com.draroren.librarian.util

// Network result wrapper
sealed class NetworkResult<out T> {
    /**
     * Covariant T lets one Success type stand in for any wider result type.
     */
    data class Success<out T>(val data: T) : NetworkResult<T>()
    /**
     * Error is NetworkResult<Nothing>, so it fits any NetworkResult<T>. logMessage is kept apart
     * from the exception's own message.
     */
    data class Error(
        val exception: ApiException,
        val logMessage: String  // Message for logs
    ) : NetworkResult<Nothing>()
}
