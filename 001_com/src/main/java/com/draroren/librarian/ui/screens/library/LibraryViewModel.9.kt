package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val playQueueRepository: PlayQueueRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(LibraryUiState())

    fun addBookToQueue(bookId: Int, playImmediately: Boolean = false) {
        viewModelScope.launch {
            try {
                val activeQueue = ensureActiveQueue()
                // Removing before adding moves an already-queued book to the end instead of
                // listing it twice, provided removeBook drops its existing entry.
                val updatedQueue = activeQueue.removeBook(bookId).addBook(bookId).let { queue ->
                    if (playImmediately) {
                        // lastIndex points at the added book only while addBook appends at the
                        // end.
                        queue.copy(currentIndex = queue.bookIds.lastIndex)
                    } else queue
                }.copy(updatedAt = PlatformTime.currentTimeMillis())
                playQueueRepository.updateQueue(updatedQueue)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; other failures are only logged.
                if (e is CancellationException) throw e
                Napier.e("addBookToQueue failed: ${e.message}", e, TAG)
            }
        }
    }

    fun setQueueCurrentBook(bookId: Int) {
        viewModelScope.launch {
            try {
                // If no queue exists, one is created here; it may not contain bookId, in which
                // case nothing is saved or refreshed.
                val activeQueue = playQueueRepository.getActiveQueue() ?: ensureActiveQueue()
                val index = activeQueue.bookIds.indexOf(bookId)
                // indexOf returns -1 for a book not in the queue.
                if (index >= 0) {
                    playQueueRepository.updateQueue(activeQueue.setCurrentIndex(index))
                    refreshQueueState()
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("setQueueCurrentBook failed: ${e.message}", e, TAG)
            }
        }
    }

    companion object {
        private const val TAG = "LibraryViewModel"
    }
}
