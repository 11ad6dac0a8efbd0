package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the LibraryViewModel class: the queue actions (clear, create,
// update and delete) and the helper that runs each action and then refreshes the queue state.
// Members used here but declared elsewhere in the class:
//   private suspend fun ensureActiveQueue(): PlayQueue
//   private suspend fun refreshQueueState()
class LibraryViewModel(
    private val playQueueRepository: PlayQueueRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())

    fun clearQueue() {
        viewModelScope.launch {
            try {
                // With no active queue nothing is written and the state is not refreshed.
                val activeQueue = playQueueRepository.getActiveQueue() ?: return@launch
                playQueueRepository.updateQueue(
                    activeQueue.copy(
                        audiobookIds = emptyList(),
                        currentIndex = 0,
                        updatedAt = PlatformTime.currentTimeMillis(),
                    )
                )
                refreshQueueState()
            } catch (e: Throwable) {
                // Rethrowing cancellation lets the coroutine stop when the scope is cancelled;
                // catching it here would log it as a failure and keep going.
                if (e is CancellationException) throw e
                Napier.e("clearQueue failed: ${e.message}", e, TAG)
            }
        }
    }

    /**
     * The refresh runs only if block completes; any other failure is logged and not rethrown, so
     * the state is not refreshed after a failed action.
     */
    private fun launchAndRefresh(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                refreshQueueState()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("launchAndRefresh failed: ${e.message}", e, TAG)
            }
        }
    }

    private fun loadQueuesLegacy() {
        // No queue work of its own; launchAndRefresh refreshes the queue state afterwards.
        launchAndRefresh { }
    }

    fun createQueue(name: String, bookIds: List<Int>) {
        launchAndRefresh {
            // Rather than adding a queue, this replaces the active queue's book list and restarts
            // it at index 0.
            val active = ensureActiveQueue()
            playQueueRepository.updateQueue(
                active.copy(
                    audiobookIds = bookIds,
                    currentIndex = 0,
                    updatedAt = PlatformTime.currentTimeMillis(),
                )
            )
        }
    }

    fun updateQueue(queue: PlayQueue) {
        // Whatever name the caller passes is replaced with the fixed one.
        launchAndRefresh { playQueueRepository.updateQueue(queue.copy(name = "Listening Queue")) }
    }

    fun deleteQueue(queueId: String) {
        launchAndRefresh {
            val active = playQueueRepository.getActiveQueue()
            if (active?.id == queueId) {
                // The active queue is cleared rather than deleted.
                clearQueue()
            } else {
                playQueueRepository.deleteQueue(queueId)
            }
        }
    }

    companion object {
        private const val TAG = "LibraryViewModel"
    }
}
