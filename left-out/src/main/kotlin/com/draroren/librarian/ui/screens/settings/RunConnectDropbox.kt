/*
 * Forwards every argument unchanged to connectDropbox and suspends until it returns, adding no
 * logic of its own, so any reads or writes of the passed state holders happen inside that call.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState

import com.draroren.librarian.domain.backend.BackendManager

internal suspend fun runConnectDropbox(
    backendManager: BackendManager,
    isTestingState: androidx.compose.runtime.MutableState<Boolean>,
    testResultState: androidx.compose.runtime.MutableState<String>,
    accessTokenState: androidx.compose.runtime.MutableState<String>,
    accountEmailState: androidx.compose.runtime.MutableState<String>,
    folderPathState: androidx.compose.runtime.MutableState<String>,
    refreshTokenState: androidx.compose.runtime.MutableState<String>,
    tokenExpiresAtEpochMsState: androidx.compose.runtime.MutableState<Long>,
    pkceClientIdState: androidx.compose.runtime.MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: androidx.navigation.NavController,
    testSuccessState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Arguments go by name because nine of the parameters are MutableState holders, six of them
    // MutableState<String>, and positional passing could silently swap them if either signature is
    // reordered.
    connectDropbox(
        backendManager = backendManager,
        isTestingState = isTestingState,
        testResultState = testResultState,
        accessTokenState = accessTokenState,
        accountEmailState = accountEmailState,
        folderPathState = folderPathState,
        refreshTokenState = refreshTokenState,
        tokenExpiresAtEpochMsState = tokenExpiresAtEpochMsState,
        pkceClientIdState = pkceClientIdState,
        snackbarHostState = snackbarHostState,
        navController = navController,
        testSuccessState = testSuccessState
    )
}
