package com.draroren.librarian.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.local.LocalNode
import com.draroren.librarian.domain.local.LocalScanner
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.UserErrors

import kotlinx.coroutines.delay

internal suspend fun deleteBookAndReload(
    node: LocalNode?,
    book: Book?,
    libraryViewModel: LibraryViewModel,
    localScanner: LocalScanner,
    fileVm: FileLibraryViewModel,
    snackbarHostState: SnackbarHostState,
    fileState: State<FileLibraryState>
) {
    // Exceptions from these calls are shown as snackbars instead of propagating to the caller.
    try {
        // Prefer inferred book when available; otherwise use the provided book; finally delete-by-path.
        val inferredBookId = node?.inferredBook?.id ?: book?.id

        // Delete-by-path is used only when a node exists and neither id is known. With no node and
        // no book, the failure is shown as a snackbar.
        val res = when {
            // No book id, but we have a node → delete by path.
            node != null && inferredBookId == null -> libraryViewModel.deleteBookByPath(node.path)
            // Concrete id to delete.
            inferredBookId != null -> libraryViewModel.deleteBook(inferredBookId)
            // Nothing to delete.
            else -> Result.failure(IllegalStateException("Nothing to delete"))
        }

        if (res.isSuccess) {
            delay(100)
            // Reload current directory contents.
            localScanner.clearCache()
            // The scanner cache is cleared before reloading the current path, so the listing is
            // rebuilt after the deletion.
            fileVm.load(fileState.value.currentPath, true, true)
        } else {
            // Surface domain error to the user.
            snackbarHostState.showSnackbar(
                UserErrors.message(res.exceptionOrNull())
            )
        }
    } catch (e: Exception) {
        // Catch any unexpected errors during deletion
        snackbarHostState.showSnackbar(
            UserErrors.message(e)
        )
    }
}
