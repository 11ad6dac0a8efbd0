package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

private fun readPassword(passwordDelegate: MutableState<String>) = passwordDelegate.value

private fun writePassword(
    passwordDelegate: MutableState<String>,
    value: String,
) { passwordDelegate.value = value }

private fun readOtpCode(otpCodeDelegate: MutableState<String>) = otpCodeDelegate.value

private fun writeOtpCode(
    otpCodeDelegate: MutableState<String>,
    value: String,
) { otpCodeDelegate.value = value }

private fun readOtpRequested(otpRequestedDelegate: MutableState<Boolean>) =
    otpRequestedDelegate.value

private fun writeOtpRequested(
    otpRequestedDelegate: MutableState<Boolean>,
    value: Boolean,
) { otpRequestedDelegate.value = value }

private fun readSelectedTab(selectedTabDelegate: MutableState<DrarorenSignInTab>) =
    selectedTabDelegate.value

private fun writeSelectedTab(
    selectedTabDelegate: MutableState<DrarorenSignInTab>,
    value: DrarorenSignInTab,
) { selectedTabDelegate.value = value }

private fun readIsTesting(isTestingDelegate: MutableState<Boolean>) = isTestingDelegate.value

private fun writeIsTesting(
    isTestingDelegate: MutableState<Boolean>,
    value: Boolean,
) { isTestingDelegate.value = value }

private fun readTestResult(testResultDelegate: MutableState<String>) = testResultDelegate.value

private fun writeTestResult(
    testResultDelegate: MutableState<String>,
    value: String,
) { testResultDelegate.value = value }

private fun readTestSuccess(testSuccessDelegate: MutableState<Boolean>) = testSuccessDelegate.value

private fun writeTestSuccess(
    testSuccessDelegate: MutableState<Boolean>,
    value: Boolean,
) { testSuccessDelegate.value = value }

/** Shared navigation/snackbar behavior after the connection has been saved and activated. */
private suspend fun onConnected(
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccessDelegate: MutableState<Boolean>,
    testResultDelegate: MutableState<String>,
    configDisplayName: String,
) {
    // The success state is written before the suspending snackbar call so the result is visible
    // while the snackbar shows.
    writeTestSuccess(testSuccessDelegate, true)
    writeTestResult(testResultDelegate, getString("config_connected_success"))
    snackbarHostState.showSnackbar(getString("config_connected_snackbar", configDisplayName))
    // showSnackbar suspends until the snackbar is dismissed or times out, so navigation waits for
    // it. The two navigateUp calls then pop this screen and the one below it.
    navController.navigateUp()
    navController.navigateUp()
}

/**
 * Saves the authenticated connection and activates it. For Server backends the external token
 * is also applied to the auth session.
 */
private suspend fun saveAuthenticatedConnection(
    backendType: BackendType,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig,
    serverUrlDelegate: MutableState<String>,
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccessDelegate: MutableState<Boolean>,
    testResultDelegate: MutableState<String>,
    token: String,
    user: String,
) {
    val baseUrl = readServerUrl(serverUrlDelegate).trim().trimEnd('/')
    // Only the Server config stores the loginBaseUrl form. The Lite config keeps the trimmed URL
    // unchanged.
    val serverBaseUrl = loginBaseUrl(backendType, baseUrl)
    val config: BackendConfig = when (backendType) {
        BackendType.DRAROREN_SERVER -> DraroRenServerConfig(
            baseUrl = serverBaseUrl,
            accessToken = token,
            username = user,
        )
        BackendType.DRAROREN_LITE -> DraroRenLiteConfig(
            baseUrl = baseUrl,
            accessToken = token,
            username = user,
        )
        else -> error("Unsupported backend type: $backendType")
    }
    // existingConfig.id is only read when hasExistingConfig is true. Otherwise a new connection is
    // created.
    val result = if (hasExistingConfig) {
        backendManager.reconnect(existingConfig.id, config)
    } else {
        backendManager.connect(config)
    }
    val error = result.exceptionOrNull()
    if (error == null) {
        // The external token reaches the auth session only after the backend save succeeded, and
        // only for Server.
        if (backendType == BackendType.DRAROREN_SERVER) {
            authViewModel.handleExternalTokenAuth(token, user)
        }
        onConnected(
            snackbarHostState, navController, testSuccessDelegate, testResultDelegate,
            config.displayName,
        )
    } else {
        // On failure the screen stays open and shows the user-facing error message.
        writeTestSuccess(testSuccessDelegate, false)
        writeTestResult(testResultDelegate, UserErrors.message(error))
    }
}
