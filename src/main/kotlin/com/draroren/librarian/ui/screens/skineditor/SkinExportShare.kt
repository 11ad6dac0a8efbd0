/*
 * Exports the current skin through the view model, optionally bundling the player background
 * override and a font override. It then shares the bytes as a zip file. Success sets the shared
 * message, and failure stores a readable error in the same export message state.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.util.shareFile
import com.draroren.librarian.util.UserErrors

internal suspend fun exportSkinAndShare(
    viewModel: SkinEditorViewModel,
    includeExportBackground: MutableState<Boolean>,
    settings: State<AppSettings>,
    includeExportFonts: MutableState<Boolean>,
    shareSkinTitle: String,
    exportSharedMessage: String,
    state: State<SkinEditorUiState>,
    exportMessage: MutableState<String?>
) {
    viewModel.exportSkin(
            if (includeExportBackground.value) settings.value.playerBackgroundOverride else null,
            when {
                // When fonts are included, the app font override wins over the title font
                // override. If both are null, no font is sent.
                !includeExportFonts.value -> null
                settings.value.appFontOverride != null -> settings.value.appFontOverride
                else -> settings.value.titleFontOverride
            }
        )
        .onSuccess { bytes ->
            val name = state.value.skinName.ifBlank { "skin" }
            // A blank skin name becomes skin. Reserved characters become underscores and
            // whitespace runs collapse to one space, so "My: Skin" gives My_ Skin.zip.
            val zipFile = "${sanitizeFileName(name)}.zip"
            shareFile(zipFile, bytes, "application/zip", shareSkinTitle)
            exportMessage.value = exportSharedMessage
        }
        .onFailure { exportMessage.value = UserErrors.message(it) }
}

/** Replaces characters not allowed in file names and trims. */
private fun sanitizeFileName(name: String): String =
    name.replace(Regex("[<>:\"/\\\\|?*]"), "_").replace(Regex("\\s+"), " ").trim()
