/*
 * Holds one history event row plus its book's title and optional author.
 */
package com.draroren.librarian.db

data class SelectAllHistoryEvents (
  val id: String,
  val book_id: Long,
  val timestamp: Long,
  val position_ms: Long,
  val event_type: String,
  val metadata: String,
  val title: String,
  val author: String?
)
