/*
 * Password request body; the confirmation is serialized under the snake_case key
 * password_confirmation.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetInitialPasswordRequest(
    val password: String,
    @SerialName("password_confirmation")
    val passwordConfirmation: String
)
