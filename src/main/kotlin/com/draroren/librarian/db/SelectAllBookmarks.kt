/*
 * Holds one bookmark row joined with its book title and optional chapter number and title.
 */
package com.draroren.librarian.db

data class SelectAllBookmarks (
  val id: Long,
  val book_id: Long,
  val position_ms: Long,
  val title: String,
  val note: String?,
  val is_auto: Long,
  val created_at: Long,
  val chapter_number: Long?,
  val chapter_title: String?,
  val book_title: String
)
