package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sign-in reply: the issued tokens plus the signed-in user's profile.
 */
@Serializable
data class AuthResponse(
    val id: Int,
    val username: String? = null,
    val email: String? = null,
    @SerialName("name") val displayName: String = "",
    val role: String? = null,
    @SerialName("jwt_token") val jwtToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("must_change_password") val mustChangePassword: Boolean? = null,
    val user: AuthUserDto? = null,
) {
    /** The issued access token. */
    val accessToken: String get() = jwtToken
}

/** The user object some servers nest in the sign-in reply. */
@Serializable
data class AuthUserDto(
    val role: String? = null,
)
