package com.draroren.librarian.domain.sync

import com.draroren.librarian.di.ApplicationScope
import com.draroren.librarian.domain.repository.SyncStatusProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observability manager for event sync state.
 */
@Singleton
class EventSyncManager @Inject constructor(
    @ApplicationScope private val appScope: CoroutineScope,
) : SyncStatusProvider {

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    /**
     * Read-only view, so state changes only through updateSyncState.
     */
    override val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    /** Update sync state. */
    fun updateSyncState(state: SyncState) {
        // StateFlow skips a value equal to the current one, so repeating Syncing, or an Error with
        // the same message, notifies no collectors.
        _syncState.value = state
    }

    // ── Sync State ────────────────────────────────────────────────────

    sealed class SyncState {
        object Idle : SyncState()
        object Syncing : SyncState()
        data class Error(val message: String) : SyncState()
    }
}
