/*
 * Mutable migration outcome that starts unsuccessful with zero counts and no error, so callers set
 * fields as work completes.
 */
package com.draroren.librarian.domain.migration

data class MigrationResult(
    var success: Boolean = false,
    var sessionsMigrated: Int = 0,
    var bookmarksMigrated: Int = 0,
    var bookStatusMigrated: Int = 0,
    var validation: ValidationResult = ValidationResult(),
    var error: String? = null,
)
