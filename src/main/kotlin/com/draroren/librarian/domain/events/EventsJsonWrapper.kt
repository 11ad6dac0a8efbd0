/*
 * Serializable container that pairs a book id and its events with a last-updated timestamp.
 */
package com.draroren.librarian.domain.events

import com.draroren.librarian.domain.model.ListeningEvent
import kotlinx.serialization.Serializable

@Serializable
data class EventsJsonWrapper(
    val bookId: Int,
    val events: List<ListeningEvent>,
    val lastUpdated: Long,
)
