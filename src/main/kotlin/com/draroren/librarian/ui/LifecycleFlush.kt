package com.draroren.librarian.ui

import com.draroren.librarian.domain.sync.EventSyncManager

/**
 * Runs [EventSyncManager.lifecycleFlush] when the lifecycle observer
 * reports the relevant event.
 */
suspend fun flushOnLifecycle(eventSyncManager: EventSyncManager) {
    // Nothing is caught here; any exception from the flush reaches the caller.
    eventSyncManager.lifecycleFlush()
}
