/*
 * Refresh request body that sends refreshToken under the JSON key refresh_token.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
