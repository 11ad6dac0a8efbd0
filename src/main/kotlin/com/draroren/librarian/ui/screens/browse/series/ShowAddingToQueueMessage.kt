package com.draroren.librarian.ui.screens.browse.series

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Shows the "adding to queue" snackbar; the scope it runs in is not used. */
class ShowAddingToQueueMessage(
    private val snackbarHostState: SnackbarHostState,
    private val addingToQueueMsg: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the snackbar is dismissed or times out, so callers wait.
        snackbarHostState.showSnackbar(addingToQueueMsg)
    }
}
