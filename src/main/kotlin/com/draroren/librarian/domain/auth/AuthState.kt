/*
 * Immutable snapshot of authentication state; a change is made by copying it with new field
 * values.
 */
package com.draroren.librarian.domain.auth

/**
 * The defaults describe startup: isInitializing is true and every other flag is false or null,
 * with no user.
 */
data class AuthState(
    val isLoading: Boolean = false,
    val isAuthenticated: Boolean = false,
    val user: User? = null,
    val error: String? = null,
    val isInitializing: Boolean = true,
    val needsReauth: Boolean = false,
    val wantsToLogin: Boolean = false,
    val wantsToRegister: Boolean = false,
    val otpRequestedForEmail: String? = null,
    val mustChangePassword: Boolean = false,
    val isPasswordResetFlow: Boolean = false,
    val otpSent: Boolean = false,
)
