/*
 * Serializable theme choice of light, dark or system; renaming a constant changes its serialized
 * form.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ThemePreference {
    LIGHT,
    DARK,
    SYSTEM,
}
