/*
 * Authenticates with the entered email and password, then clears the auth mode and password before
 * submitting the trimmed skin details. Each failure becomes one of three caller-supplied messages
 * in the auth error state.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState

import com.draroren.librarian.data.remote.GalleryAuthProblem
import com.draroren.librarian.data.remote.GalleryAuthenticationException
import com.draroren.librarian.data.remote.GalleryCredentials

internal suspend fun submitGallery(
    onAuthenticate: suspend (String?, String, String) -> Result<GalleryCredentials>,
    accountName: MutableState<String>,
    authMode: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    onSubmit: (
        name: String,
        author: String,
        version: String,
        description: String,
    ) -> Unit,
    name: MutableState<String>,
    author: MutableState<String>,
    version: MutableState<String>,
    description: MutableState<String>,
    invalidDetailsMessage: String,
    rateLimitedMessage: String,
    unavailableMessage: String,
    authError: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    // An account name is sent only in register mode, otherwise null. The password is sent
    // untrimmed.
    onAuthenticate(
            accountName.value.trim().takeIf { authMode.value == "register" },
            email.value.trim(),
            password.value
        )
        .onSuccess {
            authMode.value = null
            // The password is wiped from state as soon as credentials are obtained.
            password.value = ""
            onSubmit(
                name.value.trim(),
                author.value.trim(),
                version.value.trim(),
                description.value.trim()
            )
        }
        .onFailure { failure ->
            authError.value = when ((failure as? GalleryAuthenticationException)?.problem) {
                // A failure that is not a GalleryAuthenticationException gives null here. It falls
                // to the unavailable message, as does any other problem.
                GalleryAuthProblem.INVALID_DETAILS -> invalidDetailsMessage
                GalleryAuthProblem.TOO_MANY_REQUESTS -> rateLimitedMessage
                else -> unavailableMessage
            }
        }
    // After success the auth mode is null, so submitting stays true. The flag is reset only while
    // an auth mode is still set.
    if (authMode.value != null) submitting.value = false
}
