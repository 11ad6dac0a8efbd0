/*
 * Holds a skin's serializable theme settings; every field has a default, so JSON may omit any of
 * them.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class SkinTheme(
    val allowColorOverride: Boolean = true,
    val defaultColors: Map<String, String> = emptyMap(),
    val embeddedThemes: Map<String, ColorTheme> = emptyMap(),
    val defaultTheme: String? = null,
    val forceDarkMode: Boolean? = null
)
