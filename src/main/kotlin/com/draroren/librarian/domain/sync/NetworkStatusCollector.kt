/*
 * Handles network status updates: on CONNECTED it resets the manager's failure count, syncs
 * contributions, then runs a full sync only if data is pending; other statuses do nothing.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.util.NetworkStatus

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

class NetworkStatusCollector(
    private val manager: EventSyncManager,
) : FlowCollector<NetworkStatus> {
    override suspend fun emit(value: NetworkStatus) {
        when (value) {
            NetworkStatus.CONNECTED -> {
                manager.consecutiveFailures = 0
                manager.syncContributionsIfNeeded()

                if (!manager.hasPendingData) return
                try {
                    manager.performFullSync()
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates rather than being logged as a
                    // sync failure.
                    throw e
                } catch (e: Exception) {
                    Napier.e("Reconnect sync failed", e, tag = TAG)
                }
            }
            else -> Unit
        }
    }
}

private const val TAG = "EventSyncManager"
