/*
 * Bundles an AppSettings value with an isPartial Boolean flag into one result.
 */
package com.draroren.librarian.domain.settings

data class DecodedAppSettings(
    val settings: AppSettings,
    val isPartial: Boolean,
)
