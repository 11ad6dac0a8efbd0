package com.draroren.librarian.util

/**
 * Standard error response format from the backend API.
 */
data class ApiErrorResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val code: String? = null,
    val details: Map<String, Any>? = null
)
