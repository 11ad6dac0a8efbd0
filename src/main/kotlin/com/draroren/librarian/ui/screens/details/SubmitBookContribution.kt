/*
 * Submits a book's edited field values as a contribution, reloads the book in the view model, then
 * shows a snackbar message chosen by the submission outcome.
 */
package com.draroren.librarian.ui.screens.details

import androidx.compose.material3.SnackbarHostState
import com.draroren.librarian.domain.contributions.ContributionSubmissionOutcome
import com.draroren.librarian.domain.contributions.PendingContributionsManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString

internal suspend fun submitBookContribution(
    pendingContributionsManager: PendingContributionsManager,
    book: Book,
    updatedBook: Book,
    viewModel: BookDetailsViewModel,
    snackbarHostState: SnackbarHostState
) {
    // The manager receives both the original book and the new values; nullable fields of the
    // edited copy are sent as empty strings.
    val result = pendingContributionsManager.submitContribution(
        book = book,
        newTitle = updatedBook.title,
        newAuthor = updatedBook.author.orEmpty(),
        newNarrator = updatedBook.narrator.orEmpty(),
        newSeries = updatedBook.series.orEmpty(),
        newSeriesNumber = updatedBook.seriesNumber.orEmpty(),
        newDescription = updatedBook.description.orEmpty(),
        newGenres = updatedBook.genres
    )
    // The reload runs after every submission, whatever the outcome; book.id is passed as both the
    // first and third argument.
    viewModel.loadBook(book.id, book.apiId, book.id)
    // Each of the four outcomes maps to its own message, for example QUEUED_FOR_RETRY shows the
    // queued text rather than the submitted one.
    val message = when (result) {
        ContributionSubmissionOutcome.SUBMITTED -> getString("book_details_submitted_snackbar")
        ContributionSubmissionOutcome.QUEUED_FOR_RETRY -> getString("book_details_edit_queued_snackbar")
        ContributionSubmissionOutcome.LOCAL_ONLY -> getString("book_details_edit_saved_locally_snackbar")
        ContributionSubmissionOutcome.NO_CHANGES -> getString("book_details_no_edits_to_submit_snackbar")
    }
    snackbarHostState.showSnackbar(message)
}
