/*
 * One listening interval for a book, with optional title and start position.
 */
package com.draroren.librarian.ui.screens.profile

data class ListeningSpan(
    val bookId: Int,
    val bookTitle: String?,
    val startTimeMs: Long,
    val durationMs: Long,
    val startPositionMs: Long?,
)
