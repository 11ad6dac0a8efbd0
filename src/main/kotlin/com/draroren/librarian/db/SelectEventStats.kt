/*
 * Holds one aggregate event-statistics row; the first three counts are non-null, the last six
 * nullable.
 */
package com.draroren.librarian.db

data class SelectEventStats (
  val total_events: Long,
  val books_with_events: Long,
  val unique_devices: Long,
  val earliest_event: Long?,
  val latest_event: Long?,
  val synced_count: Long?,
  val pending_count: Long?,
  val failed_count: Long?,
  val migrated_count: Long?
)
