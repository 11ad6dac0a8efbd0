package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.library.AddToLibraryUseCase
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** How often the monitor re-checks that the backend's session is still valid. */
private const val SESSION_CHECK_INTERVAL_MS = 60_000L

/**
 * Pages through a connected [BrowseableBackend] library (Audiobookshelf, Plex, Jellyfin) and adds
 * books to the local library, like [DriveLibraryViewModel] does for cloud drives.
 */
class ThirdPartyBrowseViewModel(
    val backendId: String,
    private val backendManager: BackendManager,
    private val addToLibraryUseCase: AddToLibraryUseCase,
    private val bookRepository: BookRepository,
    private val downloadManager: DownloadManager,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loadJob: Job? = null

    private val _books = MutableStateFlow<List<ThirdPartyBook>>(emptyList())
    val books: StateFlow<List<ThirdPartyBook>> = _books.asStateFlow()

    /** Third-party book id → the local [Book] created when it was added. */
    private val _addedBooks = MutableStateFlow<Map<String, Book>>(emptyMap())
    val addedBooks: StateFlow<Map<String, Book>> = _addedBooks.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private var page = 0

    private fun backend(): BrowseableBackend? =
        backendManager.connectedBackends.value.firstOrNull { it.id == backendId } as? BrowseableBackend

    /** Display name of this backend, for titles and messages. */
    val backendDisplayName: String
        get() = backendManager.connectedBackends.value.firstOrNull { it.id == backendId }?.displayName ?: backendId

    /** Load the first page, or the next one when [append] is true. */
    fun loadBooks(append: Boolean = false) {
        if (append && (!_hasMore.value || _isLoading.value)) return
        loadJob?.cancel()
        loadJob = scope.launch {
            _isLoading.value = true
            _error.value = null
            val b = backend()
            if (b == null) {
                _error.value = "$backendDisplayName is not connected."
                _isLoading.value = false
                return@launch
            }
            val nextPage = if (append) page + 1 else 0
            b.browseBooks(nextPage, _searchQuery.value.ifBlank { null })
                .onSuccess { result ->
                    page = nextPage
                    _books.value = if (append) _books.value + result else result
                    _hasMore.value = result.isNotEmpty()
                    // Books added on an earlier visit keep their mark: their rows carry the id the add gave them.
                    val marks = result.mapNotNull { book ->
                        bookRepository.getBook(BookIdGenerator.generateId(book.backendId, book.id)).getOrNull()?.let { book.id to it }
                    }
                    _addedBooks.update { it + marks }
                }
                .onFailure { _error.value = UserErrors.message(it) }
            _isLoading.value = false
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        loadBooks()
    }

    /** The library holds downloaded books, so an added book is handed to the download manager. */
    fun addToLibrary(book: ThirdPartyBook) {
        scope.launch {
            addToLibraryUseCase.addThirdPartyBook(book)
                .onSuccess { added ->
                    _addedBooks.update { it + (book.id to added) }
                    downloadManager.startDownload(added).onFailure { _error.value = UserErrors.message(it) }
                }
                .onFailure { e ->
                    Napier.e("Failed to add '${book.title}' to library", e)
                    _error.value = UserErrors.message(e)
                }
        }
    }

    /**
     * Re-checks the backend's connection every minute while the browse screen is shown and
     * reports an expired session as an error. The caller cancels the returned job.
     */
    fun startSessionTimeoutMonitor(): Job = scope.launch {
        while (isActive) {
            delay(SESSION_CHECK_INTERVAL_MS)
            val source = backendManager.connectedBackends.value.firstOrNull { it.id == backendId } ?: continue
            runCatching { source.refreshConnectionState() }
            if (!source.isConnected.value) _error.value = "$backendDisplayName session expired. Reconnect it in Settings."
        }
    }

    fun clearError() {
        _error.value = null
    }

    /** Cancel running loads and forget the listing, so the next visit starts fresh. */
    fun resetAndCancel() {
        scope.coroutineContext.cancelChildren()
        page = 0
        _books.value = emptyList()
        _hasMore.value = true
        _isLoading.value = false
        _error.value = null
    }

    /** End this view model: nothing runs after it. */
    fun close() {
        scope.cancel()
    }
}
