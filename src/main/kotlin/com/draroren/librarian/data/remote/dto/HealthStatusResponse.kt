/*
 * Holds three string status values, read and written through kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any is missing.
 */
@Serializable
data class HealthStatusResponse(
    val database: String,
    val storage: String,
    val api: String,
)
