package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.DropboxConfig
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend

import io.ktor.client.HttpClient

internal suspend fun testDropboxConnection(
    httpClient: HttpClient,
    checkTokenError: String,
    isTestingState: androidx.compose.runtime.MutableState<Boolean>,
    accessTokenState: androidx.compose.runtime.MutableState<String>,
    folderPathState: androidx.compose.runtime.MutableState<String>,
    accountEmailState: androidx.compose.runtime.MutableState<String>,
    testSuccessState: androidx.compose.runtime.MutableState<Boolean>,
    testResultState: androidx.compose.runtime.MutableState<String?>
) {
    isTestingState.value = true
    val cfg = DropboxConfig(
        accessToken = accessTokenState.value.trim(),
        // A blank folder falls back to the config's default
        bookFolderPath = folderPathState.value.trim().ifBlank { null }
    )
    val email = DropboxBackend(cfg, httpClient).fetchAccountEmail()
    // Cleared before the result is written, so the busy flag ends on both the success and failure
    // paths.
    isTestingState.value = false
    // On success the email is set, the success flag is raised and any earlier result text is
    // cleared.
    if (email != null) {
        accountEmailState.value = email
        testSuccessState.value = true
        testResultState.value = null
    } else {
        // A null email is reported as a token problem, using the caller-supplied message.
        testSuccessState.value = false
        testResultState.value = checkTokenError
    }
}
