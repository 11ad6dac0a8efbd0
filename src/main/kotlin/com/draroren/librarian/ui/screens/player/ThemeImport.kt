/*
 * Decodes the picked bytes as UTF-8 text and imports them as a theme. Success closes the import
 * dialog, and failure stores a user-facing message.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.util.UserErrors

internal suspend fun importTheme(
    data: ByteArray,
    themeManager: ThemeManager,
    showImportDialog: MutableState<Boolean>,
    importError: MutableState<String?>,
) {
    val themeJson = data.decodeToString()
    themeManager.importTheme(themeJson)
        .onSuccess {
            showImportDialog.value = false
        }
        .onFailure {
            // The dialog stays open on failure; only the error state changes.
            importError.value = UserErrors.message(it)
        }
}
