package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.draroren.DraroRenLiteBackend
import com.draroren.librarian.domain.backend.draroren.DraroRenServerBackend
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

class EventSyncManager(
    private val settingsManager: SettingsManager,
    private val backendManager: BackendManager? = null,
    private val blockRepository: BlockRepository? = null,
    private val bookListRepository: BookListRepository? = null
) : SyncStatusProvider {

    companion object {
        private const val TAG = "EventSyncManager"
        private const val AB_LIBRARIAN_SERVER_ID = "draroren_server"
        /** Minimum interval between list/block pull cycles (5 minutes). */
        private const val SERVER_PULL_INTERVAL_MS = 5 * 60 * 1000L
    }

    /** Timestamp of last completed pull cycle, used to throttle pulls. */
    private var lastListsBlocksPullAtMs: Long = 0L

    private suspend fun syncListsAndBlocks() {
        try {
            // Always push local changes first
            blockRepository?.pushPendingChanges()
            bookListRepository?.pushPendingChanges()

            val now = PlatformTime.currentTimeMillis()
            // Starts at 0, so the first call always pulls. Example: a successful pull at t=0 and a
            // call at t=180000 gives 180000 < 300000, so the pull is skipped.
            if (now - lastListsBlocksPullAtMs < SERVER_PULL_INTERVAL_MS) {
                return  // Throttled: skip full pull if we recently did one
            }

            // A missing repository counts as a successful pull. The timestamp advances only when
            // both pulls succeed, so after a failure the next call pulls again without waiting out
            // the interval.
            val blocksSuccess = blockRepository?.pullRemote() ?: true
            val listsSuccess = bookListRepository?.pullRemote() ?: true
            if (blocksSuccess && listsSuccess) {
                lastListsBlocksPullAtMs = now
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to sync lists/blocks", e, tag = TAG)
        }
    }

    private fun serverSyncTarget(): ServerSyncTarget? {
        // Without a backend manager, uses the fixed server id with no URL or token overrides.
        val manager = backendManager ?: return ServerSyncTarget(
            backendId = AB_LIBRARIAN_SERVER_ID,
            apiBaseUrlOverride = null,
            authTokenOverride = null
        )
        val backends = manager.syncSources()
        // A server backend takes priority over a lite one. Returns null when neither is
        // configured.
        val serverBackend = backends.firstOrNull { it.type == BackendType.DRAROREN_SERVER }
            as? DraroRenServerBackend
        if (serverBackend != null) {
            return ServerSyncTarget(
                backendId = serverBackend.id,
                apiBaseUrlOverride = serverBackend.apiBaseUrl,
                authTokenOverride = serverBackend.authToken
            )
        }
        val liteBackend = backends.firstOrNull { it.type == BackendType.DRAROREN_LITE }
            as? DraroRenLiteBackend ?: return null
        return ServerSyncTarget(
            backendId = liteBackend.id,
            apiBaseUrlOverride = liteBackend.apiBaseUrl,
            authTokenOverride = liteBackend.authToken
        )
    }

    private fun getEventSyncCursor(syncBackendId: String): Long {
        val settings = settingsManager.settings.value
        val scopedCursor = settings.lastEventSyncTimestamps[syncBackendId]
        // Falls back to the single global cursor when this backend has no cursor of its own yet.
        return scopedCursor ?: settings.lastEventSyncTimestamp
    }

    private suspend fun updateEventSyncCursor(syncBackendId: String, timestamp: Long) {
        val settings = settingsManager.settings.value
        val updatedMap = settings.lastEventSyncTimestamps.toMutableMap().apply {
            put(syncBackendId, timestamp)
        }
        settingsManager.updateLastEventSyncTimestamps(updatedMap)

        // The global cursor is mirrored only for server cursors, so syncing a lite backend never
        // moves it.
        val isServerCursor = syncBackendId == AB_LIBRARIAN_SERVER_ID ||
            backendManager?.getConfig(syncBackendId)?.type == BackendType.DRAROREN_SERVER
        if (isServerCursor) {
            settingsManager.updateLastEventSyncTimestamp(timestamp)
        }
    }

    private fun logAdditionalSyncSources() {
        val manager = backendManager ?: return
        val liteSources = manager.syncSources().filter { it.type == BackendType.DRAROREN_LITE }
        if (liteSources.isEmpty()) return

        // Logs only when lite sources exist alongside a server.
        val hasPreferredServer = manager.syncSources().any { it.type == BackendType.DRAROREN_SERVER }
        if (hasPreferredServer) {
            Napier.i(
                "Additional sync sources not used (DraroRen Server took priority): ${liteSources.map { it.displayName }}",
                tag = TAG
            )
        }
    }

    private data class ServerSyncTarget(
        val backendId: String,
        val apiBaseUrlOverride: String?,
        val authTokenOverride: String?
    )
}
