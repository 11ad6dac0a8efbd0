/*
 * Serializable named color theme; version defaults to "1.0", author and description are optional.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class ColorTheme(
    val version: String = "1.0",
    val themeName: String,
    val author: String? = null,
    val description: String = "",
    val colors: ThemeColors,
)
