package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository,
    private val playQueueRepository: PlayQueueRepository,
) : ViewModel() {
    // State flows
    val _uiState = MutableStateFlow(LibraryUiState())

    // Job for debounced search query persistence
    private var searchUpdateJob: Job? = null

    fun setActiveQueue(queueId: String) {
        launchAndRefresh { playQueueRepository.setActiveQueue(queueId) }
    }

    fun clearActiveQueue() {
        launchAndRefresh { playQueueRepository.clearActiveQueue() }
    }

    fun addBookToQueue(
        queueId: String,
        bookId: Int,
    ) {
        addBookToQueue(bookId)
    }

    fun removeBookFromQueue(
        queueId: String,
        bookId: Int,
    ) {
        removeBookFromQueue(bookId)
    }

    fun updateSearchQuery(query: String) {
        val sanitized = query
        // Update UI state immediately for responsive typing
        _uiState.value = _uiState.value.copy(searchQuery = sanitized)

        // Debounce persisting the search query
        searchUpdateJob?.cancel()
        searchUpdateJob =
            viewModelScope.launch {
                // Each call cancels the previous job, so only a query left unchanged for 300 ms is
                // persisted; typing "abc" quickly saves only "abc".
                delay(300L)
                settingsManager.updateLibrarySearchQuery(sanitized)
            }
    }

    // Book metadata operations
    fun setBookStatus(
        bookId: Int,
        targetStatus: BookStatus,
    ) {
        viewModelScope.launch {
            try {
                // Get the book to determine duration for progress calculation
                val book = _uiState.value.books.find { it.id == bookId }
                // A book missing from the current list is treated as 1000 ms long, so Finished
                // writes 1000 and Reading writes 500.
                val durationMs = book?.durationMs ?: 1000L

                // Determine position and finished state based on target status
                // Ensure positionMs > 0 for Reading status
                val (positionMs, isFinished) =
                    when (targetStatus) {
                        BookStatus.Finished -> Pair(durationMs, true)
                        // Reading puts the position at half the duration, kept at least 1 so it
                        // never reads as NotStarted; 1000 ms gives 500, and 1 ms gives 1.
                        BookStatus.Reading ->
                            Pair(
                                (durationMs / 2).coerceAtLeast(1L).let {
                                    // Keep the position before the end of the book
                                    if (it >= durationMs) durationMs - 1 else it
                                }.coerceAtLeast(1L),
                                false,
                            )
                        BookStatus.NotStarted -> Pair(0L, false)
                    }

                bookRepository
                    .updateProgress(
                        bookId = bookId,
                        positionMs = positionMs,
                        isRead = null,
                        isFinished = isFinished,
                    ).onFailure { e ->
                        _uiState.value =
                            _uiState.value.copy(
                                error = UserErrors.message(e),
                            )
                    }
            } catch (e: Exception) {
                // Thrown errors and failed results both end up as the same user-facing error in UI
                // state.
                _uiState.value =
                    _uiState.value.copy(
                        error = UserErrors.message(e),
                    )
            }
        }
    }

    /**
     * Text-like sorts, including FOLDER, default to A–Z, while date and progress sorts default to
     * newest or most-progressed first.
     */
    private fun defaultSortDirection(sort: BookSort): SortDirection =
        when (sort) {
            BookSort.TITLE, BookSort.AUTHOR, BookSort.SERIES -> SortDirection.ASCENDING
            BookSort.DOWNLOAD_DATE, BookSort.PROGRESS -> SortDirection.DESCENDING
            BookSort.FOLDER -> SortDirection.ASCENDING
        }

    fun updateBookMetadata(updatedBook: Book) {
        viewModelScope.launch {
            try {
                bookRepository
                    .updateBookLocally(updatedBook)
                    .onSuccess {
                        Napier.i("Updated book metadata for ${updatedBook.title}", tag = "LibraryViewModel")
                    }.onFailure { e ->
                        Napier.w("Failed to update metadata for ${updatedBook.title}: ${e.message}", tag = "LibraryViewModel")
                    }
            } catch (e: Exception) {
                // Failures here are only logged; UI state is never updated.
                Napier.e("Error updating book metadata: ${e.message}", e, "LibraryViewModel")
            }
        }
    }

    // Only user-scoped tags are applied; they are trimmed, blanks dropped and
    // duplicates removed case-insensitively.
    fun updateBookTags(
        book: Book,
        tags: List<String>,
        scope: String = "user",
    ) {
        // Any other scope returns without changing the book.
        if (scope != "user") return
        // Trimming happens before blank filtering and de-duplication, and the first spelling wins;
        // [" Sci-Fi", "sci-fi ", " "] becomes ["Sci-Fi"].
        val normalizedTags =
            tags
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }

        updateBookMetadata(
            book.copy(
                userGenres = normalizedTags,
            ),
        )
    }

}
