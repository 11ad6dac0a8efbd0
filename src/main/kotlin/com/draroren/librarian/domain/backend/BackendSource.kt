package com.draroren.librarian.domain.backend

import kotlinx.coroutines.flow.StateFlow

/**
 * Core interface that all audiobook backends implement.
 */
interface BackendSource {
    /**
     * The capabilities are a set, so each feature a backend declares appears once.
     */
    val id: String
    val type: BackendType
    val displayName: String
    val capabilities: Set<BackendCapability>

    /** Connection state of this backend. */
    val isConnected: StateFlow<Boolean>

    /** Whether this is the primary backend. */
    val isPrimary: Boolean

    /** Test connectivity to this backend. */
    suspend fun testConnection(): Result<Unit>

    /** Refreshes the connection state reported by [isConnected]. */
    suspend fun refreshConnectionState()
}
