/*
 * Starts the Plex PIN sign-in by handing the HTTP client, the client identifier and each state
 * holder to startPlexPinFlow, in the order received.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient

private suspend fun runPlexPinFlow(
    httpClient: HttpClient,
    isAuthLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    clientIdentifier: String,
    authPinId: MutableState<Long>,
    authPinCode: MutableState<String>,
    showPlexAuthDialog: MutableState<Boolean>
) {
    // Only isAuthLoading and showPlexAuthDialog share a type here, so those two are the positional
    // arguments a swap could mix up without a compile error.
    startPlexPinFlow(
        httpClient,
        isAuthLoading,
        authError,
        clientIdentifier,
        authPinId,
        authPinCode,
        showPlexAuthDialog
    )
}
