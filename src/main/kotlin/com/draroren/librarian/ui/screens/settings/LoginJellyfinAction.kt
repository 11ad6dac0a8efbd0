/*
 * Signs in to Jellyfin with a username and password, and writes the returned token and user id
 * into the form state. It then lists libraries with a second backend that carries those
 * credentials, and passes the list to selectLibrary. The two requests must run in this order,
 * since listing needs the token. A failure in either step sets a user-facing message.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.backend.jellyfin.JellyfinBackend
import com.draroren.librarian.domain.backend.jellyfin.JellyfinLibrary
import com.draroren.librarian.util.UserErrors

import io.ktor.client.HttpClient

internal class LoginJellyfinAction(
    private val httpClient: HttpClient,
    private val isWorking: MutableState<Boolean>,
    private val serverUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val userId: MutableState<String>,
    private val libraryId: MutableState<String>,
    private val libraryName: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val libraries: MutableState<List<JellyfinLibrary>>,
    private val message: MutableState<String?>,
    private val showLibraries: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        isWorking.value = true
        val backend = JellyfinBackend(
            currentConfig(serverUrl, token, userId, libraryId, libraryName),
            httpClient,
        )
        // The username is trimmed of surrounding whitespace; the password is sent as typed.
        val loginResult = backend.loginWithPassword(username.value.trim(), password.value)
        // This branch clears isWorking itself, because the early return skips the reset at the
        // end.
        loginResult.onFailure {
            message.value = UserErrors.message(it)
            isWorking.value = false
            return
        }

        // Cannot throw here, because the failure case already returned.
        val auth = loginResult.getOrThrow()
        token.value = auth.accessToken
        userId.value = auth.userId

        // Logged in — now list the libraries.
        val authenticatedConfig = currentConfig(serverUrl, token, userId, libraryId, libraryName)
            .copy(accessToken = auth.accessToken, userId = auth.userId)
        // The config copy puts the fresh token and user id in directly, whatever currentConfig
        // read.
        val authed = JellyfinBackend(
            authenticatedConfig,
            httpClient,
        )
        authed.getLibraries().fold(
            onSuccess = { found -> selectLibrary(libraries, message, libraryId, libraryName, showLibraries, found) },
            onFailure = { message.value = UserErrors.message(it) },
        )
        // Runs after either branch of the library fold.
        isWorking.value = false
    }
}
