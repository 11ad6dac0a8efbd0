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
 * Forwards every argument to verifyMagicLinkCode unchanged and in the same order. A parameter added or
 * reordered there must be mirrored here. Suspends until verifyOtp returns, so call it from a
 * coroutine.
 */
private suspend fun verifyOtpAction(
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
    existingConfig: BackendConfig?,
    snackbarHostState: SnackbarHostState,
    navController: NavController,
    testSuccess: MutableState<Boolean>
) = verifyMagicLinkCode(
    backendType,
    isTesting,
    testResult,
    serverUrl,
    authRepository,
    email,
    otpCode,
    authViewModel,
    hasExistingConfig,
    backendManager,
    existingConfig,
    snackbarHostState,
    navController,
    testSuccess
)
