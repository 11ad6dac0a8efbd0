/*
 * Streams start times of unsynced sessions and lets callers retry syncing.
 */
package com.draroren.librarian.domain.repository

import kotlinx.coroutines.flow.Flow

interface SyncStatusProvider {
    fun getUnsyncedSessionStartTimes(): Flow<Set<Long>>
    suspend fun retrySync()
}
