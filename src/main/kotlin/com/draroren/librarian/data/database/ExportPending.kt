package com.draroren.librarian.data.database

/**
 * Minimal {bookId, seq} candidate surfaced from the export_pending queue.
 */
data class ExportPending(
    val bookId: Int,
    val seq: Long,
)
