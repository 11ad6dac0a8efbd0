/*
 * Stores each theme as a JSON text file named after its id under the user's home directory, plus a
 * text file holding the active theme id. Calls run on the IO dispatcher; save, load and delete
 * wrap failures in Result, while the other calls return plain values.
 */
package com.draroren.librarian.domain.player2

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThemeStorageImpl : ThemeStorage {

    /**
     * Recomputed on each access, so the folder is recreated if it was removed.
     */
    private val themesDir: File get() = File(System.getProperty("user.home"), ".librarian/themes").apply { mkdirs() }
    private val activeThemeIdFile: File get() = File(themesDir, "active_theme_id.txt")

    override suspend fun saveTheme(themeId: String, themeJson: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            File(themesDir, "$themeId.json").writeText(themeJson)
        }
    }

    override suspend fun loadTheme(themeId: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(themesDir, "$themeId.json")
            if (file.exists()) file.readText() else throw NoSuchElementException("Theme not found: $themeId")
        }
    }

    override suspend fun deleteTheme(themeId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The boolean from delete is dropped, so deleting an absent theme still succeeds.
            File(themesDir, "$themeId.json").delete()
            Unit
        }
    }

    override suspend fun listInstalledThemes(): List<String> = withContext(Dispatchers.IO) {
        // Only .json files count, so the active-id .txt file is never listed.
        themesDir.listFiles()?.filter { it.isFile && it.extension == "json" }?.map { it.nameWithoutExtension } ?: emptyList()
    }

    override suspend fun readActiveThemeId(): String? = withContext(Dispatchers.IO) {
        if (!activeThemeIdFile.exists()) return@withContext null
        activeThemeIdFile.readText().trim().ifBlank { null }
    }

    override suspend fun writeActiveThemeId(themeId: String?) {
        withContext(Dispatchers.IO) {
            // A null or blank id removes the file, which the read side then reports as null.
            if (themeId.isNullOrBlank()) {
                activeThemeIdFile.delete()
            } else {
                activeThemeIdFile.writeText(themeId)
            }
        }
    }
}
