/*
 * Serializable request body for Apple sign-in; only the identity token is required.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * identityToken is written to JSON under the key idToken.
 */
@Serializable
data class AppleLoginRequest(
    @SerialName("idToken") val identityToken: String,
    val authorizationCode: String? = null,
    val email: String? = null,
    val name: String? = null,
)
