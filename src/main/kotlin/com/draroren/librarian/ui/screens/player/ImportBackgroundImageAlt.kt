package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.util.UserErrors

/** Import a picked background image and load its path into the editor; on failure, show the error. */
internal suspend fun importBackgroundImageAlt(
    uri: String,
    onImportImage: suspend (sourceName: String, data: ByteArray) -> Result<String>,
    data: ByteArray,
    fields: BackgroundEditorFields,
    importError: MutableState<String?>,
) {
    val name = uri.substringAfterLast('/')
    // A failed Result sets importError and leaves fields untouched. Success never clears an
    // earlier importError.
    onImportImage(name, data)
        .onSuccess { fields.image = it }
        .onFailure { importError.value = UserErrors.message(it) }
}
