/*
 * Signs in with a username and password and writes the outcome into Compose state. On success the
 * token goes into apiToken and testSuccess becomes true. On failure testSuccess becomes false and
 * testResult gets a sign-in error message from UserErrors. isSigningIn is true only while the
 * login call runs.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.util.UserErrorContext
import com.draroren.librarian.util.UserErrors

import io.ktor.client.HttpClient

suspend fun passwordLoginAction(
    httpClient: HttpClient,
    isSigningIn: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    signedInSuccess: String,
    apiToken: MutableState<String>,
    testSuccess: MutableState<Boolean>
) {
    isSigningIn.value = true
    // Clears the previous message so an old result is not shown while the new sign-in is in
    // progress.
    testResult.value = null
    // The backend gets an empty apiToken because the token is what this login call is meant to
    // produce.
    val backend = AudiobookshelfBackend(AudiobookshelfConfig(serverUrl = serverUrl.value.trim(), apiToken = ""), httpClient)
    // Only the username is trimmed. The password is sent as typed, so leading or trailing spaces
    // stay part of it.
    val result = backend.loginWithPassword(username.value.trim(), password.value)
    // Cleared before the result is examined, for success and failure alike.
    isSigningIn.value = false
    result
        .fold(
            onSuccess = { token ->
                apiToken.value = token
                testSuccess.value = true
                testResult.value = signedInSuccess
            },
            onFailure = { e ->
                testSuccess.value = false
                testResult.value = UserErrors.message(e, UserErrorContext.SIGN_IN)
            }
        )
}
