package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendConnectLink
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.ui.util.getString

// Applies the details carried by a scanned connect link to the sign-in form, then starts an
// OTP login and/or saves the authenticated connection.
private suspend fun applyQrLink(
    backendType: BackendType,
    snackbarHostState: SnackbarHostState,
    backendName: String,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    selectedTab: MutableState<DrarorenSignInTab>,
    email: MutableState<String>,
    testResult: MutableState<String?>,
    testSuccess: MutableState<Boolean>,
    isTesting: MutableState<Boolean>,
    authRepository: AuthRepository,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig?,
    navController: NavController,
    link: BackendConnectLink,
) {
    // Refuse a code minted for a different backend type before anything else.
    val codeType = link.backendType
    // A code with no backend type is accepted for any backend.
    if (codeType != null && codeType != backendType) {
        snackbarHostState.showSnackbar(
            getString("auth_qr_mismatch", codeType.displayLabel(), backendName),
        )
        return
    }

    // Fill whichever fields the code carried, leaving the rest as typed.
    link.serverUrl?.let { setServerUrl(serverUrl, it) }
    link.username?.let {
        setUsername(username, it)
        setSelectedTab(selectedTab, DrarorenSignInTab.USERNAME)
    }
    link.email?.let {
        setEmail(email, it)
        // Runs after the username branch, so a code carrying both a username and an email leaves
        // the magic-link tab selected.
        setSelectedTab(selectedTab, DrarorenSignInTab.MAGIC_LINK)
    }
    // Clear any earlier connection test result.
    setTestResult(testResult, null)
    setTestSuccess(testSuccess, false)

    // An embedded OTP logs in right away.
    val otpToken = link.otpToken
    if (!otpToken.isNullOrBlank()) {
        // Checked after the fill above, so either a URL from the code or one already typed
        // satisfies it; whitespace-only counts as missing.
        if (serverUrlValue(serverUrl).isBlank()) {
            snackbarHostState.showSnackbar(getString("auth_qr_auth_no_url"))
            return
        }
        // There is no return after this call, so a code carrying both an OTP and an auth token
        // also reaches the auth-token step below.
        connectWithLoginOtp(
            backendType,
            isTesting,
            testResult,
            serverUrl,
            authRepository,
            authViewModel,
            hasExistingConfig,
            backendManager,
            existingConfig,
            snackbarHostState,
            navController,
            testSuccess,
            otpToken,
        )
    }

    // A code that hands over an already-minted token signs in with it.
    val authToken = link.authToken
    // With no auth token the form stays filled and the user finishes sign-in by hand.
    if (authToken.isNullOrBlank()) return
    if (serverUrlValue(serverUrl).isBlank()) {
        snackbarHostState.showSnackbar(getString("auth_qr_auth_no_url"))
        return
    }
    // The account label is the username, else the email, else an empty string.
    saveAuthenticatedConnection(
        backendType,
        hasExistingConfig,
        backendManager,
        existingConfig,
        serverUrl,
        authViewModel,
        snackbarHostState,
        navController,
        testSuccess,
        testResult,
        authToken,
        link.username ?: link.email.orEmpty(),
    )
}
