package com.draroren.librarian.ui.screens.goals

/** All values chosen in the goal form. */
private data class GoalFormSelection(
    val periodType: String,
    val metric: String,
    val targetMinutes: Int,
    val genreId: Int?,
    val playlistId: Int?,
    val seriesId: Int?,
    val authorId: Int?,
    val authorName: String?,
    val bookId: Int?,
    val bookTitle: String?,
    val bookAuthor: String?,
    val startDate: String?,
    val endDate: String?,
)
