/*
 * Four serializable shake sensitivity levels; kotlinx serialization writes each one by its
 * constant name.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ShakeSensitivity {
    LOW,
    MEDIUM,
    HIGH,
    ULTRA,
}
