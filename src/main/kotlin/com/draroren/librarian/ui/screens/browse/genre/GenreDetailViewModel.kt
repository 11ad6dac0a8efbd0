/*
 * Backs the genre detail screen's Books and Series tabs, keeping each tab's state in its own
 * StateFlow for the UI to observe. initialize sets the genre name, which also goes into every
 * settings key used here. It then restores saved filters, loads page 1 of both tabs and fetches
 * the tag list. Each tab loads through a single job that is cancelled before a new one starts, so
 * a newer request's results replace an older one's. Grid/list mode follows the settings flow
 * collected in init, and the selected tab, scroll positions and filters are saved per genre
 * through SettingsManager.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ViewModePreference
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GenreDetailViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager
) : ViewModel() {

    /**
     * Books and series use separate preference keys, so each tab keeps its own grid/list choice
     * across all genres.
     */
    private val booksViewMode = ViewModePreference(settingsManager, "genre_books_view_mode")
    private val seriesViewMode = ViewModePreference(settingsManager, "genre_series_view_mode")

    /**
     * Writes go through copy on the whole value, so each field change replaces the state object
     * the UI observes.
     */
    private val _booksUiState = MutableStateFlow(GenreBooksTabUiState())
    val booksUiState: StateFlow<GenreBooksTabUiState> = _booksUiState.asStateFlow()

    private val _seriesUiState = MutableStateFlow(GenreSeriesTabUiState())
    val seriesUiState: StateFlow<GenreSeriesTabUiState> = _seriesUiState.asStateFlow()

    /**
     * Empty until initialize runs, and every key helper below embeds it, so saving or reading
     * preferences before initialize uses keys with an empty genre suffix.
     */
    private var genreName: String = ""
    /**
     * Holds the most recent load for each tab, so loadBooks and loadSeries can cancel it before
     * starting another, and refreshBooks can wait on it.
     */
    private var booksJob: Job? = null
    private var seriesJob: Job? = null

    /**
     * Runs for the life of viewModelScope and re-applies isGridView on every settings emission;
     * the toggle functions never set isGridView themselves, so the UI flips only when this
     * collector sees new settings.
     */
    init {
        viewModelScope.launch {
            settingsManager.settings.collect { settings ->
                _booksUiState.value = _booksUiState.value.copy(
                    isGridView = booksViewMode.isGridView(settings)
                )
                _seriesUiState.value = _seriesUiState.value.copy(
                    isGridView = seriesViewMode.isGridView(settings)
                )
            }
        }
    }

    /**
     * Returns early when called again with the same genre, so a repeated call does not reload data
     * or reset tags; a new genre restarts the whole load.
     */
    fun initialize(genreName: String) {
        if (this.genreName == genreName) return
        this.genreName = genreName
        loadSavedFilterState()
        loadAllTags()
    }

    /**
     * Reads one settings snapshot with first() instead of collecting, so later filter saves do not
     * re-trigger loading.
     */
    private fun loadSavedFilterState() {
        viewModelScope.launch {
            try {
                val settings = settingsManager.settings.first()
                val booksFilters = settings.browseFilterStates[booksFilterKey()]
                val seriesFilters = settings.browseFilterStates[seriesFilterKey()]
                // A tab with no saved entry keeps its current filters.
                if (booksFilters != null) {
                    _booksUiState.value = _booksUiState.value.copy(
                        filters = BrowseFilterState.deserialize(booksFilters)
                    )
                }
                if (seriesFilters != null) {
                    _seriesUiState.value = _seriesUiState.value.copy(
                        filters = BrowseFilterState.deserialize(seriesFilters)
                    )
                }
            } catch (_: Exception) {
                // Ignore errors loading saved state
            }
            // These run after the restore attempt whether or not it threw, so the first pages are
            // requested with any restored filters.
            loadBooks(page = 1, append = false)
            loadSeries(page = 1, append = false)
        }
    }

    /**
     * Writes both tabs' filters on every change, even though only one tab changed.
     */
    private fun saveFilterState() {
        viewModelScope.launch {
            settingsManager.updateBrowseFilterState(booksFilterKey(), _booksUiState.value.filters.serialize())
            settingsManager.updateBrowseFilterState(seriesFilterKey(), _seriesUiState.value.filters.serialize())
        }
    }

    /**
     * With genre "Fantasy" this yields "genre_books_filters_Fantasy", so each genre keeps its own
     * saved filters.
     */
    private fun booksFilterKey(): String = "genre_books_filters_$genreName"
    private fun seriesFilterKey(): String = "genre_series_filters_$genreName"

    /**
     * Server tags become options with the key "tag:<name>", the display label and the count, and
     * are merged with labels already found in loaded pages, so tags found early are kept.
     */
    private fun loadAllTags() {
        viewModelScope.launch {
            try {
                val tags = bookRepository.getAllTags()
                val tagOptions = tags.map { tag ->
                    BrowseFilterOption("tag:${tag.name}", tag.name, tag.count)
                }
                // Merge with any existing tags from loaded items
                val currentBooksLabels = _booksUiState.value.tagOptions.map { it.label }
                val currentSeriesLabels = _seriesUiState.value.tagOptions.map { it.label }
                _booksUiState.value = _booksUiState.value.copy(
                    tagOptions = mergeTagOptions(tagOptions, currentBooksLabels)
                )
                _seriesUiState.value = _seriesUiState.value.copy(
                    tagOptions = mergeTagOptions(tagOptions, currentSeriesLabels)
                )
            } catch (_: Exception) {
                // If loading tags fails, we'll still be able to discover tags from book data
                val booksTags = _booksUiState.value.books.flatMap { it.allTags }
                if (booksTags.isNotEmpty()) {
                    _booksUiState.value = _booksUiState.value.copy(
                        tagOptions = mergeTagOptions(emptyList(), booksTags)
                    )
                }
            }
        }
    }

    /**
     * Save the last selected tab
     */
    fun saveSelectedTab(tabName: String) {
        viewModelScope.launch {
            settingsManager.updateSelectedTabPreference(selectedTabKey(), tabName)
        }
    }

    /**
     * Get saved selected tab
     */
    suspend fun getSavedSelectedTab(): String? {
        // Takes a single settings snapshot; returns null when no tab has been saved for this
        // genre.
        val settings = settingsManager.settings.first()
        return settings.selectedTabPreferences[selectedTabKey()]
    }

    /**
     * Save books scroll state (first visible item index and scroll offset)
     */
    fun saveBooksScrollState(isGridView: Boolean, index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(booksScrollKey(isGridView), index, offset)
        }
    }

    /**
     * Get saved books scroll state (index, offset)
     */
    suspend fun getSavedBooksScrollState(isGridView: Boolean): Pair<Int, Int> {
        // Falls back to (0, 0) when nothing is saved, so the list starts at the top.
        val settings = settingsManager.settings.first()
        val position = settings.scrollPositions[booksScrollKey(isGridView)]
        return Pair(position?.index ?: 0, position?.offset ?: 0)
    }

    /**
     * Save series scroll state (first visible item index and scroll offset)
     */
    fun saveSeriesScrollState(isGridView: Boolean, index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(seriesScrollKey(isGridView), index, offset)
        }
    }

    /**
     * Get saved series scroll state (index, offset)
     */
    suspend fun getSavedSeriesScrollState(isGridView: Boolean): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val position = settings.scrollPositions[seriesScrollKey(isGridView)]
        return Pair(position?.index ?: 0, position?.offset ?: 0)
    }

    private fun selectedTabKey(): String = "genre_detail_tab_$genreName"
    /**
     * Grid and list keys differ, for example "genre_books_grid_Fantasy" and
     * "genre_books_list_Fantasy", so each layout keeps its own position.
     */
    private fun booksScrollKey(isGridView: Boolean): String = "genre_books_${if (isGridView) "grid" else "list"}_$genreName"
    private fun seriesScrollKey(isGridView: Boolean): String = "genre_series_${if (isGridView) "grid" else "list"}_$genreName"

    /**
     * Passes the current mode to the preference; the visible mode changes only when the init
     * collector receives updated settings.
     */
    fun toggleBooksViewMode() {
        viewModelScope.launch {
            booksViewMode.toggle(_booksUiState.value.isGridView)
        }
    }

    fun toggleSeriesViewMode() {
        viewModelScope.launch {
            seriesViewMode.toggle(_seriesUiState.value.isGridView)
        }
    }

    /**
     * Changing the sort restarts at page 1 and replaces the list instead of appending.
     */
    fun updateBooksSort(sort: BookSortOrder) {
        _booksUiState.value = _booksUiState.value.copy(sort = sort)
        loadBooks(page = 1, append = false)
    }

    fun updateSeriesSort(sort: SeriesSortOrder) {
        _seriesUiState.value = _seriesUiState.value.copy(sort = sort)
        loadSeries(page = 1, append = false)
    }

    /**
     * loadBooks assigns booksJob before it returns, so join waits for the load just started and
     * isRefreshing stays true until that load finishes or is cancelled.
     */
    fun refreshBooks() {
        viewModelScope.launch {
            _booksUiState.value = _booksUiState.value.copy(isRefreshing = true)
            loadBooks(page = 1, append = false)
            booksJob?.join()
            _booksUiState.value = _booksUiState.value.copy(isRefreshing = false)
        }
    }

    /**
     * Remove a book from the list and refresh to backfill
     */
    fun removeBlockedBook(book: Book) {
        // Remove immediately from current list
        val currentBooks = _booksUiState.value.books.filter { it.id != book.id }
        _booksUiState.value = _booksUiState.value.copy(books = currentBooks)
        // Then refresh to backfill from server
        refreshBooks()
    }

    /**
     * Toggle read state of a book - updates local state immediately for instant feedback
     */
    fun toggleRead(book: Book) {
        // Computed from the passed book and not from the current state, so the revert below
        // restores book.isRead as it was at call time.
        val newReadState = !book.isRead
        viewModelScope.launch {
            // Optimistically update local state for instant UI feedback
            _booksUiState.value = _booksUiState.value.copy(
                books = _booksUiState.value.books.map {
                    if (it.id == book.id) it.copy(isRead = newReadState) else it
                }
            )
            // Then update on server
            val bookId = book.apiId ?: book.id
            bookRepository.markBookRead(bookId, newReadState).onFailure {
                // Uses update, so the revert applies to the latest state and does not overwrite
                // other changes made while the request ran.
                _booksUiState.update { state ->
                    state.copy(books = state.books.map { if (it.id == book.id) it.copy(isRead = book.isRead) else it })
                }
            }
        }
    }

    fun loadMoreBooks() {
        val state = _booksUiState.value
        // Skips the call while a load is running or the last page has been reached; otherwise it
        // asks for page + 1 and appends the result.
        if (!state.isLoading && state.hasMore) {
            loadBooks(page = state.page + 1, append = true)
        }
    }

    fun loadMoreSeries() {
        val state = _seriesUiState.value
        if (!state.isLoading && state.hasMore) {
            loadSeries(page = state.page + 1, append = true)
        }
    }

    /**
     * Cycles the filter state for the chosen option, saves both tabs' filters, then reloads from
     * page 1 so the list matches the new filters.
     */
    fun cycleBooksFilter(option: BrowseFilterOption) {
        _booksUiState.value = _booksUiState.value.copy(
            filters = _booksUiState.value.filters.cycle(option)
        )
        saveFilterState()
        loadBooks(page = 1, append = false)
    }

    fun cycleSeriesFilter(option: BrowseFilterOption) {
        _seriesUiState.value = _seriesUiState.value.copy(
            filters = _seriesUiState.value.filters.cycle(option)
        )
        saveFilterState()
        loadSeries(page = 1, append = false)
    }

    /**
     * Replaces the options outright; nothing is merged here.
     */
    fun updateBooksTagOptions(options: List<BrowseFilterOption>) {
        _booksUiState.value = _booksUiState.value.copy(
            tagOptions = options
        )
    }

    fun updateSeriesTagOptions(options: List<BrowseFilterOption>) {
        _seriesUiState.value = _seriesUiState.value.copy(
            tagOptions = options
        )
    }

    private fun loadBooks(page: Int, append: Boolean) {
        // Cancelling first means an older request cannot overwrite newer results; the cancelled
        // job ends by rethrowing CancellationException below.
        booksJob?.cancel()
        booksJob = viewModelScope.launch {
            // The request uses the sort and filters captured here, before it runs.
            val currentState = _booksUiState.value
            _booksUiState.value = currentState.copy(isLoading = true, error = null)

            try {
                // Fetch one page of the genre's books, filtered by the selected tags
                val response = bookRepository.getGenreBooksWithTags(
                    genre = genreName,
                    sort = currentState.sort.apiValue,
                    page = page,
                    perPage = PER_PAGE,
                    tagSpecs = currentState.filters.toTagSpecs()
                )

                val domainBooks = response.data.map { it.toDomainModel() }
                // Without paging metadata the current page counts as the last, so hasMore becomes
                // false; for example page 2 with lastPage 3 gives hasMore true, while page 3 gives
                // false.
                val lastPage = response.meta?.lastPage ?: page

                // Extract all tags from books as fallback for tag options
                val discoveredTags = domainBooks.flatMap { it.allTags }
                // Reads the state again instead of reusing currentState, so changes made while the
                // request ran, such as removals or read toggles, are kept when appending.
                _booksUiState.value = _booksUiState.value.copy(
                    books = if (append) _booksUiState.value.books + domainBooks else domainBooks,
                    page = page,
                    hasMore = page < lastPage,
                    isLoading = false,
                    tagOptions = if (_booksUiState.value.tagOptions.isEmpty() && discoveredTags.isNotEmpty()) {
                        mergeTagOptions(emptyList(), discoveredTags)
                    } else {
                        // Add any new tags discovered from this page's books
                        mergeTagOptions(_booksUiState.value.tagOptions, discoveredTags)
                    }
                )
            } catch (e: Exception) {
                // Rethrown so a cancelled load is not shown as an error and does not clear
                // isLoading over the job that replaced it.
                if (e is CancellationException) throw e
                val error = ErrorHandler.handleError(e)
                _booksUiState.value = _booksUiState.value.copy(
                    isLoading = false,
                    error = error.message
                )
            }
        }
    }

    /**
     * Same cancel-then-launch and paging rules as loadBooks, but the response data is stored as is
     * and no tags are taken from it.
     */
    private fun loadSeries(page: Int, append: Boolean) {
        seriesJob?.cancel()
        seriesJob = viewModelScope.launch {
            val currentState = _seriesUiState.value
            _seriesUiState.value = currentState.copy(isLoading = true, error = null)

            try {
                val response = bookRepository.getGenreSeriesWithTags(
                    genre = genreName,
                    sort = currentState.sort.apiValue,
                    page = page,
                    perPage = PER_PAGE,
                    tagSpecs = currentState.filters.toTagSpecs()
                )

                val lastPage = response.meta?.lastPage ?: page
                _seriesUiState.value = _seriesUiState.value.copy(
                    series = if (append) _seriesUiState.value.series + response.data else response.data,
                    page = page,
                    hasMore = page < lastPage,
                    isLoading = false
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val error = ErrorHandler.handleError(e)
                _seriesUiState.value = _seriesUiState.value.copy(
                    isLoading = false,
                    error = error.message
                )
            }
        }
    }
}


/**
 * Page size used by both the books and the series requests.
 */
private const val PER_PAGE = 24
