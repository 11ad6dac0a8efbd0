package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryViewModel : ViewModel() {

    private val bookRepository: BookRepository = RepositoryProvider.getBookRepository()
    private val playQueueRepository: PlayQueueRepository = RepositoryProvider.getPlayQueueRepository()

    private val suppressBookObserver = MutableStateFlow(false)

    private val _uiState = MutableStateFlow(LibraryUiState())

    private suspend fun identifyNewBooks(newBookIds: List<Int>) {
        // Filter to only books that haven't been identified yet
        val books = newBookIds.mapNotNull { bookId ->
            bookRepository.getBook(bookId).getOrNull()
        }.filter { book -> book.apiId == null }

        // All ids were missing or already had an apiId, so the batch fetch is skipped.
        if (books.isEmpty()) {
            return
        }

        Napier.i(
            "Batch fetching server metadata for ${books.size} new books",
            tag = "LibraryViewModel",
        )

        // Fetch server metadata for all candidates in one batch; a failure yields no updates
        val metadataResponse = bookRepository.batchFetchMetadata(books).getOrDefault(emptyList())

        // The flag stays raised for the whole batch of writes; the finally block drops it back to
        // false even if the loop throws.
        suppressBookObserver.value = true
        try {
            for (book in metadataResponse) {
                // Each save is wrapped separately so one failing book is logged and skipped
                // without aborting the rest of the batch.
                val update = runCatching { bookRepository.updateFromServer(book) }
                update.onFailure { error ->
                    Napier.w(
                        message = "Failed to save book ${book.title}: ${error.message}",
                        tag = "LibraryViewModel",
                    )
                }
            }
        } finally {
            suppressBookObserver.value = false
        }
    }

    /**
     * Checks in order: the active queue, then the first stored queue, then a new empty one.
     */
    private suspend fun ensureActiveQueue(): PlayQueue {
        // Check if there's already an active queue
        val active = playQueueRepository.getActiveQueue()
        if (active != null) {
            return active
        }

        // Try to get any existing queue
        val anyQueue = playQueueRepository.getAllQueues().firstOrNull()
        if (anyQueue != null) {
            playQueueRepository.setActiveQueue(anyQueue.id)
            // setActiveQueue only updates storage, so the copy makes the returned object match it.
            return anyQueue.copy(isActive = true)
        }

        // Create a new default queue
        val newQueue = playQueueRepository.createQueue("Listening Queue", emptyList())
        playQueueRepository.setActiveQueue(newQueue.id)
        return newQueue.copy(isActive = true)
    }

    private suspend fun refreshQueueState() {
        val activeQueue = playQueueRepository.getActiveQueue()
        // The fallback queue is shown but not marked active; with no queues, playQueues becomes
        // empty.
        val anyQueue = activeQueue ?: playQueueRepository.getAllQueues().firstOrNull()
        _uiState.value = _uiState.value.copy(
            activeQueue = anyQueue,
            currentQueue = anyQueue,
            playQueues = listOfNotNull(anyQueue),
        )
    }

    companion object
}
