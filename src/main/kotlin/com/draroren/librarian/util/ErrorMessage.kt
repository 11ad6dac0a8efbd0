package com.draroren.librarian.util

/**
 * User-friendly error message with action.
 */
data class ErrorMessage(
    val title: String,
    val message: String,
    val actionText: String? = null
)
