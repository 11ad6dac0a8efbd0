package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.util.UserErrors

// Stores the connection under the username, falling back to the e-mail when the username is missing or blank.
private suspend fun handleAuthResponse(
    backendType: BackendType,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    serverUrl: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
    testResult: MutableState<String?>,
    authResponse: AuthResponse
) {
    // Only this backend type updates the app's sign-in state; other types just store the
    // connection.
    if (backendType == BackendType.DRAROREN_SERVER) {
        authViewModel.handleExternalAuthSuccess(authResponse)
    }
    val token = authResponse.jwtToken
    // If both username and e-mail are null the name is an empty string. A blank e-mail is kept as
    // it is.
    val displayName = authResponse.username?.takeIf { it.isNotBlank() }
        ?: authResponse.email
        ?: ""
    saveAuthenticatedConnection(
        backendType, hasExistingConfig, backendManager, existingConfig, serverUrl,
        authViewModel, snackbarHostState, navController, testSuccess, testResult,
        token, displayName
    )
}

private suspend fun connectWithLoginOtp(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>,
    token: String?
) {
    isTesting.value = true
    // Clears the previous result so an old message is not shown while verification runs.
    testResult.value = null
    val serverUrlStr = serverUrl.value.trim().trimEnd('/')
    val baseUrl = loginBaseUrl(backendType, serverUrlStr)

    runCatching {
        authRepository.verifyEmailOtp(
            EmailOtpVerifyRequest(otpToken = token),
            baseUrl
        )
    }.onSuccess { authResponse ->
        handleAuthResponse(
            backendType, authViewModel, hasExistingConfig, backendManager, existingConfig,
            serverUrl, snackbarHostState, navController, testSuccess, testResult, authResponse
        )
    }.onFailure { e ->
        testSuccess.value = false
        // On failure nothing is saved and the error text is shown instead.
        testResult.value = UserErrors.message(e)
    }
    // Reset after the failure path or after the response has been handled.
    isTesting.value = false
}
