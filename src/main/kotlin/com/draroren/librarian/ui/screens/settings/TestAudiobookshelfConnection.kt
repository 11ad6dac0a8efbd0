/*
 * Checks an Audiobookshelf server by building a backend from the trimmed URL and token and
 * fetching its libraries. Results go into caller-owned state holders. On success the list is
 * stored, old error text is cleared and the library picker opens. On failure the test is marked
 * unsuccessful and a user-facing message is stored.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.audiobookshelf.AbsLibrarySummary
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.util.UserErrors
import io.ktor.client.HttpClient

internal suspend fun testAudiobookshelfConnection(
    httpClient: HttpClient,
    isTesting: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    apiToken: MutableState<String>,
    libraries: MutableState<List<AbsLibrarySummary>>,
    testResult: MutableState<String?>,
    setShowLibraryPicker: (Boolean) -> Unit,
    setTestSuccess: (Boolean) -> Unit
) {
    isTesting.value = true
    val backend = AudiobookshelfBackend(
        AudiobookshelfConfig(
            serverUrl = serverUrl.value.trim(),
            apiToken = apiToken.value.trim()
        ),
        httpClient
    )
    val result = backend.getLibraries()
    // The flag is reset before the result is inspected, so it drops on both outcomes.
    isTesting.value = false

    result.fold(
        onSuccess = { absLibraries ->
            libraries.value = absLibraries
            testResult.value = null
            setShowLibraryPicker(true)
        },
        onFailure = { error ->
            setTestSuccess(false)
            testResult.value = UserErrors.message(error)
        }
    )
}
