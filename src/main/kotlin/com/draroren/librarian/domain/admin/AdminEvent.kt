/*
 * Sealed hierarchy of admin outcomes, so an exhaustive when must handle user creation, OTP sent,
 * user verification, a ready login QR and errors.
 */
package com.draroren.librarian.domain.admin

import com.draroren.librarian.data.remote.dto.AdminLoginQrResponse
import com.draroren.librarian.data.remote.dto.AdminUserDto

sealed class AdminEvent {
    data class UserCreated(val user: AdminUserDto) : AdminEvent()
    data object OtpSent : AdminEvent()
    data object UserVerified : AdminEvent()
    data class LoginQrReady(val qr: AdminLoginQrResponse) : AdminEvent()
    data class Error(val message: String) : AdminEvent()
}
