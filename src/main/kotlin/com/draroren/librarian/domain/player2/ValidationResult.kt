/*
 * Holds a validity flag with errors and warnings, both empty by default.
 */
package com.draroren.librarian.domain.player2

data class ValidationResult(
    val isValid: Boolean,
    val errors: List<ValidationError> = emptyList(),
    val warnings: List<ValidationWarning> = emptyList()
)
