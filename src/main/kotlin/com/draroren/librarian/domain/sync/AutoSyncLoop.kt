/*
 * Runs periodic full position syncs while auto sync is on: one right away if connected, then one
 * per interval, skipping ticks while offline.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.settings.AppSettings

import kotlinx.coroutines.delay

internal suspend fun PositionSyncManager.autoSyncLoop(settings: AppSettings) {
    if (!settings.autoSync) return

    if (networkStatusManager.isConnected()) {
        performFullSync()
    }

    // A zero or negative setting is clamped to one minute, i.e. 60,000 ms.
    val intervalMs = settings.syncIntervalMinutes.coerceAtLeast(1) * 60_000L
    while (true) {
        delay(intervalMs)
        if (networkStatusManager.isConnected()) {
            performFullSync()
        }
    }
}
