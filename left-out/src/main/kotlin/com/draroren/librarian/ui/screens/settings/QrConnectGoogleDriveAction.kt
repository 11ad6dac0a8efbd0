/*
 * Handles the QR flow's connect action by passing every parameter by name to connectGoogleDrive.
 * It adds no QR-specific step, so this path behaves exactly like connectGoogleDriveAction.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.domain.backend.BackendManager

/**
 * This is a suspend function, so callers must run it in a coroutine. The MutableState holders are
 * passed as the same objects, so results written by the callee show up directly in the screen's
 * state.
 */
internal suspend fun qrConnectGoogleDriveAction(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String>,
    accessToken: MutableState<String>,
    accountEmail: MutableState<String>,
    folderId: MutableState<String>,
    folderPath: MutableState<String>,
    refreshToken: MutableState<String>,
    tokenExpiresAtEpochMs: MutableState<Long>,
    pkceClientId: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) {
    connectGoogleDrive(
        backendManager = backendManager,
        isTesting = isTesting,
        testResult = testResult,
        accessToken = accessToken,
        accountEmail = accountEmail,
        folderId = folderId,
        folderPath = folderPath,
        refreshToken = refreshToken,
        tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
        pkceClientId = pkceClientId,
        snackbarHostState = snackbarHostState,
        navController = navController,
        testSuccess = testSuccess
    )
}
