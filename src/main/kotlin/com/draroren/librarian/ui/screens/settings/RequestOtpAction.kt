package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.backend.BackendType

/**
 * Forwards to requestMagicLinkCode with arguments in the same order. The state holders are passed whole, so
 * the callee can update them.
 */
private suspend fun requestOtpAction(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    email: MutableState<String>,
    otpRequested: MutableState<Boolean>,
    testSuccess: MutableState<Boolean>
) = requestMagicLinkCode(backendType, isTesting, testResult, serverUrl, authRepository, email, otpRequested, testSuccess)
