/*
 * Serializable request body for creating a user; when callers leave them out, role defaults to
 * "user" and sendOtpEmail defaults to true.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminCreateUserRequest(
    val name: String,
    val email: String,
    val username: String,
    val role: String = "user",
    @SerialName("send_otp_email") val sendOtpEmail: Boolean = true,
)
