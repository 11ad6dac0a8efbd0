/*
 * Selects a Plex server by delegating to selectServer with the same state holders, reordered so
 * that the chosen server and the token string come last.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient

private suspend fun selectPlexServer(
    server: PlexResource,
    plexToken: MutableState<String>,
    httpClient: HttpClient,
    selectedServer: MutableState<PlexResource?>,
    librariesList: MutableState<List<PlexLibrarySection>>,
    selectedLibrary: MutableState<PlexLibrarySection?>,
    libraryKey: MutableState<String>,
    isAuthLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    serverUrl: MutableState<String>,
    showLibraryDropdown: MutableState<Boolean>
) {
    // plexToken.value is read once at call time, so selectServer receives a fixed String rather
    // than the holder, and later edits to the token do not reach this call.
    selectServer(
        httpClient,
        selectedServer,
        librariesList,
        selectedLibrary,
        libraryKey,
        isAuthLoading,
        authError,
        serverUrl,
        showLibraryDropdown,
        server,
        plexToken.value
    )
}
