/*
 * Fetches the library list from a Jellyfin server, using a backend built from the current form
 * values and the shared HTTP client. On success it stores the list, sets showLibraries, and clears
 * any earlier message. On failure it shows a user-facing error text. isWorking is true while the
 * request runs.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.backend.jellyfin.JellyfinBackend
import com.draroren.librarian.domain.backend.jellyfin.JellyfinLibrary
import com.draroren.librarian.util.UserErrors

import io.ktor.client.HttpClient

internal class LoadLibrariesAction(
    private val httpClient: HttpClient,
    private val isWorking: MutableState<Boolean>,
    private val serverUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val userId: MutableState<String>,
    private val libraryId: MutableState<String>,
    private val libraryName: MutableState<String>,
    private val libraries: MutableState<List<JellyfinLibrary>>,
    private val showLibraries: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        isWorking.value = true
        // A new backend per call, so the latest URL and token are used.
        val backend = JellyfinBackend(
            currentConfig(serverUrl, token, userId, libraryId, libraryName),
            httpClient,
        )
        backend.getLibraries().fold(
            onSuccess = {
                libraries.value = it
                showLibraries.value = true
                message.value = null
            },
            onFailure = { message.value = UserErrors.message(it) },
        )
        // Reached after either branch.
        isWorking.value = false
    }
}
