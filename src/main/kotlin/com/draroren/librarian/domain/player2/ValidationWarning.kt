/*
 * Carries a warning's code and message, optionally naming the field concerned.
 */
package com.draroren.librarian.domain.player2

data class ValidationWarning(
    val code: String,
    val message: String,
    val field: String? = null,
)
