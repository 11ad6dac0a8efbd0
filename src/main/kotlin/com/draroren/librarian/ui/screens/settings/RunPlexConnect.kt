/*
 * Forwards a Plex connection attempt to connectPlex, passing the backend manager, snackbar host,
 * navigation controller and each state holder through unchanged. The arguments go in the same
 * order they arrive here, and no state is read or written before the call.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager

private suspend fun runPlexConnect(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    plexToken: MutableState<String>,
    libraryKey: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) {
    // serverUrl, plexToken and libraryKey are all MutableState<String>, so swapping any two of
    // these positional arguments would still compile.
    connectPlex(
        backendManager,
        isTesting,
        testResult,
        serverUrl,
        plexToken,
        libraryKey,
        snackbarHostState,
        navController,
        testSuccess
    )
}
