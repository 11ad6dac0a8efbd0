/*
 * Names three sync statuses: idle, syncing, or stopped by an error.
 */
package com.draroren.librarian.domain.sync

enum class SyncState { IDLE, SYNCING, ERROR }
