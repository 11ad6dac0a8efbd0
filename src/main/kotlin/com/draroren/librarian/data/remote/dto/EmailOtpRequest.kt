/*
 * Request body carrying an email address, serialized to JSON with kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both optional fields default to null, so callers may set only the email.
 */
@Serializable
data class EmailOtpRequest(
    val email: String,
    @SerialName("allow_signup") val allowSignup: Boolean? = null,
    val type: String? = null
)
