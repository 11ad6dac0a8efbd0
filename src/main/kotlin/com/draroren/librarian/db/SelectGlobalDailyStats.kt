/*
 * Holds one date's total_ms and session_count; either total may be null.
 */
package com.draroren.librarian.db

data class SelectGlobalDailyStats(
  val date: String,
  val total_ms: Long?,
  val session_count: Long?
)
