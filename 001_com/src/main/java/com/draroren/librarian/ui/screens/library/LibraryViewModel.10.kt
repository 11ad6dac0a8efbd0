package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val playQueueRepository: PlayQueueRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())
    fun removeBookFromQueue(bookId: Int) {
        viewModelScope.launch {
            try {
                // With no active queue, there is nothing to remove and nothing is written.
                val queue = playQueueRepository.getActiveQueue() ?: return@launch
                val updated = queue.removeBook(bookId)
                playQueueRepository.updateQueue(updated)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; any other failure is only logged
                if (e is CancellationException) throw e
                Napier.e("removeBookFromQueue failed: ${e.message}", e, TAG_LIBRARY)
            }
        }
    }

    fun moveQueueItem(bookId: Int, delta: Int) {
        viewModelScope.launch {
            try {
                val queue = playQueueRepository.getActiveQueue() ?: ensureActiveQueue()
                val fromIndex = queue.bookIds.indexOf(bookId)
                // A book not in the queue is ignored.
                if (fromIndex == -1) return@launch
                // Clamps the target to the queue bounds, so an oversized delta stops at the first
                // or last slot. For example, with 3 books, fromIndex 1 and delta 5 give toIndex 2.
                val toIndex = (fromIndex + delta).coerceIn(0, queue.bookIds.lastIndex)
                // A move that lands where it started skips the write and the refresh.
                if (toIndex == fromIndex) return@launch
                val updated = queue.moveBook(fromIndex, toIndex)
                playQueueRepository.updateQueue(updated)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; any other failure is only logged
                if (e is CancellationException) throw e
                Napier.e("moveQueueItem failed: ${e.message}", e, TAG_LIBRARY)
            }
        }
    }

    companion object {
        private const val TAG_LIBRARY = "LibraryViewModel"
    }

}
