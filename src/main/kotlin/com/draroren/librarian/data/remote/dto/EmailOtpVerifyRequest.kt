/*
 * Serializable body for verifying a one-time code; every field is nullable and defaults to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailOtpVerifyRequest(
    val email: String? = null,
    val code: String? = null,
    val token: String? = null
)
