/*
 * Three theme options that kotlinx.serialization encodes by their names.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class AppTheme {
    LIGHT,
    DARK,
    SYSTEM
}
