/*
 * Passes a Plex connection attempt through to connectPlex with its state holders, snackbar host
 * and navigation controller unchanged.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.backend.BackendManager

suspend fun runPlexConnection(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    plexToken: MutableState<String>,
    libraryKey: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
) {
    // Arguments are passed by position, so their order must match connectPlex's parameters; the
    // MutableState objects are shared, so writes made there appear in the caller's state.
    connectPlex(
        backendManager,
        isTesting,
        testResult,
        serverUrl,
        plexToken,
        libraryKey,
        snackbarHostState,
        navController,
        testSuccess,
    )
}
