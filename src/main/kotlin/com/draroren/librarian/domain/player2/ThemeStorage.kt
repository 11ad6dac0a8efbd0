/*
 * Declares persistence of theme JSON keyed by theme id, plus a stored active id that can be
 * cleared by writing null.
 */
package com.draroren.librarian.domain.player2

interface ThemeStorage {

    suspend fun saveTheme(themeId: String, themeJson: String): Result<Unit>

    suspend fun loadTheme(themeId: String): Result<String>

    suspend fun deleteTheme(themeId: String): Result<Unit>

    suspend fun listInstalledThemes(): List<String>

    suspend fun readActiveThemeId(): String?

    suspend fun writeActiveThemeId(themeId: String?)
}
