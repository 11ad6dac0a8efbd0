/*
 * Closed set of one-off authentication outcomes, so a `when` over AuthEvent can cover every case
 * without an else branch.
 */
package com.draroren.librarian.domain.auth

sealed class AuthEvent {
    /**
     * Objects carry no data, so each is one shared instance and equality is identity; the data
     * classes compare by their message.
     */
    object SignInSuccess : AuthEvent()
    data class SignInError(val message: String) : AuthEvent()
    object SignOutSuccess : AuthEvent()
    data class PasswordResetEmailSent(val message: String) : AuthEvent()
    data class PasswordResetSuccess(val message: String) : AuthEvent()
    data class PasswordResetError(val message: String) : AuthEvent()
    data class RegistrationPendingApproval(val message: String) : AuthEvent()
    data class OtpRequestSent(val message: String) : AuthEvent()
    object MustChangePassword : AuthEvent() // Event to handle forced password change
    data class PasswordChanged(val message: String) : AuthEvent()
    data class PasswordChangeError(val message: String) : AuthEvent()
}
