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
 * The result type is whatever verifyMagicLinkCode returns. The MutableState holders themselves are passed,
 * so writes through them reach the caller's state. Keep the argument order, since serverUrl, email
 * and otpCode share one type.
 */
private suspend fun connectWithOtp(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    email: MutableState<String>,
    otpCode: MutableState<String>,
    authViewModel: AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: BackendManager,
    existingConfig: BackendConfig,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) = verifyMagicLinkCode(
    backendType, isTesting, testResult, serverUrl, authRepository,
    email, otpCode, authViewModel, hasExistingConfig, backendManager, existingConfig,
    snackbarHostState, navController, testSuccess
)
