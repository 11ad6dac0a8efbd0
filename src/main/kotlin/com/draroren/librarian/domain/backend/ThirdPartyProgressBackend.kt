/*
 * Declares progress pull and push for a backend source, both returning Result so that failures
 * come back as values instead of being thrown.
 */
package com.draroren.librarian.domain.backend

interface ThirdPartyProgressBackend : BackendSource {
    /**
     * Defaults to enabled unless an implementation overrides it.
     */
    val isProgressSyncEnabled: Boolean
        get() = true

    suspend fun pullProgress(itemIds: List<String>): Result<Map<String, ThirdPartyProgress>>

    suspend fun pushProgress(
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        isFinished: Boolean
    ): Result<Unit>
}
