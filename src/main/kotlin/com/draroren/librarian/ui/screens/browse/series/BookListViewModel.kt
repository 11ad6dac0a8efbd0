/*
 * Drives a series book list screen by holding one BookListUiState in a StateFlow that every method
 * reads, copies and writes back. initialize fixes the series, starts loading tag options, and then
 * restores saved filters before loading the series' favorite flag and its books. Books arrive page
 * by page from BookRepository. allBooks keeps the unfiltered result, and books is rebuilt from it
 * by sorting and then searching. Filter choices and scroll positions are stored in SettingsManager
 * under keys built from seriesId. Favorite and read toggles update the state first and undo the
 * change when the repository call fails.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState
import com.draroren.librarian.ui.screens.browse.mergeTagOptions
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * BookListViewModel - ViewModel for browsing books in a series
 */
class BookListViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager
) : ViewModel() {

    /**
     * Single source of screen state, and every update replaces it with a copy. Coroutines launched
     * here read and write it concurrently, so each write starts from the latest value.
     */
    private val _uiState = MutableStateFlow(BookListUiState())
    val uiState: StateFlow<BookListUiState> = _uiState.asStateFlow()

    /**
     * Stays 0 until initialize runs, and filterKey, scrollStateKey and every repository call read
     * it.
     */
    private var seriesId: Int = 0
    /**
     * Holds the running book load so that a newer load can cancel it.
     */
    private var loadBooksJob: Job? = null
    /**
     * This key includes seriesId, so each series reads and writes its own scroll
     * position.
     */
    private val scrollStateKey get() = "book_list_$seriesId"

    /**
     * Initialize the list with series info
     */
    fun initialize(seriesId: Int, seriesName: String, initialGenreId: Int? = null) {
        // Set before anything is launched, because the launched work builds its keys and requests
        // from this field.
        this.seriesId = seriesId
        // Resets the filters, so a previous series' filters do not carry over when no saved state
        // exists.
        _uiState.value = _uiState.value.copy(
            seriesName = seriesName,
            filters = BrowseFilterState()
        )
        // Runs in its own coroutine alongside the loads below, and loadBooks merges into whatever
        // tag options have arrived by then.
        loadAllTags()
        viewModelScope.launch {
            // Awaited before loadData, so the first book request already uses the restored
            // filters.
            loadSavedFilterState()
            loadData()
        }
    }

    private suspend fun loadSavedFilterState() {
        try {
            // Takes one snapshot of the settings rather than following later changes.
            val settings = settingsManager.settings.first()
            settings.browseFilterStates[filterKey()]?.let { serialized ->
                _uiState.value = _uiState.value.copy(
                    filters = BrowseFilterState.deserialize(serialized)
                )
            }
        } catch (e: Exception) {
            // Settings unavailable — keep the current filters
        }
    }

    private fun saveFilterState() {
        viewModelScope.launch {
            // Fire-and-forget: the write is not awaited before the book reload in cycleFilter
            // starts.
            settingsManager.updateBrowseFilterState(
                filterKey(),
                _uiState.value.filters.serialize(),
            )
        }
    }

    private fun filterKey(): String = "book_list_filters_$seriesId"

    private fun loadAllTags() {
        viewModelScope.launch {
            try {
                // Each tag becomes an option whose id comes from tagFilterId, so for example
                // "Sci-Fi" gets the id "tag:sci-fi".
                val tagOptions = bookRepository.getAllTags().map { tag ->
                    BrowseFilterOption(
                        id = tagFilterId(tag.name),
                        label = tag.name,
                        count = tag.count,
                    )
                }
                _uiState.value = _uiState.value.copy(tagOptions = tagOptions)
            } catch (e: Exception) {
                // Keep the current tag options
            }
        }
    }

    fun cycleFilter(option: BrowseFilterOption) {
        // The filter state decides how the tapped option changes, and the result is saved and then
        // used to query again.
        _uiState.value = _uiState.value.copy(filters = _uiState.value.filters.cycle(option))
        saveFilterState()
        loadBooks()
    }

    /**
     * Save scroll state for restoration
     */
    fun saveScrollState(index: Int, offset: Int) {
        viewModelScope.launch {
            // Not awaited, so a quick read-back through getSavedScrollState may still see the old
            // position.
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Returns (index, offset), and a series with no saved position gets (0, 0).
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val scrollPosition = settings.scrollPositions[scrollStateKey]
        return Pair(
            scrollPosition?.index ?: 0,
            scrollPosition?.offset ?: 0
        )
    }

    private fun loadData() {
        viewModelScope.launch {
            // Clears any earlier error before the favorite and book loads start.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // Load series info to get favorite state
            launch {
                try {
                    val series = bookRepository.getSeriesById(seriesId)
                    _uiState.value = _uiState.value.copy(isFavorite = series.isFavorite)
                } catch (e: Exception) {
                    ErrorHandler.handleError(e)
                }
            }

            loadBooks()
        }
    }

    /**
     * Toggle favorite status for this series
     */
    fun toggleFavorite() {
        viewModelScope.launch {
            // Flips whatever the state currently shows, so two quick taps send two opposite
            // requests.
            val newFavoriteState = !_uiState.value.isFavorite
            _uiState.value = _uiState.value.copy(isFavorite = newFavoriteState)

            try {
                bookRepository.toggleSeriesFavorite(seriesId, newFavoriteState)
            } catch (e: Exception) {
                // Revert on failure
                _uiState.value = _uiState.value.copy(isFavorite = !newFavoriteState)
                ErrorHandler.handleError(e)
            }
        }
    }

    private fun loadBooks(isBackgroundRefresh: Boolean = false) {
        // Cancelling the previous load keeps an older filter's pages from overwriting a newer
        // result.
        loadBooksJob?.cancel()
        loadBooksJob = viewModelScope.launch {
            val current = _uiState.value
            _uiState.value = if (isBackgroundRefresh) {
                current.copy(isRefreshing = true, error = null)
            } else {
                // The else branch runs only when isBackgroundRefresh is false, so isLoading is set
                // to true there.
                current.copy(isLoading = !isBackgroundRefresh, error = null)
            }

            try {
                // Pages hold up to 100 books. For example, lastPage = 3 means page 1 is shown
                // first, and then pages 2 and 3 are fetched one after another.
                val perPage = 100
                // Read once, so every page of this load uses the same tag filter even if the
                // filters change midway. Changing the filters starts a new load, which cancels
                // this one.
                val tagSpecs = _uiState.value.filters.toTagSpecs()

                val firstResponse = bookRepository.getSeriesBooksWithTags(
                    seriesId = seriesId,
                    tagSpecs = tagSpecs,
                    page = 1,
                    perPage = perPage,
                )
                val firstBooks = firstResponse.data.map { it.toDomainModel() }
                // Falls back to the first page's size when the response has no meta.
                val total = firstResponse.meta?.total ?: firstBooks.size
                val lastPage = firstResponse.meta?.lastPage ?: 1
                val sortedInitialBooks = sortBooks(firstBooks, _uiState.value.sortOrder)
                val filteredInitialBooks = filterBooks(sortedInitialBooks, _uiState.value.searchQuery)
                // Merges with the tag options in the current state, so tags loaded in parallel
                // are kept.
                val mergedTags = mergeTagOptions(
                    _uiState.value.tagOptions,
                    firstBooks.flatMap { it.allTags },
                )

                // The first page is published at once, which clears loading, so the list appears
                // before the later pages arrive.
                _uiState.value = _uiState.value.copy(
                    books = filteredInitialBooks,
                    allBooks = firstBooks,
                    totalBooks = total,
                    isLoading = false,
                    isRefreshing = false,
                    availableGenres = firstResponse.genres,
                    tagOptions = mergedTags,
                )

                if (lastPage <= 1) {
                    return@launch
                }

                // Starts from the first page's raw data, so the final list holds all pages in page
                // order.
                val remainingPages = firstResponse.data.toMutableList()
                for (page in 2..lastPage) {
                    val response = bookRepository.getSeriesBooksWithTags(
                        seriesId = seriesId,
                        tagSpecs = tagSpecs,
                        page = page,
                        perPage = perPage,
                    )
                    remainingPages.addAll(response.data)
                }

                val allBooks = remainingPages
                    .map { it.toDomainModel() }

                val sortedAllBooks = sortBooks(allBooks, _uiState.value.sortOrder)
                val filteredAllBooks = filterBooks(sortedAllBooks, _uiState.value.searchQuery)

                // Replaces the first-page lists with the full result. totalBooks, the genres and
                // the tag options keep the values taken from page 1.
                _uiState.value = _uiState.value.copy(
                    books = filteredAllBooks,
                    allBooks = allBooks,
                )
            } catch (e: Exception) {
                // Rethrown so that a load cancelled by a newer one does not clear the list or show
                // an error.
                if (e is CancellationException) throw e
                val error = ErrorHandler.handleError(e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = error.message,
                    books = emptyList(),
                    allBooks = emptyList()
                )
            }
        }
    }

    fun updateSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        // Works on the stored allBooks with no new request. A book removed only from books by
        // removeBlockedBook shows up again here until the background refresh replaces allBooks.
        applyFiltersAndSort()
    }

    fun updateSortOrder(sortOrder: BookSortOrder) {
        _uiState.value = _uiState.value.copy(sortOrder = sortOrder)
        applyFiltersAndSort()
    }

    private fun applyFiltersAndSort() {
        val current = _uiState.value
        val sorted = sortBooks(current.allBooks, current.sortOrder)
        val filtered = filterBooks(sorted, current.searchQuery)
        _uiState.value = current.copy(books = filtered)
    }

    private fun sortBooks(books: List<Book>, sortOrder: BookSortOrder): List<Book> {
        return when (sortOrder) {
            BookSortOrder.SERIES_NUMBER -> books.sortedBy {
                // Series numbers are compared as decimals, so "2.5" falls between "2" and "3", and
                // "10" comes after "9". Missing or non-numeric values get MAX_VALUE and go last.
                it.seriesNumber?.toDoubleOrNull() ?: Double.MAX_VALUE
            }
            BookSortOrder.TITLE_ASC -> books.sortedBy { it.title }
            BookSortOrder.TITLE_DESC -> books.sortedByDescending { it.title }
            // A missing year counts as 0, so those books go last here and first in YEAR_ASC.
            BookSortOrder.YEAR_DESC -> books.sortedByDescending { it.publishedYear ?: 0 }
            BookSortOrder.YEAR_ASC -> books.sortedBy { it.publishedYear ?: 0 }
        }
    }

    private fun filterBooks(books: List<Book>, query: String): List<Book> {
        // A blank query keeps every book. Otherwise a case-insensitive match in the title, the
        // author or the description keeps it, and a null author or description counts as no match.
        return books.filter { book ->
            query.isBlank() ||
                    book.title.contains(query, ignoreCase = true) ||
                    book.author?.contains(query, ignoreCase = true) == true ||
                    book.description?.contains(query, ignoreCase = true) == true
        }
    }

    fun refreshBooks() {
        loadBooks()
    }

    /**
     * Refresh books in the background without showing the loading indicator.
     */
    fun refreshBooksInBackground() {
        loadBooks(isBackgroundRefresh = true)
    }

    /**
     * Remove a book from the list optimistically (after blocking).
     */
    fun removeBlockedBook(book: Book) {
        // Only books changes here, and the background refresh that follows rebuilds both lists
        // from the server.
        val current = _uiState.value
        _uiState.value = current.copy(
            books = current.books.filterNot { it.id == book.id }
        )
        refreshBooksInBackground()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun setSearchVisible(visible: Boolean) {
        _uiState.value = _uiState.value.copy(isSearchVisible = visible)
    }

    /**
     * Toggle read status for a book.
     * Updates UI immediately (optimistic), then syncs to the repository.
     */
    fun toggleRead(book: Book) {
        // Taken from the book passed in and not from the state, so a stale Book object decides the
        // new value.
        val newReadState = !book.isRead

        viewModelScope.launch {
            // Optimistic UI update
            val current = _uiState.value
            _uiState.value = current.copy(
                books = current.books.map {
                    if (it.id == book.id) it.copy(isRead = newReadState) else it
                },
                allBooks = current.allBooks.map {
                    if (it.id == book.id) it.copy(isRead = newReadState) else it
                }
            )

            // The API id is used when present, and the local id is the fallback.
            val bookApiId = book.apiId ?: book.id
            // The revert sets only this book's flag back, so other state changes made in the
            // meantime are kept.
            bookRepository.markBookRead(bookApiId, newReadState).onFailure { e ->
                // Revert on failure
                val latest = _uiState.value
                _uiState.value = latest.copy(
                    books = latest.books.map {
                        if (it.id == book.id) it.copy(isRead = !newReadState) else it
                    },
                    allBooks = latest.allBooks.map {
                        if (it.id == book.id) it.copy(isRead = !newReadState) else it
                    }
                )
                ErrorHandler.handleError(e)
            }

        }
    }

    fun updateBookTags(book: Book, tags: List<String>, scope: String = "user", groupId: Int? = null) {
        viewModelScope.launch {
            // Tags are trimmed, blank tags are dropped, and duplicates that differ only in case
            // are removed, keeping the first. For example, [" Fantasy", "fantasy ", ""] becomes
            // ["Fantasy"].
            val normalizedTags = tags
                .map { tag -> tag.trim() }
                .filter { tag -> tag.isNotBlank() }
                .distinctBy { tag -> tag.lowercase() }

            val bookApiId = book.apiId ?: book.id
            val result = bookRepository.updateBookTags(
                bookId = bookApiId,
                title = book.title,
                author = book.author,
                scope = scope,
                groupId = groupId,
                tags = normalizedTags,
            )

            // On failure only an error message is set, and the books keep their old tags.
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(error = "Failed to update tags")
                return@launch
            }

            // Local state changes only for the "user" scope. Other scopes are sent to the
            // repository, and the lists are not updated here.
            if (scope == "user") {
                val updatedBook = book.copy(
                    userTags = normalizedTags,
                    allTags = mergeUserTagsIntoAllTags(book, normalizedTags),
                )
                // The updated copy is built from the book passed in, so it replaces the matching
                // entry in both lists and adds any new tags to the tag options.
                _uiState.value = _uiState.value.copy(
                    books = _uiState.value.books.map { if (it.id == book.id) updatedBook else it },
                    allBooks = _uiState.value.allBooks.map { if (it.id == book.id) updatedBook else it },
                    tagOptions = mergeTagOptions(_uiState.value.tagOptions, normalizedTags),
                )
            }
        }
    }

    private fun mergeUserTagsIntoAllTags(book: Book, normalizedTags: List<String>): List<String> {
        val previousUserTags = book.userTags.map { it.lowercase() }.toSet()
        // Drops the book's previous user tags, matching without regard to case. For example,
        // allTags [Epic, fav] with userTags [fav] and new tags [Dark] gives [Dark, Epic].
        val withoutOldUserTags = book.allTags.filter { it.lowercase() !in previousUserTags }
        // distinct is case-sensitive, so "epic" and "Epic" from different sources both stay.
        // sorted orders by String's natural ordering, which puts uppercase letters before
        // lowercase.
        return (withoutOldUserTags + normalizedTags)
            .distinct()
            .sorted()
    }

    companion object {
        /**
         * Lowercasing gives tags that differ only in case the same filter id.
         */
        fun tagFilterId(tag: String) = "tag:" + tag.lowercase()
    }
}
