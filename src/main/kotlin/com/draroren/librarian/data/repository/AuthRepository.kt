/*
 * Declares the suspending authentication and account operations: social, password and email-OTP
 * logins, token refresh, registration, password reset, logout, account deletion and profile reads
 * and updates. The login, OTP, registration and reset-request calls take an optional
 * baseUrlOverride that defaults to null, so only these entry calls can be aimed at another server
 * per call. Successful logins return AuthResponse, while refreshToken returns RefreshTokenResponse
 * and most account actions only a MessageResponse.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AppleLoginRequest
import com.draroren.librarian.data.remote.dto.AuthResponse
import com.draroren.librarian.data.remote.dto.DiscordLoginRequest
import com.draroren.librarian.data.remote.dto.EmailOtpRequest
import com.draroren.librarian.data.remote.dto.EmailOtpVerifyRequest
import com.draroren.librarian.data.remote.dto.EmailPasswordLoginRequest
import com.draroren.librarian.data.remote.dto.ForgotPasswordRequest
import com.draroren.librarian.data.remote.dto.GoogleLoginRequest
import com.draroren.librarian.data.remote.dto.MessageResponse
import com.draroren.librarian.data.remote.dto.RefreshTokenRequest
import com.draroren.librarian.data.remote.dto.RefreshTokenResponse
import com.draroren.librarian.data.remote.dto.RegisterRequest
import com.draroren.librarian.data.remote.dto.ResetPasswordRequest
import com.draroren.librarian.data.remote.dto.SetInitialPasswordRequest
import com.draroren.librarian.data.remote.dto.UpdateProfileRequest
import com.draroren.librarian.data.remote.dto.UpdateProfileResponse
import com.draroren.librarian.data.remote.dto.UsernamePasswordLoginRequest
import com.draroren.librarian.domain.auth.User

interface AuthRepository {
    suspend fun loginWithGoogle(request: GoogleLoginRequest, baseUrlOverride: String? = null): AuthResponse
    suspend fun loginWithApple(request: AppleLoginRequest, baseUrlOverride: String? = null): AuthResponse
    suspend fun loginWithDiscord(request: DiscordLoginRequest, baseUrlOverride: String? = null): AuthResponse
    suspend fun loginWithUsernamePassword(request: UsernamePasswordLoginRequest, baseUrlOverride: String? = null): AuthResponse
    suspend fun loginWithEmailPassword(request: EmailPasswordLoginRequest, baseUrlOverride: String? = null): AuthResponse
    suspend fun requestEmailOtp(request: EmailOtpRequest, baseUrlOverride: String? = null): MessageResponse
    suspend fun verifyEmailOtp(request: EmailOtpVerifyRequest, baseUrlOverride: String? = null): AuthResponse
    /**
     * Unlike the login calls, this takes no baseUrlOverride, so the caller cannot choose a server
     * for it.
     */
    suspend fun setInitialPassword(request: SetInitialPasswordRequest): MessageResponse
    suspend fun refreshToken(request: RefreshTokenRequest): RefreshTokenResponse
    suspend fun logout()
    suspend fun requestAccountDeletionVerification(): MessageResponse
    /**
     * The verification code is passed as a plain String, not wrapped in a request DTO.
     */
    suspend fun scheduleAccountDeletion(verificationCode: String): MessageResponse
    suspend fun register(request: RegisterRequest, baseUrlOverride: String? = null): MessageResponse
    suspend fun requestPasswordReset(request: ForgotPasswordRequest, baseUrlOverride: String? = null): MessageResponse
    suspend fun resetPassword(request: ResetPasswordRequest): MessageResponse
    /**
     * The nullable User lets a missing user come back as null.
     */
    suspend fun getCurrentUser(): User?
    suspend fun updateProfile(request: UpdateProfileRequest): Result<UpdateProfileResponse>
}
