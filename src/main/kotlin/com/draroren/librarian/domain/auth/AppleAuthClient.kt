package com.draroren.librarian.domain.auth

/**
 * Declares suspend sign-in and sign-out calls, plus an availability check.
 */
interface AppleAuthClient {
    suspend fun signIn(platformContext: Any?): AppleSignInResult
    suspend fun signOut()
    fun isAvailable(): Boolean
}
