package com.draroren.librarian.ui

import com.draroren.librarian.domain.backend.ConnectLinkGate

/**
 * Confirms the pending connect link held by [ConnectLinkGate].
 */
suspend fun confirmConnectLink(connectLinkGate: ConnectLinkGate) {
    // Nothing is caught here; failures from the confirm call reach the caller.
    connectLinkGate.confirmPendingConnectLink()
}
