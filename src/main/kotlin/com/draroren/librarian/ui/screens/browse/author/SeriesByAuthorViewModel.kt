/*
 * Backs the screen that lists one author's books as series groups plus standalone books,
 * optionally narrowed to a genre. The view calls initialize first; it sets authorId, loads tag
 * options, restores saved tag filters and then fetches books. The fetched books are grouped into
 * series, cached unfiltered in allSeries and allStandaloneBooks, and then exposed through uiState
 * after sorting and searching. Search and sort changes re-filter only the cache, while tag filter
 * and genre-mode changes fetch again. Favourite, read and tag edits update the state at once and
 * persist through the repository.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.favorites.FavoriteItemType
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState
import com.draroren.librarian.util.AppError
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps the author's favourite flag in step with other screens through the event bus, and
 * remembers tag filters and scroll position through the settings manager.
 */
class SeriesByAuthorViewModel(
    internal val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val favoritesEventBus: FavoritesEventBus
) : ViewModel() {

    /**
     * Sole writer of the screen state; the view reads only the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(SeriesByAuthorUiState())
    val uiState: StateFlow<SeriesByAuthorUiState> = _uiState.asStateFlow()

    /**
     * Stays 0 until initialize runs, so favourite events and repository calls made earlier refer
     * to author 0.
     */
    internal var authorId: Int = 0
    /**
     * The key holds no author id, so every author's screen shares one saved scroll position.
     */
    private val scrollStateKey = "series_by_author"
    /**
     * Holds the latest load so a new load can cancel the previous one and stale results cannot
     * overwrite newer ones.
     */
    private var loadJob: Job? = null
    /**
     * Unfiltered results of the last successful load; searching and sorting derive the visible
     * lists from these instead of refetching.
     */
    private var allSeries: List<SeriesDto> = emptyList()
    private var allStandaloneBooks: List<Book> = emptyList()

    init {
        observeFavoriteEvents()
    }

    /**
     * Runs in viewModelScope, so the write is fire-and-forget and the caller does not wait for it.
     */
    fun saveScrollState(index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Returns (0, 0) when nothing has been saved for the key, so the list starts at the top.
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey]
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    /**
     * Observe favorite status changes from the global event bus.
     */
    private fun observeFavoriteEvents() {
        // Collects for the whole life of the scope; events for other item types or other author
        // ids are ignored.
        viewModelScope.launch {
            favoritesEventBus.events.collect { event ->
                if (event.type == FavoriteItemType.AUTHOR) {
                    // Compares against authorId when the event arrives, not when collection
                    // started, so it works after initialize changes the id.
                    val matches = event.id == authorId
                    if (matches) {
                        _uiState.update { it.copy(isFavorite = event.isFavorite) }
                    }
                }
            }
        }
    }

    /**
     * A genre context is created only when both genreId and genreName are given; if one is null
     * the screen shows all of the author's books.
     */
    fun initialize(authorId: Int, authorName: String, genreId: Int? = null, genreName: String? = null) {
        this.authorId = authorId
        val genreContext = if (genreId != null && genreName != null) {
            GenreContext(genreId, genreName)
        } else null
        // Resets showAllBooks so a reused instance starts in genre-narrowed mode again.
        _uiState.update { it.copy(authorName = authorName, genreContext = genreContext, showAllBooks = false) }
        // Tag options load in their own coroutine, alongside and independent of the book load.
        loadAllTags()
        // Filters are restored before loadData in the same coroutine, so the first fetch already
        // uses the saved tag filters.
        viewModelScope.launch {
            loadSavedFilterState()
            loadData()
        }
    }

    /**
     * Any failure reading or deserializing leaves the default filters in place.
     */
    private suspend fun loadSavedFilterState() {
        try {
            val settings = settingsManager.settings.first()
            val saved = settings.browseFilterStates[filterKey()]
            if (saved != null) {
                _uiState.update { it.copy(filters = BrowseFilterState.deserialize(saved)) }
            }
        } catch (_: Exception) {}
    }

    private fun saveFilterState() {
        viewModelScope.launch {
            settingsManager.updateBrowseFilterState(filterKey(), _uiState.value.filters.serialize())
        }
    }

    /**
     * Filter state is stored per author, so authorId must be set before this is called.
     */
    private fun filterKey(): String = "series_by_author_filters_$authorId"

    /**
     * Each option id gets a "tag:" prefix; a failure leaves tagOptions unchanged.
     */
    private fun loadAllTags() {
        viewModelScope.launch {
            try {
                val allTags = bookRepository.getAllTags()
                val tagOptions = allTags.map { tag ->
                    BrowseFilterOption("tag:${tag.name}", tag.name, tag.count)
                }
                _uiState.update { it.copy(tagOptions = tagOptions) }
            } catch (_: Exception) {}
        }
    }

    /**
     * The favourite lookup runs concurrently with the list load; if it fails, isFavorite keeps its
     * previous value and no error is shown.
     */
    private fun loadData() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // Load the favorite status for this author
            launch {
                try {
                    val author = bookRepository.getAuthorById(authorId)
                    _uiState.update { it.copy(isFavorite = author?.isFavorite ?: false) }
                } catch (_: Exception) {}
            }
            loadSeriesAndBooks()
        }
    }

    /**
     * Toggle the favorite status for the author.
     * Updates UI immediately (optimistic), then persists in background.
     * Broadcasts the change to other ViewModels via the event bus.
     */
    fun toggleFavorite() {
        // The previous status is kept so both the bus and the state can be reverted if the
        // repository call throws.
        viewModelScope.launch {
            val currentStatus = _uiState.value.isFavorite
            val newStatus = !currentStatus

            // Optimistic update
            favoritesEventBus.emit(FavoriteItemType.AUTHOR, authorId, newStatus)
            _uiState.update { it.copy(isFavorite = newStatus) }

            try {
                bookRepository.toggleAuthorFavorite(authorId, newStatus)
            } catch (e: Exception) {
                // Revert on error
                favoritesEventBus.emit(FavoriteItemType.AUTHOR, authorId, currentStatus)
                _uiState.update { it.copy(isFavorite = currentStatus) }
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * Used by the initial load, refreshes, filter cycling and the show-all toggle; each call
     * cancels the one before it.
     */
    private fun loadSeriesAndBooks() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching {
                // Get all books by author (or by author + genre) that pass the tag filters
                val genreContext = _uiState.value.genreContext
                val tagSpecs = _uiState.value.filters.toTagSpecs()
                // Narrows by genre only while a genre context exists and show-all is off; in both
                // cases the first page of 200 books is requested with the current tag specs.
                val response = if (genreContext != null && !_uiState.value.showAllBooks) {
                    bookRepository.getBooksByAuthorAndGenre(authorId, genreContext.genreId, 1, 200, tagSpecs)
                } else {
                    bookRepository.getBooksByAuthor(authorId, 1, 200, tagSpecs = tagSpecs)
                }
                val allBooks = response.allBooks.map { it.toDomainModel() }

                // Group books by series
                val seriesBooksMap = allBooks
                    .filter { !it.series.isNullOrBlank() && it.seriesId != null }
                    .groupBy { it.seriesId }

                // Create series list from grouped books
                val seriesList = seriesBooksMap.mapNotNull { (seriesId, books) ->
                    seriesId?.let { id ->
                        SeriesDto(
                            id,
                            books.first().series ?: "Unknown Series",
                            books.size,
                            books.size,
                            listOf(_uiState.value.authorName)
                        )
                    }
                }.sortedBy { it.name }

                // Standalone books (no series)
                val standaloneBooks = allBooks.filter { it.series.isNullOrBlank() || it.seriesId == null }

                // Apply current sort and filter
                val sortedSeries = sortSeries(seriesList, _uiState.value.sortOrder)
                // Each series carries only the current authorName, so a query contained in that
                // name keeps every series.
                val filteredSeries = filterSeries(sortedSeries, _uiState.value.searchQuery)
                val filteredStandaloneBooks = filterBooks(standaloneBooks, _uiState.value.searchQuery)

                // Compute dominant genre per series for "All Books" mode labels
                val showGenreLabels = _uiState.value.genreContext == null || _uiState.value.showAllBooks
                // Labels are computed only when the list is not already narrowed to one genre. For
                // example, books with genres [Fantasy, Horror] and [Fantasy] give Fantasy (count
                // 2); a series whose books have no genres gets "" and is dropped by filterValues.
                val seriesGenreLabels = if (showGenreLabels) {
                    seriesBooksMap.mapNotNull { (seriesId, books) ->
                        seriesId?.let { id ->
                            val dominant = books.flatMap { it.genres }
                                .groupingBy { it }
                                .eachCount()
                                .maxByOrNull { it.value }?.key
                                ?: books.firstOrNull()?.genres?.firstOrNull() ?: ""
                            id to dominant
                        }
                    }.toMap().filterValues { it.isNotBlank() }
                } else {
                    emptyMap()
                }

                // The caches get the unsorted, unfiltered lists so later search or sort changes
                // start from the full set.
                allSeries = seriesList
                allStandaloneBooks = standaloneBooks
                _uiState.update {
                    it.copy(
                        series = filteredSeries,
                        standaloneBooks = filteredStandaloneBooks,
                        isLoading = false,
                        isRefreshing = false,
                        seriesGenreLabels = seriesGenreLabels
                    )
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // Cancellation is rethrown before this point, so a load replaced by a newer one
                // neither logs nor wipes the lists.
                Napier.e("loadSeriesAndBooks failed: ${e.message}", e, "SeriesByAuthorVM")
                // Exceptions go through handleError; any other Throwable is wrapped as an unknown
                // error to get a message.
                val errorMessage = (e as? Exception)?.let {
                    ErrorHandler.handleError(it)
                } ?: ErrorHandler.getErrorMessage(
                    AppError.UnknownError(e.message)
                )
                // Clearing the caches keeps a later search or sort from showing results of an
                // older successful load.
                allSeries = emptyList()
                allStandaloneBooks = emptyList()
                _uiState.update {
                    it.copy(
                        series = emptyList(),
                        standaloneBooks = emptyList(),
                        isLoading = false,
                        isRefreshing = false,
                        error = errorMessage.message,
                        seriesGenreLabels = emptyMap()
                    )
                }
            }
        }
    }

    /**
     * Update search query and filter series and standalone books.
     */
    fun updateSearchQuery(query: String) {
        // Filters the cached lists only; no new request is made.
        _uiState.update { it.copy(searchQuery = query) }
        applyFiltersAndSort()
    }

    /**
     * Update sort order and reapply sorting.
     */
    fun updateSortOrder(sortOrder: SeriesSortOrder) {
        _uiState.update { it.copy(sortOrder = sortOrder) }
        applyFiltersAndSort()
    }

    /**
     * Toggle "Show All Books" mode (when in genre context).
     */
    fun toggleShowAllBooks() {
        // This changes which repository query runs, so a full reload follows rather than a local
        // re-filter.
        _uiState.update { it.copy(showAllBooks = !it.showAllBooks) }
        loadSeriesAndBooks()
    }

    /**
     * Apply current filters and sort to the series and standalone books in the state.
     */
    private fun applyFiltersAndSort() {
        // Reads the caches inside the update so the sorted and filtered lists match the query and
        // sort order in the same state.
        _uiState.update { state ->
            val sorted = sortSeries(allSeries, state.sortOrder)
            val filtered = filterSeries(sorted, state.searchQuery)
            val filteredBooks = filterBooks(allStandaloneBooks, state.searchQuery)

            state.copy(
                series = filtered,
                standaloneBooks = filteredBooks
            )
        }
    }

    /**
     * Sort series based on the selected sort order.
     */
    private fun sortSeries(series: List<SeriesDto>, sortOrder: SeriesSortOrder): List<SeriesDto> {
        return when (sortOrder) {
            SeriesSortOrder.NAME_ASC -> series.sortedBy { it.name }
            SeriesSortOrder.NAME_DESC -> series.sortedByDescending { it.name }
            SeriesSortOrder.BOOK_COUNT_DESC -> series.sortedByDescending { it.bookCount }
            SeriesSortOrder.BOOK_COUNT_ASC -> series.sortedBy { it.bookCount }
            SeriesSortOrder.YEAR_DESC -> series.sortedByDescending { it.year }
            SeriesSortOrder.YEAR_ASC -> series.sortedBy { it.year }
        }
    }

    /**
     * Filter series by search query (name and authors).
     */
    private fun filterSeries(series: List<SeriesDto>, query: String): List<SeriesDto> {
        // A blank query, including spaces only, returns the list unchanged.
        if (query.isBlank()) return series
        return series.filter { seriesItem ->
            seriesItem.name.contains(query, ignoreCase = true) ||
                    seriesItem.authors.any { it.contains(query, ignoreCase = true) }
        }
    }

    /**
     * Filter standalone books by search query (title and description).
     */
    private fun filterBooks(books: List<Book>, query: String): List<Book> {
        if (query.isBlank()) return books
        // Books with a null description match only on title.
        return books.filter { book ->
            book.title.contains(query, ignoreCase = true) ||
                    book.description?.contains(query, ignoreCase = true) == true
        }
    }

    fun refreshData() {
        loadSeriesAndBooks()
    }

    fun refreshInBackground() {
        // Sets isRefreshing instead of isLoading, so existing content stays visible until the
        // reload finishes or fails, which clears the flag.
        _uiState.update { it.copy(isRefreshing = true) }
        loadSeriesAndBooks()
    }

    fun removeBlockedBook(book: Book) {
        val current = _uiState.value
        // The book is removed from both the cache and the visible list at once; the background
        // refresh then replaces both with server data.
        allStandaloneBooks = allStandaloneBooks.filterNot { it.id == book.id }
        _uiState.value = current.copy(
            standaloneBooks = current.standaloneBooks.filterNot { it.id == book.id }
        )
        refreshInBackground()
    }

    fun toggleRead(book: Book) {
        // Computed before launch from the passed book, so a failure restores exactly book.isRead.
        val newIsRead = !book.isRead
        viewModelScope.launch {
            allStandaloneBooks = allStandaloneBooks.withRead(book, newIsRead)
            val current = _uiState.value
            _uiState.value = current.copy(
                standaloneBooks = current.standaloneBooks.withRead(book, newIsRead)
            )
            // Uses apiId when present, otherwise the local id; local lists are always matched by
            // id.
            val id = book.apiId ?: book.id
            bookRepository.markBookRead(id, newIsRead).onFailure { e ->
                allStandaloneBooks = allStandaloneBooks.withRead(book, book.isRead)
                _uiState.update { it.copy(standaloneBooks = it.standaloneBooks.withRead(book, book.isRead)) }
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * Matches by id, so every entry with that id gets the new flag.
     */
    private fun List<Book>.withRead(book: Book, isRead: Boolean): List<Book> =
        map { b -> if (b.id == book.id) b.copy(isRead = isRead) else b }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun setSearchVisible(visible: Boolean) {
        _uiState.update { it.copy(isSearchVisible = visible) }
    }

    fun cycleFilter(option: BrowseFilterOption) {
        // Tag filters are sent to the repository as tag specs, so the change is saved and the list
        // is fetched again.
        _uiState.update { it.copy(filters = it.filters.cycle(option)) }
        saveFilterState()
        loadSeriesAndBooks()
    }

    fun updateTagOptions(options: List<BrowseFilterOption>) {
        _uiState.update { it.copy(tagOptions = options) }
    }

    fun updateBookTags(book: Book, tags: List<String>, scope: String = "user", groupId: Int? = null) {
        viewModelScope.launch {
            // Trims, lowercases, drops empties and removes duplicates, e.g. [" Sci-Fi ", "sci-fi",
            // ""] becomes ["sci-fi"].
            val normalizedTags = tags.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
            try {
                // Local lists change only after this call returns without throwing, unlike the
                // optimistic favourite and read toggles.
                bookRepository.updateBookTags(book.apiId ?: book.id, book.title, book.author, scope, groupId, normalizedTags)
                allStandaloneBooks = allStandaloneBooks.map { b ->
                    if (b.id == book.id) b.copy(userTags = normalizedTags, allTags = mergeUserTagsIntoAllTags(b, normalizedTags)) else b
                }
                _uiState.update { state ->
                    state.copy(
                        standaloneBooks = state.standaloneBooks.map { b ->
                            if (b.id == book.id) {
                                b.copy(userTags = normalizedTags, allTags = mergeUserTagsIntoAllTags(b, normalizedTags))
                            } else b
                        }
                    )
                }
            } catch (e: Exception) {
                ErrorHandler.handleError(e)
            }
        }
    }

    /**
     * Drops the book's old user tags case-insensitively, adds the new ones, de-duplicates and
     * sorts case-sensitively. For example, allTags [Classic, fav, scifi] with userTags [Fav] and
     * new tags [read, scifi] gives [Classic, read, scifi].
     */
    internal fun mergeUserTagsIntoAllTags(book: Book, normalizedTags: List<String>): List<String> {
        val oldUserTagIds = book.userTags.map { it.lowercase() }.toSet()
        val nonUserTags = book.allTags.filterNot { it.lowercase() in oldUserTagIds }
        return (nonUserTags + normalizedTags).distinct().sorted()
    }
}
