/*
 * Holds a theme check's outcome as a validity flag and plain error messages, with no errors by
 * default.
 */
package com.draroren.librarian.domain.player2

data class ThemeValidationResult(
    val isValid: Boolean,
    val errors: List<String> = emptyList()
)
