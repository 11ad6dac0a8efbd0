/*
 * Connects from a scanned QR code by delegating to connectAudiobookshelf and forwarding every
 * argument unchanged by name. The QR path therefore runs the same steps and updates the same
 * shared state as a regular connect.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager

private suspend fun connectFromQrScan(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    apiToken: MutableState<String>,
    libraryId: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    setTestSuccess: (Boolean) -> Unit
) {
    // The MutableState holders are passed as references, so whatever connectAudiobookshelf writes
    // to them is visible to the caller's UI.
    connectAudiobookshelf(
        backendManager = backendManager,
        isTesting = isTesting,
        testResult = testResult,
        serverUrl = serverUrl,
        apiToken = apiToken,
        libraryId = libraryId,
        snackbarHostState = snackbarHostState,
        navController = navController,
        setTestSuccess = setTestSuccess
    )
}
