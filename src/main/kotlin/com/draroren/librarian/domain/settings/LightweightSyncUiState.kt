/*
 * Represents a lightweight sync's UI state as one of four cases; only Error carries data, its
 * message.
 */
package com.draroren.librarian.domain.settings

sealed class LightweightSyncUiState {
    data object Idle : LightweightSyncUiState()
    data object Syncing : LightweightSyncUiState()
    data object Done : LightweightSyncUiState()
    data class Error(val message: String) : LightweightSyncUiState()
}
