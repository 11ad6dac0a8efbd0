/*
 * Bundles a book id and title with an optional position in milliseconds.
 */
package com.draroren.librarian.ui.screens.statistics

data class PendingActivityPlayback(
    val bookId: Int,
    val positionMs: Long?,
    val bookTitle: String
)
