package com.draroren.librarian.domain.sync

/**
 * End-to-end result of a folder-sync round.
 */
data class LightweightSyncReport(
    val eventsIngested: Int = 0,
    val eventsPushed: Int = 0,
    val errors: List<String> = emptyList(),
) {
    /**
     * Checks only the error list; counts may be nonzero too.
     */
    val hasErrors: Boolean get() = errors.isNotEmpty()
}
