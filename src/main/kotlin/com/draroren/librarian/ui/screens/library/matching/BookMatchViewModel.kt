/*
 * Links local books to catalogue candidates, either for one book or by stepping through a batch of
 * unmatched books. Each start method replaces the whole UI state, sets the current book and a
 * default query of title plus author, and launches a search whose results land in matchResults.
 * Accepting a candidate either writes the link at once or parks the candidate as
 * pendingConflictCandidate until the user confirms a resolved book. In batch mode, a successful
 * accept or dismiss, or a skip, goes through advanceBatch, which starts the next book's search or
 * marks the batch complete. All state lives in one MutableStateFlow that is replaced through copy,
 * and each new search cancels the previous search job.
 */
package com.draroren.librarian.ui.screens.library.matching

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.domain.matching.BookMatchService
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BookMatchViewModel(
    private val bookMatchService: BookMatchService,
    private val localBookRepository: BookRepository,
) : ViewModel() {

    /**
     * Every change replaces the value with a copy, so fields not named in copy carry over until
     * something clears them.
     */
    private val _uiState = MutableStateFlow(BookMatchUiState())
    val uiState: StateFlow<BookMatchUiState> = _uiState.asStateFlow()

    /**
     * Keeps the latest search so a new one can cancel it, so a slower earlier search cannot
     * overwrite results for a newer book or query.
     */
    private var searchJob: Job? = null

    /** Match a single book: search and display candidates for it. */
    fun startSingleMatch(book: Book) {
        // A fresh state rather than a copy drops leftover batch progress, errors and pending
        // conflicts. Example: title "Dune" with a null author gives "Dune " and then "Dune" after
        // trim.
        _uiState.value = BookMatchUiState(
            mode = MatchMode.Single,
            currentBook = book,
            searchQuery = "${book.title} ${book.author ?: ""}".trim(),
        )
        searchForMatches(book)
    }

    /**
     * Match a batch of unmatched books sequentially: the user steps through
     * each book one at a time (review, pick candidate, or skip) before
     * moving to the next.
     */
    fun startBatchMatch(books: List<Book>) {
        // Books already linked (apiId set) or dismissed earlier are left out, and the input order
        // is kept.
        val unmatched = books.filter { it.apiId == null && !it.isMatchDismissed }
        // With nothing to match, the batch is complete at once, with no current book and no
        // search.
        if (unmatched.isEmpty()) {
            _uiState.value = BookMatchUiState(
                mode = MatchMode.Batch,
                batchState = BatchMatchState(isComplete = true),
            )
            return
        }
        _uiState.value = BookMatchUiState(
            mode = MatchMode.Batch,
            batchState = BatchMatchState(
                unmatchedBooks = unmatched,
                currentIndex = 0,
                totalCount = unmatched.size,
            ),
            currentBook = unmatched.first(),
            searchQuery = "${unmatched.first().title} ${unmatched.first().author ?: ""}".trim(),
        )
        searchForMatches(unmatched.first())
    }

    /** Search with a custom query (user edited the search text). */
    fun searchWithCustomQuery(query: String) {
        // With no current book, for example after a batch completes, the call does nothing. The
        // query is stored before the search starts, so the state shows the edited text while
        // results load.
        val book = _uiState.value.currentBook ?: return
        _uiState.value = _uiState.value.copy(searchQuery = query)
        searchForMatchesWithQuery(book, query)
    }

    /**
     * Accept a match candidate. Checks for metadata conflicts first.
     * If conflicts exist, shows a resolution dialog; otherwise applies immediately.
     */
    fun acceptMatch(candidateId: Int) {
        val book = _uiState.value.currentBook ?: return
        // The candidate is looked up only among the current results. If it is not found, it is
        // null, the conflict check is skipped and the link is written by id alone.
        val candidate = _uiState.value.matchResults.find { it.candidate.id == candidateId }?.candidate

        // Nothing is written yet. The resolution dialog ends in confirmMatchWithResolution or
        // cancelConflict.
        if (candidate != null && hasConflicts(book, candidate)) {
            _uiState.value = _uiState.value.copy(pendingConflictCandidate = candidate)
            return
        }

        applyMatchDirect(book, candidateId)
    }

    /** Confirm the match after the user has resolved conflicts. */
    fun confirmMatchWithResolution(candidateId: Int, resolvedBook: Book) {
        val book = _uiState.value.currentBook ?: return
        // Clearing the pending candidate here closes the dialog before the write. isApplyingMatch
        // stays true until the success path or the catch resets it.
        _uiState.value = _uiState.value.copy(isApplyingMatch = true, pendingConflictCandidate = null)

        viewModelScope.launch {
            try {
                // Metadata and link are written before events are reassigned. If reassignEvents
                // throws, the link is already stored, an error is shown and the batch does not
                // advance.
                localBookRepository.applyMatchWithMetadata(book.id, candidateId, resolvedBook)
                bookMatchService.reassignEvents(book.id, candidateId)
                Napier.i("Match confirmed with resolution: local=${book.id} -> api=$candidateId", tag = TAG)
                // Mode is read from the state as it is after the writes finish.
                when (_uiState.value.mode) {
                    is MatchMode.Single -> _uiState.value = _uiState.value.copy(isApplyingMatch = false)
                    is MatchMode.Batch -> {
                        val batch = _uiState.value.batchState
                        advanceBatch(batch.copy(matchedCount = batch.matchedCount + 1))
                    }
                }
            } catch (e: Exception) {
                Napier.e("Failed to apply match with resolution", e, TAG)
                _uiState.value = _uiState.value.copy(
                    isApplyingMatch = false,
                    error = UserErrors.message(e),
                )
            }
        }
    }

    /** Cancel the conflict dialog without matching. */
    fun cancelConflict() {
        _uiState.value = _uiState.value.copy(pendingConflictCandidate = null)
    }

    /** Check if linking a candidate would conflict with existing book metadata. */
    private fun hasConflicts(book: Book, candidate: BookMatchCandidate): Boolean {
        // Candidate lists are joined with ", " to compare against the book's single strings.
        // Example: authors ["A", "B"] become "A, B", which must equal book.author exactly,
        // including order and spacing.
        val authorStr = candidate.author?.joinToString(", ")
        val narratorStr = candidate.narrator?.joinToString(", ")
        val seriesName = candidate.series?.firstOrNull()?.seriesName
        val seriesNumber = candidate.series?.firstOrNull()?.number
        val genresStr = candidate.genres?.joinToString(", ")

        // A null candidate field never counts as a conflict. Any non-null value that differs does,
        // including when the local field is null.
        if (candidate.title != null && candidate.title != book.title) return true
        if (authorStr != null && authorStr != book.author) return true
        if (narratorStr != null && narratorStr != book.narrator) return true
        // Only the first series entry of the candidate is compared.
        if (seriesName != null && seriesName != book.series) return true
        if (seriesNumber != null && seriesNumber != book.seriesNumber) return true
        if (genresStr != null && genresStr != book.genres.joinToString(", ")) return true
        if (candidate.description != null && candidate.description != book.description) return true
        // Both years are turned into text before comparing, and a missing candidate year is
        // skipped.
        if (candidate.year?.toString() != null && candidate.year?.toString() != book.publishedYear?.toString()) return true
        if (candidate.coverImage != null && candidate.coverImage != book.coverUrl) return true

        return false
    }

    private fun applyMatchDirect(book: Book, candidateId: Int) {
        // The flag is set before the coroutine starts. Single mode clears it on success,
        // advanceBatch clears it in batch mode, and the catch clears it on failure.
        _uiState.value = _uiState.value.copy(isApplyingMatch = true)

        viewModelScope.launch {
            try {
                // isDismissed = false clears any earlier dismissal of this book.
                localBookRepository.updateMatch(
                    bookId = book.id,
                    apiId = candidateId,
                    isDismissed = false,
                )
                bookMatchService.reassignEvents(book.id, candidateId)
                Napier.i("Match accepted: local=${book.id} -> api=$candidateId", tag = TAG)
                when (_uiState.value.mode) {
                    is MatchMode.Single -> _uiState.value = _uiState.value.copy(isApplyingMatch = false)
                    is MatchMode.Batch -> {
                        val batch = _uiState.value.batchState
                        advanceBatch(batch.copy(matchedCount = batch.matchedCount + 1))
                    }
                }
            } catch (e: Exception) {
                Napier.e("Failed to apply match", e, TAG)
                _uiState.value = _uiState.value.copy(
                    isApplyingMatch = false,
                    error = UserErrors.message(e),
                )
            }
        }
    }

    /** Skip the current book without matching. */
    fun skipCurrentBook() {
        // In Single mode there is no next book, so skipping changes nothing.
        when (_uiState.value.mode) {
            is MatchMode.Single -> {}
            is MatchMode.Batch -> {
                val batch = _uiState.value.batchState
                advanceBatch(batch.copy(skippedCount = batch.skippedCount + 1))
            }
        }
    }

    /** Dismiss match for the current book -- never prompt again. */
    fun dismissMatch() {
        val book = _uiState.value.currentBook ?: return

        // Unlike accepting, dismissing does not set isApplyingMatch. In Single mode the current book
        // stays shown after success.
        viewModelScope.launch {
            try {
                // A dismissed book has no apiId, and startBatchMatch filters it out of later
                // batches.
                localBookRepository.updateMatch(
                    bookId = book.id,
                    apiId = null,
                    isDismissed = true,
                )
                Napier.i("Match dismissed for book ${book.id}", tag = TAG)
                when (_uiState.value.mode) {
                    is MatchMode.Single -> {}
                    is MatchMode.Batch -> {
                        val batch = _uiState.value.batchState
                        advanceBatch(batch.copy(skippedCount = batch.skippedCount + 1))
                    }
                }
            } catch (e: Exception) {
                Napier.e("Failed to dismiss match", e, TAG)
                // Only the error is set here, because dismissing never raised isApplyingMatch.
                _uiState.value = _uiState.value.copy(error = UserErrors.message(e))
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Callers pass the batch with a counter already raised, but currentIndex still points at the
     * book just handled. Example: with 3 books at index 2, nextIndex 3 >= 3 ends the batch.
     * currentBook becomes null, so later accepts and custom searches are ignored.
     */
    private fun advanceBatch(updatedBatch: BatchMatchState) {
        val nextIndex = updatedBatch.currentIndex + 1
        if (nextIndex >= updatedBatch.unmatchedBooks.size) {
            _uiState.value = _uiState.value.copy(
                currentBook = null,
                matchResults = emptyList(),
                isApplyingMatch = false,
                batchState = updatedBatch.copy(isComplete = true),
            )
        } else {
            val nextBook = updatedBatch.unmatchedBooks[nextIndex]
            // Results are cleared so the previous book's candidates cannot be shown or accepted
            // while the next search runs.
            _uiState.value = _uiState.value.copy(
                currentBook = nextBook,
                batchState = updatedBatch.copy(currentIndex = nextIndex),
                matchResults = emptyList(),
                searchQuery = "${nextBook.title} ${nextBook.author ?: ""}".trim(),
                isApplyingMatch = false,
            )
            searchForMatches(nextBook)
        }
    }

    private fun searchForMatches(book: Book) {
        // isSearching is set and the error cleared at once, before the coroutine starts.
        _uiState.value = _uiState.value.copy(isSearching = true, error = null)

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                val results = bookMatchService.findMatches(book)
                _uiState.value = _uiState.value.copy(
                    matchResults = results,
                    isSearching = false,
                )
            } catch (e: Exception) {
                // A cancelled search rethrows without touching state, so isSearching stays as the
                // newer search set it.
                if (e is CancellationException) throw e
                Napier.e("Match search failed", e, TAG)
                _uiState.value = _uiState.value.copy(
                    isSearching = false,
                    error = UserErrors.message(e),
                )
            }
        }
    }

    private fun searchForMatchesWithQuery(book: Book, query: String) {
        _uiState.value = _uiState.value.copy(isSearching = true, error = null)

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                // Only the query text is sent, and the results replace the list the same way
                // findMatches results do.
                val results = bookMatchService.searchWithQuery(query)
                _uiState.value = _uiState.value.copy(
                    matchResults = results,
                    isSearching = false,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Napier.e("Custom search failed", e, TAG)
                _uiState.value = _uiState.value.copy(
                    isSearching = false,
                    error = UserErrors.message(e),
                )
            }
        }
    }

    companion object {
        /**
         * Tag passed to every Napier log call in this view model.
         */
        private const val TAG = "BookMatchViewModel"
    }
}
