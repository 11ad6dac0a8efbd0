/*
 * Submits separately supplied field values for a book as a contribution and reports the outcome by
 * snackbar, without reloading the book or using a view model.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.contributions.ContributionSubmissionOutcome
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun submitEditedFields(
    pendingContributionsManager: PendingContributionsManager,
    book: Book,
    title: String,
    author: String,
    narrator: String,
    series: String,
    seriesNumber: String,
    description: String,
    genres: List<String>,
    snackbarHostState: SnackbarHostState
) {
    // Values are forwarded as given; the parameters are non-null strings, so callers supply empty
    // strings for missing fields and no orEmpty conversion happens here.
    val result = pendingContributionsManager.submitContribution(
        book = book,
        newTitle = title,
        newAuthor = author,
        newNarrator = narrator,
        newSeries = series,
        newSeriesNumber = seriesNumber,
        newDescription = description,
        newGenres = genres
    )
    // The when is used as an expression, so it must cover every outcome; a new outcome value stops
    // this compiling until a message is added.
    val message = when (result) {
        ContributionSubmissionOutcome.SUBMITTED -> getString("book_details_submitted_snackbar")
        ContributionSubmissionOutcome.QUEUED_FOR_RETRY -> getString("book_details_edit_queued_snackbar")
        ContributionSubmissionOutcome.LOCAL_ONLY -> getString("book_details_edit_saved_locally_snackbar")
        ContributionSubmissionOutcome.NO_CHANGES -> getString("book_details_no_edits_to_submit_snackbar")
    }
    snackbarHostState.showSnackbar(message)
}
