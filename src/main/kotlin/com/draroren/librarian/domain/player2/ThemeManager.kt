/*
 * Declares the theme operations the player depends on. Installed themes are observed as a Flow,
 * while built-ins are a fixed list. Imported themes arrive as JSON text, and any operation that
 * can fail returns a Result.
 */
package com.draroren.librarian.domain.player2

import kotlinx.coroutines.flow.Flow

interface ThemeManager {

    val installedThemes: Flow<List<InstalledTheme>>
    val builtInThemes: List<ColorTheme>

    suspend fun importTheme(themeJson: String): Result<InstalledTheme>

    suspend fun exportTheme(themeId: String): Result<String>

    suspend fun deleteTheme(themeId: String): Result<Unit>

    /**
     * Returns null when no theme is active.
     */
    suspend fun getActiveTheme(): InstalledTheme?

    suspend fun setActiveTheme(themeId: String): Result<Unit>

    suspend fun clearActiveTheme(): Result<Unit>

    suspend fun validateTheme(themeJson: String): Result<ThemeValidationResult>

    suspend fun createCustomTheme(name: String, colors: ThemeColors): Result<InstalledTheme>

    /**
     * Save a custom theme to storage.
     *
     * @param theme The theme to save
     */
    suspend fun saveCustomTheme(theme: ColorTheme): Result<String>
}
