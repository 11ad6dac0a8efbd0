/*
 * Exposes connectivity as a StateFlow, with a snapshot check and calls to turn monitoring on and
 * off.
 */
package com.draroren.librarian.util

import kotlinx.coroutines.flow.StateFlow

interface NetworkStatusManager {
    val networkStatus: StateFlow<NetworkStatus>
    fun isConnected(): Boolean
    fun startMonitoring()
    fun stopMonitoring()
}
