/*
 * Passes imported image bytes to the import callback, then applies the returned string or records
 * a readable error.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState

import com.draroren.librarian.util.UserErrors

internal suspend fun importForegroundImage(
    uri: String,
    data: ByteArray,
    onImportImage: suspend (String, ByteArray) -> Result<String>,
    onImageChange: (String) -> Unit,
    importError: MutableState<String?>
) {
    // The name passed on is the text after the last slash, or the whole URI if it has no slash.
    onImportImage(uri.substringAfterLast('/'), data)
        .onSuccess(onImageChange)
        .onFailure { importError.value = UserErrors.message(it) }
}
