/*
 * Joins one session's times, speed and durations with two title and author pairs.
 */
package com.draroren.librarian.db

/**
 * Only the four text fields accept null; the ids, times, speed and durations never do.
 */
data class SelectRecentListeningSessions(
  val id: Long,
  val book_id: Long,
  val start_time: Long,
  val end_time: Long,
  val playback_speed: Double,
  val actual_duration: Long,
  val adjusted_duration: Long,
  val book_title: String?,
  val book_author: String?,
  val title: String?,
  val author: String?
)
