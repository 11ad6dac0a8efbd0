/*
 * Fetches the queue and stores it in the UI state; exceptions are logged and leave the state
 * unchanged.
 */
package com.draroren.librarian.ui.screens.profile

import io.github.aakira.napier.Napier

internal suspend fun ProfileViewModel.loadQueue() {
    try {
        val result = bookApi.getQueue()
        // A failed or null result also keeps the previous queue, without logging.
        result.getOrNull()?.let { queueData ->
            _uiState.value = _uiState.value.copy(queue = queueData)
        }
    } catch (e: Exception) {
        Napier.e("Failed to load queue: ${e.message}", tag = "ProfileViewModel")
    }
}
