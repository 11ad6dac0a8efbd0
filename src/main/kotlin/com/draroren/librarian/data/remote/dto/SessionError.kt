package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A single error recorded during a session.
 */
@Serializable
data class SessionError(
    val timestamp: String,
    val tag: String,
    val message: String,
    val stackTrace: String?,
)
