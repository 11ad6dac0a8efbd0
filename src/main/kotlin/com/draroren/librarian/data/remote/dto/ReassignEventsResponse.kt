/*
 * Serializable success flag plus an update count that falls back to zero when the field is absent
 * during decoding.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReassignEventsResponse(
    val success: Boolean,
    val eventsUpdated: Int = 0
)
