/*
 * Holds one table row: a book's listening totals for one date.
 */
package com.draroren.librarian.db

public data class Daily_listening_stats(
  public val book_id: Long,
  public val date: String,
  public val total_ms: Long,
  public val session_count: Long,
)
