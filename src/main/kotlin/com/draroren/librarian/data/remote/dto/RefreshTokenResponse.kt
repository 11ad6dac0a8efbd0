/*
 * Holds a token-refresh JSON reply, decoded by kotlinx.serialization into a new JWT, its expiry
 * and an optional refresh token.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding takes refresh_token or refreshToken for the refresh token, and leaves it null when both
 * keys are absent.
 */
@Serializable
data class RefreshTokenResponse(
    @SerialName("jwt_token") val jwtToken: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("refresh_token") @JsonNames("refreshToken") val refreshToken: String? = null,
)
