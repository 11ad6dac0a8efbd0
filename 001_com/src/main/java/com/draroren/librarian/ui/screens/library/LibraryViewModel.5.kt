package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.AppConfig
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val localLibraryCombiner: LocalLibraryCombiner,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())

    private var periodicRefreshJob: Job? = null

    // ---- Book combining methods ----

    /**
     * Combine several books into one book with the given metadata and refresh the
     * library when that succeeds.
     */
    suspend fun combineBooks(
        books: List<Book>,
        title: String,
        author: String?,
        series: String?,
        seriesNumber: String?
    ): Result<Book> {
        // Get source directories for the books
        val sourceDirs = books.mapNotNull { it.contentPath }

        // Combine locally
        val result = localLibraryCombiner.combine(
            sourceDirs,
            title,
            author,
            series,
            seriesNumber
        )

        // Books without a contentPath were dropped above, so the combiner may get fewer
        // directories than books, or none at all. The library is refreshed only when the combine
        // succeeds.
        if (result.isSuccess) {
            // Refresh library to show the new combined book
            refreshLibrary()
        }

        // The result is passed back unchanged so callers can show a failure; a failed combine
        // leaves the book list as it was.
        return result
    }

    /**
     * Uncombine a combined book back into subordinate books.
     */
    suspend fun uncombineBook(book: Book): Result<Unit> {
        val result = localLibraryCombiner.uncombine(book)

        if (result.isSuccess) {
            // Refresh library to show separated books
            refreshLibrary()
        }

        return result
    }

    /**
     * Unsplit a book back into its original form.
     */
    suspend fun unsplitBook(book: Book): Result<Unit> {
        val result = localLibraryCombiner.unsplit(book)

        if (result.isSuccess) {
            // Refresh library to show restored book
            refreshLibrary()
        }

        return result
    }

    /**
     * Periodic refresh is not started; any running refresh job is cancelled.
     */
    fun startPeriodicRefresh() {
        // Cancelling and nulling the job makes repeated start or stop calls harmless.
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
    }

    /**
     * Stop the periodic background refresh.
     */
    fun stopPeriodicRefresh() {
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
    }

    /**
     * Clean up coroutines when ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        stopPeriodicRefresh()
    }

    fun clearError() {
        // copy keeps the books and the loading flag; only the error is reset.
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Sync the library, identify newly added books when browsing is enabled,
     * then reload all books into the UI state.
     */
    fun syncLibrary() {
        viewModelScope.launch {
            try {
                // A failed sync result counts as no new books, so identification is skipped but
                // the reload below still runs.
                val newBookIds = bookRepository.syncLibrary().getOrElse { emptyList() }
                // Identify any books that were just added for the first time
                if (newBookIds.isNotEmpty() && AppConfig.enableBrowse) {
                    identifyNewBooks(newBookIds)
                }
            } catch (e: Exception) {
                // Exceptions from the sync or from identification are logged and swallowed so they
                // don't skip the reload.
                Napier.w("syncLibrary failed: ${e.message}", tag = TAG)
            }
            // Always reload the books afterwards, even when the sync failed
            val books = bookRepository.getAllBooks().getOrElse { emptyList() }
            // isLoading is cleared only here. A failed getAllBooks replaces the previous list with
            // an empty one.
            _uiState.value = _uiState.value.copy(books = books, isLoading = false)
        }
    }

    companion object {
        private const val TAG = "LibraryViewModel"
    }
}
