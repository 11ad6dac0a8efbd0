package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Tests the entered server URL, records the result and saves the URL when the server is reachable.
 */
suspend fun runServerUrlTest(
    bookApi: BookApi,
    urlInput: MutableState<String>,
    testStatus: MutableState<TestServerStatus>,
    scope: CoroutineScope,
    isError: MutableState<Boolean>,
    settingsManager: SettingsManager,
    isFtue: Boolean,
    onNavigateBack: () -> Unit,
) {
    val reachable = bookApi.testServerUrl(urlInput.value)
    // Set on both outcomes, so a failed retest replaces an earlier SUCCESS.
    testStatus.value = if (reachable) TestServerStatus.SUCCESS else TestServerStatus.FAILURE
    if (reachable) {
        // Only a reachable URL is saved. On failure the stored URL is left untouched and
        // onNavigateBack is not called.
        saveUrl(scope, urlInput, isError, settingsManager, isFtue, onNavigateBack)
    }
}
