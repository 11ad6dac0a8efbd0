/*
 * Hands a BackendConnectLink, together with the sign-in screen's state holders and services, to
 * applyQrLink and returns its result unchanged.
 */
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

/**
 * Arguments go by position in declared order, so a parameter added or reordered in applyQrLink
 * must be mirrored here. The MutableState holders are passed as objects, so any writes applyQrLink
 * makes to serverUrl, username, selectedTab or email reach the caller's screen state. Being
 * suspend, it needs a coroutine.
 */
private suspend fun applyQrLinkAction(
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
    link: BackendConnectLink
) = applyQrLink(
    backendType,
    snackbarHostState,
    backendName,
    serverUrl,
    username,
    selectedTab,
    email,
    testResult,
    testSuccess,
    isTesting,
    authRepository,
    authViewModel,
    hasExistingConfig,
    backendManager,
    existingConfig,
    navController,
    link
)
