/*
 * Decodes a refresh reply whose token fields may arrive under several names and folds it into one
 * RefreshTokenResponse.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenWireResponse(
    val authToken: String? = null,
    val token: String? = null,
    @SerialName("jwt_token") val jwtToken: String? = null,
    val refreshToken: String? = null,
    @SerialName("refresh_token") val refreshTokenSnakeCase: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null
) {
    /**
     * Takes the first non-null of authToken, jwt_token, then token, and throws
     * IllegalStateException if all are null; a missing expires_at becomes an empty string, and
     * refreshToken wins over refresh_token.
     */
    fun toResponse(): RefreshTokenResponse = RefreshTokenResponse(
        jwtToken = authToken ?: jwtToken ?: token ?: error("No token found in refresh response"),
        expiresAt = expiresAt ?: "",
        refreshToken = refreshToken ?: refreshTokenSnakeCase
    )
}
