/*
 * Holds one listening session for a book, including playback speed, durations, and an optional
 * book title and author.
 */
package com.draroren.librarian.db

data class Listening_session(
    val id: Long,
    val book_id: Long,
    val start_time: Long,
    val end_time: Long,
    val playback_speed: Double,
    val actual_duration: Long,
    val adjusted_duration: Long,
    val book_title: String?,
    val book_author: String?
)
