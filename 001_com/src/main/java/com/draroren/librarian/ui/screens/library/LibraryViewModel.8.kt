package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.RemoteBookInfo
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val remoteBookRepository: BookRepository,
    private val playQueueRepository: PlayQueueRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())

    fun addApiBookToQueue(apiBookId: Int, title: String, author: String?, coverUrl: String?) {
        viewModelScope.launch {
            // Reads the current UI snapshot; a book already in the library is queued by its local
            // id instead of as a remote entry.
            val localBook = _uiState.value.books.firstOrNull { it.apiId == apiBookId }
            if (localBook != null) {
                addBookToQueue(localBook.id)
                return@launch
            }

            try {
                val queue = ensureActiveQueue()
                playQueueRepository.updateQueue(
                    queue.addRemoteBook(
                        RemoteBookInfo(
                            apiId = apiBookId,
                            title = title,
                            author = author,
                            coverUrl = coverUrl,
                        ),
                    ),
                )
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation must propagate so the coroutine stops; catching Throwable would
                // otherwise swallow it.
                if (e is CancellationException) throw e
                Napier.e("addApiBookToQueue failed: ${e.message}", tag = "LibraryViewModel", throwable = e)
            }
        }
    }

    fun addSeriesBooksToQueue(seriesId: Int) {
        viewModelScope.launch {
            try {
                // Only page 1 is requested, with at most 100 books.
                val booksResponse = remoteBookRepository.getBooksBySeries(seriesId, page = 1, limit = 100)
                val allBooks = booksResponse.allBooks
                // An empty series returns before any active queue is ensured.
                if (allBooks.isEmpty()) return@launch

                // Books without an apiId are left out; if two share one, toMap keeps the last.
                val localBooksByApiId = _uiState.value.books
                    .mapNotNull { book ->
                        book.apiId?.let { apiId -> apiId to book }
                    }
                    .toMap()

                // Books already in the library are queued by their local id, the rest as remote entries.
                var queue = ensureActiveQueue()
                allBooks.forEach { bookDto ->
                    val book = bookDto.toDomainModel()
                    // With no apiId, the book's own id serves as the API id.
                    val apiBookId = book.apiId ?: book.id
                    val localBook = localBooksByApiId[apiBookId]

                    // Each add returns the queue the next step builds on, so only one update is
                    // written after the loop.
                    queue = if (localBook != null) {
                        queue.addBook(localBook.id)
                    } else {
                        queue.addRemoteBook(
                            RemoteBookInfo(
                                apiId = apiBookId,
                                title = book.title,
                                author = book.author,
                                coverUrl = book.coverUrl.takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                }

                playQueueRepository.updateQueue(queue)
                refreshQueueState()
            } catch (e: Exception) {
                Napier.e("addSeriesBooksToQueue failed: ${e.message}", tag = "LibraryViewModel")
            }
        }
    }

    companion object
}
