/*
 * Fetches the account email for a token and writes it into the email state, leaving that state
 * untouched when the fetch returns null.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.domain.backend.DropboxConfig
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend

import io.ktor.client.HttpClient

internal suspend fun loadAccountEmail(
    token: String,
    httpClient: HttpClient,
    pkceClientIdState: androidx.compose.runtime.MutableState<String>,
    accountEmailState: androidx.compose.runtime.MutableState<String>
) {
    // A throwaway backend is built for this one call, using the root folder path and the PKCE
    // client id read from state.
    DropboxBackend(
        DropboxConfig(
            accessToken = token,
            bookFolderPath = "/",
            pkceClientId = pkceClientIdState.value
        ),
        httpClient
    ).fetchAccountEmail()?.let { email -> accountEmailState.value = email }
}
