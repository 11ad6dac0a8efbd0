/*
 * Carries one book event as an immutable value in which every field is required.
 */
package com.draroren.librarian.db

data class History_event(
    val id: String,
    val book_id: Long,
    val timestamp: Long,
    val position_ms: Long,
    val event_type: String,
    val metadata: String,
)
