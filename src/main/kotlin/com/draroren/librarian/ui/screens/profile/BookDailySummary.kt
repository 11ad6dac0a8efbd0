/*
 * Groups one book's activity events for a single day with their total duration in milliseconds.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.compose.runtime.Immutable

/**
 * The local id and local availability default to absent, and each book starts collapsed.
 */
@Immutable
data class BookDailySummary(
    val bookId: String,
    val localBookId: Int? = null,
    val bookTitle: String,
    val coverUrl: String?,
    val localCoverPath: String?,
    val isFinished: Boolean,
    val isAvailableLocally: Boolean = false,
    val totalDurationMs: Long,
    val events: List<ProfileActivity>,
    val isExpanded: Boolean = false
)
