/*
 * Hands a scanned-code Dropbox connection off to connectDropbox, passing every parameter through
 * unchanged. The Compose MutableState holders go in as the same objects the caller owns, so any
 * value the callee writes to them lands in the caller's state. Because the call is a suspend call,
 * the wrapper finishes only when connectDropbox returns.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.domain.backend.BackendManager

/**
 * Runs the Dropbox connect flow after a QR code has been scanned.
 */
suspend fun connectDropboxFromScan(
    backendManager: BackendManager,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    accessToken: MutableState<String>,
    accountEmail: MutableState<String?>,
    folderPath: MutableState<String>,
    refreshToken: MutableState<String?>,
    tokenExpiresAtEpochMs: MutableState<Long?>,
    pkceClientId: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean?>
) {
    // Arguments are passed by name, so changing the order of connectDropbox's parameters cannot
    // swap two same-typed values here, such as the several MutableState<String> holders.
    connectDropbox(
        backendManager = backendManager,
        isTesting = isTesting,
        testResult = testResult,
        accessToken = accessToken,
        accountEmail = accountEmail,
        folderPath = folderPath,
        refreshToken = refreshToken,
        tokenExpiresAtEpochMs = tokenExpiresAtEpochMs,
        pkceClientId = pkceClientId,
        snackbarHostState = snackbarHostState,
        navController = navController,
        testSuccess = testSuccess
    )
}
