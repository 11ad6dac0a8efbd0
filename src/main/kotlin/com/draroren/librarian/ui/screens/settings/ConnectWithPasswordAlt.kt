package com.draroren.librarian.ui.screens.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType

/**
 * Signs in with a password by forwarding every argument unchanged. existingConfig must be given
 * even when hasExistingConfig is false, as the parameter is non-null.
 */
private suspend fun connectWithPasswordAlt(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    selectedTab: MutableState<DrarorenSignInTab>,
    email: MutableState<String>,
    password: MutableState<String>,
    username: MutableState<String>,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) {
    // Arguments go by position, so swapping same-typed values such as email, password and username
    // still compiles but misroutes them.
    signInWithPassword(
        backendType, isTesting, testResult, serverUrl, authRepository,
        selectedTab, email, password, username, authViewModel, hasExistingConfig, backendManager,
        existingConfig, snackbarHostState, navController, testSuccess
    )
}
