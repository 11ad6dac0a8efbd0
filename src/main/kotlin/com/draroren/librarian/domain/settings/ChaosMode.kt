/*
 * Serializable three-way setting; kotlinx serialization stores each constant by name, so renaming
 * one breaks saved values.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ChaosMode {
    OFF,
    PER_LAUNCH,
    PER_BOOK
}
