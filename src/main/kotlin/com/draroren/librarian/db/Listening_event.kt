/*
 * Holds one listening event for a book as an immutable record: which book, what kind of event,
 * when it happened and the playback position, plus optional chapter, bookmark, session and
 * fallback book details, and device, sync and migration fields.
 */
package com.draroren.librarian.db

/**
 * As a data class, its equals, hashCode, copy and componentN functions cover all 31 properties in
 * the order declared here, so reordering the properties changes destructuring. Only the types
 * marked with a question mark accept null, and manually_marked is a Long, not a Boolean.
 */
data class Listening_event(
    val id: String,
    val book_id: Long,
    val event_type: String,
    val timestamp_ms: Long,
    val position_ms: Long,
    val playback_speed: Double?,
    val chapter_index: Long?,
    val chapter_name: String?,
    val bookmark_id: String?,
    val bookmark_note: String?,
    val manually_marked: Long,
    val completion_count: Long?,
    val session_duration_ms: Long?,
    val adjusted_duration_ms: Long?,
    val pause_count: Long?,
    val book_path: String?,
    val fallback_title: String?,
    val fallback_author: String?,
    val fallback_series: String?,
    val fallback_series_number: String?,
    val skin_id: String?,
    val theme_id: String?,
    val platform: String?,
    val device_id: String,
    val timezone: String,
    val sync_status: String,
    val created_at: Long,
    val synced_at: Long?,
    val event_origin: String,
    val migrated_from: String?,
    val migration_source_id: String?
)
