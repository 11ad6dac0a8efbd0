package com.draroren.librarian.domain.backend

/**
 * Capability: backends that can serve per-user listening statistics.
 */
interface ListeningStatsBackend : BackendSource {

    /** The listening statistics for the authenticated user; a connection or
     *  parse failure comes back as `Result.failure`. */
    suspend fun getBackendListeningStats(): Result<BackendListeningStats?>
}
