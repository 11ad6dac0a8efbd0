/*
 * Groups per-book summaries under one title; unlike each book, the group starts expanded.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.compose.runtime.Immutable

@Immutable
data class DailyActivitySummary(
    val title: String,
    val books: List<BookDailySummary>,
    val isExpanded: Boolean = true
)
