/*
 * Holds one date's total milliseconds and session count from a per-book stats query.
 */
package com.draroren.librarian.db

data class SelectDailyStatsForBook (
  val date: String,
  val total_ms: Long,
  val session_count: Long
)
