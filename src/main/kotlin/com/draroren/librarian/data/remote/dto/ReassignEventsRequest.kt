/*
 * Kotlinx-serializable payload holding the old and new book ids for an event reassignment.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReassignEventsRequest(
    val oldBookId: Int,
    val newBookId: Int
)
