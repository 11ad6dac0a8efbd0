/*
 * Row record for a character with an optional book id and an optional series id, a name, a
 * summary, bullet points and linked character ids stored as nullable JSON text, numeric public and
 * sync flags, and timestamps.
 */
package com.draroren.librarian.db

data class Book_character(
    val id: kotlin.Long,
    val string_id: kotlin.String,
    val book_id: kotlin.Long?,
    val series_id: kotlin.Long?,
    val name: kotlin.String,
    val summary: kotlin.String,
    val is_public: kotlin.Long,
    val color_tag: kotlin.String?,
    val bullet_points_json: kotlin.String?,
    val linked_character_ids_json: kotlin.String?,
    val sync_status: kotlin.Long,
    val created_at: kotlin.Long,
    val updated_at: kotlin.Long
)
