package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val remoteBookRepository: com.draroren.librarian.data.repository.BookRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())

    companion object

    fun toggleRead(book: Book) {
        val newIsRead = !book.isRead
        val updated = book.copy(isRead = newIsRead)
        viewModelScope.launch {
            // Optimistic UI update
            _uiState.value = _uiState.value.let { state ->
                state.copy(books = state.books.map { if (it.id == book.id) updated else it })
            }
            // Persist locally
            val localResult = bookRepository.updateFromServer(updated)
            // If the local write fails, restore the original book and skip the server sync, so the
            // UI matches storage.
            if (localResult.isFailure) {
                Napier.w("Failed to persist read status for ${book.title}: ${localResult.exceptionOrNull()?.message}", tag = "LibraryViewModel")
                // Revert optimistic update
                _uiState.value = _uiState.value.let { state ->
                    state.copy(books = state.books.map { if (it.id == book.id) book else it })
                }
                return@launch
            }
            // Sync to server
            val remoteId = book.apiId ?: book.id
            // A server failure is only logged; the local and UI state keep the new value.
            remoteBookRepository.markBookRead(remoteId, newIsRead).onFailure { error ->
                Napier.w("Failed to sync read status for ${book.title}: ${error.message}", tag = "LibraryViewModel")
            }
        }
    }

    suspend fun deleteBook(bookId: Int): Result<Unit> {
        return withContext(Dispatchers.Default) {
            // Flag the id as deleting before any work, so the UI can show progress while the
            // delete runs.
            _uiState.update { it.copy(deletingBookIds = it.deletingBookIds + bookId) }

            try {
                try {
                    Napier.i("Deleting book with id=$bookId", tag = "LibraryViewModel")

                    val localBook = bookRepository.getBook(bookId).getOrNull()
                    if (localBook == null) {
                        Napier.w("Book $bookId not found in database", tag = "LibraryViewModel")
                        // A missing book is thrown and turned into a failure result by the catch
                        // below.
                        throw IllegalStateException("Book not found")
                    }

                    // Use local deleteBook method which handles duplicates
                    val localResult = bookRepository.deleteBook(bookId, deleteRemote = true)
                    if (localResult.isFailure) {
                        val error = UserErrors.message(localResult.exceptionOrNull())
                        Napier.e("Failed to delete book $bookId: $error", tag = "LibraryViewModel")
                        throw localResult.exceptionOrNull() ?: Exception("Delete failed")
                    }

                    Napier.i("Successfully deleted book $bookId and its duplicates", tag = "LibraryViewModel")

                    // Remove from UI state
                    _uiState.update {
                        // Drop the row and clear its deleting flag in one update, so no state
                        // shows one change without the other.
                        it.copy(
                            books = it.books.filterNot { b -> b.id == bookId },
                            deletingBookIds = it.deletingBookIds - bookId
                        )
                    }

                    Result.success(Unit)
                } catch (t: Throwable) {
                    // Rethrow cancellation so it is not logged and returned as an ordinary delete
                    // failure.
                    if (t is CancellationException) throw t
                    Napier.e("deleteBook failed: ${t.message}", t, "LibraryViewModel")
                    Result.failure(t)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(deletingBookIds = it.deletingBookIds - bookId) }
                Result.failure(e)
            }
        }
    }
}
