package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val playQueueRepository: PlayQueueRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LibraryUiState())

    fun ensureQueueInitialized() {
        viewModelScope.launch {
            runCatching {
                ensureActiveQueue()
                // Runs after ensureActiveQueue so the refreshed state includes a queue created by
                // that call.
                refreshQueueState()
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("ensureQueueInitialized failed: ${e.message}", e, tag = TAG)
            }
        }
    }

    fun replaceQueue(bookIds: List<Int>, startIndex: Int = 0) {
        viewModelScope.launch {
            runCatching {
                val queue = ensureActiveQueue()
                // Clamps startIndex into range, e.g. 7 with three ids gives 2 and -1 gives 0. An
                // empty bookIds list makes this throw, so the failure is logged and the stored
                // queue is left unchanged.
                val safeIndex = startIndex.coerceIn(bookIds.indices)
                val updated =
                    queue.copy(
                        bookIds = bookIds,
                        currentIndex = safeIndex,
                        updatedAt = PlatformTime.currentTimeMillis(),
                    )
                playQueueRepository.updateQueue(updated)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("replaceQueue failed: ${e.message}", e, tag = TAG)
            }
        }
    }

    fun addUserNoteToQueue(
        title: String,
        author: String?,
        note: String?,
    ) {
        viewModelScope.launch {
            runCatching {
                val queue = ensureActiveQueue()
                val updatedQueue = queue.addUserNote(title, author, note)
                playQueueRepository.updateQueue(updatedQueue)
                refreshQueueState()
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("addUserNoteToQueue failed: ${e.message}", e, tag = TAG)
            }
        }
    }

    companion object {
        private const val TAG = "LibraryViewModel"
    }
}
