/*
 * An internal suspend entry point that passes its sixteen arguments unchanged, in the same order,
 * to signInWithPassword and returns what that call returns. Because the MutableState holders are
 * passed rather than their current values, the callee can write to them, and Compose readers of
 * those states see those writes.
 */
package com.draroren.librarian.ui.screens.settings

import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendType

/**
 * The arguments are matched by position, so reordering one list without the other silently swaps
 * same-typed values, such as the four MutableState<String> holders serverUrl, email, password and
 * username.
 */
internal suspend fun runSignInWithPassword(
    backendType: BackendType,
    isTesting: androidx.compose.runtime.MutableState<Boolean>,
    testResult: androidx.compose.runtime.MutableState<String?>,
    serverUrl: androidx.compose.runtime.MutableState<String>,
    authRepository: AuthRepository,
    selectedTab: androidx.compose.runtime.MutableState<DrarorenSignInTab>,
    email: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    authViewModel: com.draroren.librarian.domain.auth.AuthViewModel,
    hasExistingConfig: Boolean,
    backendManager: com.draroren.librarian.domain.backend.BackendManager,
    existingConfig: BackendConfig?,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    navController: androidx.navigation.NavController,
    testSuccess: androidx.compose.runtime.MutableState<Boolean>
) = signInWithPassword(
    backendType, isTesting, testResult, serverUrl, authRepository, selectedTab,
    email, password, username, authViewModel, hasExistingConfig, backendManager,
    existingConfig, snackbarHostState, navController, testSuccess
)
