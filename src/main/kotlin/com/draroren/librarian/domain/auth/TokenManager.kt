package com.draroren.librarian.domain.auth

/**
 * Keeps the access token, the refresh token and the cached profile separately, each with its own
 * delete.
 */
interface TokenManager {
    suspend fun saveToken(token: String)
    suspend fun getToken(): String?
    suspend fun deleteToken()
    suspend fun hasValidToken(): Boolean

    suspend fun saveRefreshToken(refreshToken: String)
    suspend fun getRefreshToken(): String?
    suspend fun deleteRefreshToken()

    /**
     * Whether token storage is usable. Defaults to true.
     */
    suspend fun isStorageAvailable(): Boolean = true

    /**
     * Deletes any state left behind by a pending login flow.
     */
    suspend fun deletePendingLogin()

    suspend fun saveUserProfile(userId: String, email: String?, name: String?, role: String?)
    suspend fun getUserProfile(): CachedUserProfile?
    suspend fun deleteUserProfile()
}
