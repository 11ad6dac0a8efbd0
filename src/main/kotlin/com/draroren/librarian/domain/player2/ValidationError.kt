/*
 * Describes one error by code and message; the field is null unless given.
 */
package com.draroren.librarian.domain.player2

data class ValidationError(
    val code: String,
    val message: String,
    val field: String? = null
)
