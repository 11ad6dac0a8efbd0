/*
 * Four synchronization states; unlike the sort enums, this lacks @Serializable.
 */
package com.draroren.librarian.domain.model

enum class SyncStatus {
  LOCAL_ONLY,
  PENDING_SYNC,
  SYNCED,
  SYNC_FAILED
}
