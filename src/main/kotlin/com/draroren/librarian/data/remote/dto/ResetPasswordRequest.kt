/*
 * Password reset body; all four fields are required, and passwordConfirmation is sent as
 * password_confirmation.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val password: String,
    @SerialName("password_confirmation") val passwordConfirmation: String,
)
