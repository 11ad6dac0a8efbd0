/*
 * Exports an installed theme as JSON text and passes it to shareFile as a file named after the
 * theme. On either outcome the export dialog closes and the selection clears. A failure is
 * reported through importError.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.ui.util.shareFile
import com.draroren.librarian.util.UserErrors

internal suspend fun exportTheme(
    themeManager: ThemeManager,
    theme: InstalledTheme,
    exportTitle: String,
    showExportDialog: MutableState<Boolean>,
    selectedTheme: MutableState<InstalledTheme?>,
    importError: MutableState<String?>,
) {
    themeManager.exportTheme(theme.id)
        .onSuccess { themeJson ->
            shareFile(
                "${theme.theme.themeName}.theme.json",
                themeJson.encodeToByteArray(),
                "application/json",
                exportTitle,
            )
            // This runs only after shareFile returns.
            showExportDialog.value = false
            selectedTheme.value = null
        }
        .onFailure {
            // Export failures go to importError, the same state the import path writes.
            importError.value = UserErrors.message(it)
            showExportDialog.value = false
            selectedTheme.value = null
        }
}
