package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A one-time sign-in link for a user, shown as a QR code.
 */
@Serializable
data class AdminLoginQrResponse(
    val token: String,
    @SerialName("login_url") val loginUrl: String,
    @SerialName("expires_at") val expiresAt: String? = null,
)
