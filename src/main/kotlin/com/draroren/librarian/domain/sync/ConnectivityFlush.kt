/*
 * Pushes queued position updates once network status is connected; any other status does nothing.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.util.NetworkStatus

internal suspend fun PositionSyncManager.flushOnConnected(status: NetworkStatus) {
    if (status == NetworkStatus.CONNECTED) {
        flushPendingPushes()
    }
}
