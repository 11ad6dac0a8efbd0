package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.util.UserErrors

/** Import a picked background image and load its path into the editor; on failure, show the error. */
internal suspend fun importBackgroundImage(
    uri: String,
    onImportImage: suspend (sourceName: String, data: ByteArray) -> Result<String>,
    data: ByteArray,
    fields: BackgroundEditorFields,
    importError: MutableState<String?>,
) {
    // The name is the text after the last '/', e.g. ".../images/cover.jpg" gives "cover.jpg". A
    // uri with no '/' is used whole.
    val name = uri.substringAfterLast('/')
    onImportImage(name, data)
        .onSuccess { fields.image = it }
        .onFailure { importError.value = UserErrors.message(it) }
}
