/*
 * Forwards an OTP code request to requestMagicLinkCode with the same eight arguments in the same
 * order, and returns whatever that call returns.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.domain.backend.BackendType

/**
 * Keep the order of serverUrl and email, since both are MutableState<String> and a swap would
 * still compile.
 */
private suspend fun requestOtpConnect(
    backendType: BackendType,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String?>,
    serverUrl: MutableState<String>,
    authRepository: AuthRepository,
    email: MutableState<String>,
    otpRequested: MutableState<Boolean>,
    testSuccess: MutableState<Boolean>
) = requestMagicLinkCode(
    backendType, isTesting, testResult, serverUrl, authRepository,
    email, otpRequested, testSuccess
)
