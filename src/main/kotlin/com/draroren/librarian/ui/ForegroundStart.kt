package com.draroren.librarian.ui

import com.draroren.librarian.domain.sync.EventSyncManager

/**
 * Starts [EventSyncManager] and then runs a foreground pull.
 */
suspend fun startForegroundPull(eventSyncManager: EventSyncManager) {
    // Start runs first, so the pull only happens after it returns; if start throws, the pull is
    // skipped.
    eventSyncManager.start()
    eventSyncManager.foregroundPull()
}
