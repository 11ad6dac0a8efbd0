/*
 * Drives a paged, filterable list of series and publishes it as a single SeriesListUiState flow
 * for the UI. At startup it fetches tag options, follows favorite events, mirrors the grid/list
 * setting, and restores saved filters before the first load. Every list change goes through
 * loadSeries, which keeps only one fetch in flight. Without a tag filter, the server pages, sorts
 * and searches; with a tag filter or in favorites mode, sorting and search happen locally.
 * jumpToLetter pages from the start until a letter appears and then replaces the list, and the UI
 * consumes the pending scroll flag through clearPendingScroll.
 */
package com.draroren.librarian.ui.screens.browse.series

import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.favorites.FavoriteItemType
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ViewModePreference
import com.draroren.librarian.ui.screens.browse.BrowseFilterOption
import com.draroren.librarian.ui.screens.browse.BrowseFilterState
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeriesListViewModel(
    internal val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    internal val favoritesEventBus: FavoritesEventBus
) : ViewModel() {

    /**
     * Mutable backing state; changes go through update so concurrent coroutines don't lose each
     * other's copies.
     */
    internal val _uiState = MutableStateFlow(SeriesListUiState())
    val uiState: StateFlow<SeriesListUiState> = _uiState.asStateFlow()

    /**
     * Page size for normal and tag-filtered fetches, including jumpToLetter; the
     * favorites-with-tags fetch asks for 100 instead.
     */
    private val perPage = 50
    /**
     * Handle of the running loadSeries coroutine, cancelled by each new call so an older response
     * cannot overwrite a newer request's result.
     */
    private var loadJob: Job? = null
    /**
     * Pending debounced search reload; replaced and cancelled on every keystroke.
     */
    private var searchJob: Job? = null

    // Scroll position key for this screen
    private val scrollStateKey = "series_list"

    /**
     * Stores the grid/list choice under its own settings key, separate from other screens.
     */
    internal val viewMode = ViewModePreference(settingsManager, "series_list_view_mode")

    init {
        loadAllTags()
        observeFavoriteEvents()

        // Keep the grid/list mode in sync with the stored settings
        viewModelScope.launch {
            // Runs for the life of the scope, so isGridView tracks every settings emission,
            // including the ones caused by toggleViewMode.
            settingsManager.settings.collect { settings ->
                _uiState.update { it.copy(isGridView = viewMode.isGridView(settings)) }
            }
        }

        // Load saved filter state then load series
        viewModelScope.launch {
            // Both calls run in one coroutine, so the first fetch already sees the restored
            // filters.
            loadSavedFilterState()
            loadSeries()
        }
    }

    private fun observeFavoriteEvents() {
        viewModelScope.launch {
            // Patches the loaded list in place instead of refetching, so other screens' favorite
            // changes show up immediately.
            favoritesEventBus.events.collect { event ->
                when (event.type) {
                    // Only series events matter here; events for other item types are ignored.
                    FavoriteItemType.SERIES -> {
                        _uiState.update { current ->
                            val updatedSeries = current.series.map { series ->
                                if (series.id == event.id) {
                                    // Only the matching id changes. In favorites-only mode an
                                    // unfavorited series stays in the list until the next load.
                                    series.copy(isFavorite = event.isFavorite)
                                } else {
                                    series
                                }
                            }
                            current.copy(series = updatedSeries)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    // Scroll position management
    fun saveScrollState(index: Int, offset: Int) {
        // Fire-and-forget; the caller does not wait for the position to be stored.
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Suspends for the current settings snapshot only.
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey]
        // Falls back to (0, 0), the top of the list, when nothing was saved for this key.
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    // Filter persistence
    private fun filterKey() = "series_list_filters"

    /**
     * Any read or deserialize failure is swallowed, so the default filters stay in place.
     */
    private suspend fun loadSavedFilterState() {
        run {
            try {
                val settings = settingsManager.settings.first()
                val saved = settings.browseFilterStates[filterKey()]
                if (saved != null) {
                    _uiState.update {
                        it.copy(filters = BrowseFilterState.deserialize(saved))
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Runs independently of series loading, so tag options may arrive before or after the first
     * page.
     */
    private fun loadAllTags() {
        viewModelScope.launch {
            try {
                val result = bookRepository.getAllTags()
                // Each tag becomes an option keyed "tag:<name>", labelled with the name and
                // carrying its count; e.g. tag "Sci-Fi" with 12 gives key "tag:Sci-Fi".
                val options = result.map { BrowseFilterOption("tag:${it.name}", it.name, it.count) }
                _uiState.update { it.copy(tagOptions = options) }
            } catch (_: Exception) {
                // Non-critical — tag filtering just won't be available
            }
        }
    }

    /**
     * Advances the option to its next filter state, persists the whole filter set, then reloads
     * from page 1.
     */
    fun cycleFilter(option: BrowseFilterOption) {
        _uiState.update { it.copy(filters = _uiState.value.filters.cycle(option)) }
        saveFilterState()
        loadSeries()
    }

    /**
     * Serializes the filters as they are when the coroutine runs, which is after cycleFilter's
     * update.
     */
    private fun saveFilterState() {
        viewModelScope.launch {
            settingsManager.updateBrowseFilterState(
                filterKey(),
                _uiState.value.filters.serialize()
            )
        }
    }

    /**
     * Only persists the flip; uiState changes through the settings collector started in init.
     */
    fun toggleViewMode() {
        viewModelScope.launch {
            viewMode.toggle(_uiState.value.isGridView)
        }
    }

    private fun loadSeries(append: Boolean = false, isBackgroundRefresh: Boolean = false) {
        // Cancels any earlier load, including an append or a background refresh.
        loadJob?.cancel()

        loadJob = viewModelScope.launch {
            // Snapshot of the filters, sort, search and page at launch; the request uses these
            // even if state changes mid-flight.
            val currentState = _uiState.value

            // Use append-aware page so loadMoreSeries fetches the next page, not page 1.
            val targetPage = if (append) currentState.currentPage + 1 else 1
            val tagSpecs = currentState.filters.toTagSpecs()
            val hasTagFilter = tagSpecs.isNotEmpty()
            _uiState.update {
                // A background refresh keeps the list visible and sets only isRefreshing. A
                // foreground load sets isLoading, and a non-append one also clears the list.
                if (isBackgroundRefresh) {
                    it.copy(
                        isRefreshing = true,
                        error = null
                    )
                } else {
                    it.copy(
                        isLoading = true,
                        error = null,
                        series = if (append) it.series else emptyList()
                    )
                }
            }

            // The CancellationException imported here is the one kotlinx coroutines throw on the
            // JVM, so a cancelled load is rethrown rather than shown as an error.
            try {
                // Favorites are fetched whole; targetPage is ignored, and paging ends with
                // hasMorePages false.
                if (currentState.showFavoritesOnly) {
                    val seriesList = if (hasTagFilter) {
                        // With tags, one favorites-filtered page of up to 100 is requested.
                        bookRepository.getSeriesWithTags(
                            page = 1,
                            perPage = 100,
                            favorites = true,
                            tagSpecs = tagSpecs
                        ).series.map { it.copy(isFavorite = true) }
                    } else {
                        // Every returned series is marked favorite so the UI shows the filled
                        // state without relying on the response flag.
                        bookRepository.getFavoriteSeries().map { series ->
                            series.copy(isFavorite = true)
                        }
                    }

                    // Sort first, then search, both done locally for favorites.
                    val sortedSeries = sortSeries(seriesList, currentState.sortOrder)
                    val filteredSeries = filterSeries(sortedSeries, currentState.searchQuery)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            series = filteredSeries,
                            hasMorePages = false,
                            currentPage = 1
                        )
                    }
                } else {
                    // The tag endpoint receives no sort or search. The plain endpoint gets the
                    // sort's apiValue and the query, with a blank query sent as null.
                    val response = if (hasTagFilter) {
                        bookRepository.getSeriesWithTags(
                            page = targetPage,
                            perPage = perPage,
                            tagSpecs = tagSpecs
                        )
                    } else {
                        bookRepository.getAllSeriesSorted(
                            page = targetPage,
                            perPage = perPage,
                            sort = currentState.sortOrder.apiValue,
                            search = currentState.searchQuery.ifBlank { null }
                        )
                    }

                    // Sort and search locally if tag filter is active
                    // (endpoint doesn't support sortBy/search with tags)
                    val newSeries = if (hasTagFilter) {
                        // Local sort and search apply to this page only, so each appended page is
                        // ordered on its own.
                        val sorted = sortSeries(response.series, currentState.sortOrder)
                        filterSeries(sorted, currentState.searchQuery)
                    } else {
                        response.series
                    }

                    _uiState.update { current ->
                        // An appended page whose first series is already loaded means the
                        // pagination wrapped around; keep the current list and stop paging.
                        val hasWrapped = append && response.series.isNotEmpty() &&
                            current.series.any { it.id == response.series.first().id }
                        current.copy(
                            series = when {
                                hasWrapped -> current.series
                                append -> current.series + newSeries
                                else -> newSeries
                            },
                            isLoading = false,
                            isRefreshing = false,
                            hasMorePages = response.pagination.hasNext && !hasWrapped,
                            currentPage = if (hasWrapped) current.currentPage else targetPage
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Let cancellation propagate without showing an error
                throw e
            } catch (e: Exception) {
                // A failed append keeps hasMorePages so scrolling can retry; a failed fresh load
                // stops paging.
                val errorMessage = ErrorHandler.handleError(e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = errorMessage.message,
                        hasMorePages = if (append) it.hasMorePages else false
                    )
                }
            }
        }
    }

    fun loadMoreSeries() {
        val currentState = _uiState.value
        // A background refresh sets only isRefreshing, so it does not block this; the append's
        // loadSeries then cancels it.
        if (currentState.isLoading || !currentState.hasMorePages) return

        loadSeries(append = true)
    }

    fun updateSearchQuery(query: String) {
        // Resets paging at once so the UI stops requesting more pages under the old query.
        _uiState.update { it.copy(searchQuery = query, hasMorePages = true, currentPage = 1) }
        searchJob?.cancel()
        // Debounce typing before reloading
        searchJob = viewModelScope.launch {
            // Typing within 300 ms cancels this job before loadSeries is reached, so only the last
            // query loads.
            kotlinx.coroutines.delay(300)
            loadSeries()
        }
    }

    fun updateSortOrder(sortOrder: SeriesSortOrder) {
        // Changing the sort restarts from page 1 with the list cleared.
        _uiState.update { it.copy(sortOrder = sortOrder, hasMorePages = true, currentPage = 1) }
        loadSeries()
    }

    /**
     * Used when the server cannot sort, which is favorites and tag-filtered results.
     */
    private fun sortSeries(series: List<SeriesDto>, sortOrder: SeriesSortOrder): List<SeriesDto> {
        return when (sortOrder) {
            // Names compare lowercased, so "apple" and "Apple" sort together.
            SeriesSortOrder.NAME_ASC -> series.sortedBy { it.name.lowercase() }
            SeriesSortOrder.NAME_DESC -> series.sortedByDescending { it.name.lowercase() }
            SeriesSortOrder.BOOK_COUNT_DESC -> series.sortedByDescending { it.bookCount }
            SeriesSortOrder.BOOK_COUNT_ASC -> series.sortedBy { it.bookCount }
            // Series without authors have a null key, which sortedBy places first.
            SeriesSortOrder.AUTHOR_NAME -> series.sortedBy { it.authors.firstOrNull()?.lowercase() }
        }
    }

    /**
     * Case-insensitive substring match on the name or any author; a blank query returns the input
     * unchanged.
     */
    private fun filterSeries(series: List<SeriesDto>, query: String): List<SeriesDto> {
        if (query.isBlank()) return series
        return series.filter { series ->
            series.name.contains(query, ignoreCase = true) ||
            series.authors.any { author ->
                author.contains(query, ignoreCase = true)
            }
        }
    }

    fun refreshSeries() {
        // Same as a fresh load: the list is cleared and page 1 is fetched.
        _uiState.update { it.copy(hasMorePages = true, currentPage = 1) }
        loadSeries()
    }

    /**
     * Re-fetches series in the background without clearing the list or
     * showing the main loading indicator; the UI refreshes in-place when ready.
     */
    fun refreshSeriesInBackground() {
        loadSeries(append = false, isBackgroundRefresh = true)
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun setSearchVisible(visible: Boolean) {
        _uiState.update { it.copy(isSearchVisible = visible) }
    }

    fun toggleFavoritesFilter() {
        // Computed from the current value before the update; the reload then snapshots the new
        // flag.
        val newShowFavoritesOnly = !_uiState.value.showFavoritesOnly
        _uiState.update {
            it.copy(
                showFavoritesOnly = newShowFavoritesOnly,
                currentPage = 1,
                hasMorePages = true
            )
        }

        loadSeries()
    }

    fun toggleSeriesFavorite(seriesId: Int, currentIsFavorite: Boolean) {
        viewModelScope.launch {
            // The list itself is updated by the bus observer, not here.
            toggleSeriesFavoriteAction(currentIsFavorite, seriesId)
        }
    }

    /**
     * Jump to the first series starting with the given letter.
     *
     * If no loaded series matches, pages are fetched from the start until a page
     * contains a match, the name-ascending order has passed the letter, or no
     * pages remain.
     */
    fun jumpToLetter(letter: Char) {
        viewModelScope.launch {
            val currentState = _uiState.value

            // Matches in already-loaded series avoid any network work.
            val existingIndex = currentState.series.indexOfFirst { series ->
                matchesLetter(series, letter)
            }

            if (existingIndex >= 0) {
                // Letter already present in the loaded list — just set the pending scroll.
                _uiState.update {
                    it.copy(pendingScrollToLetter = letter)
                }
                return@launch
            }

            // Favorites are loaded whole, so no further pages can hold a match.
            if (currentState.showFavoritesOnly) return@launch

            // A separate flag from isLoading, so loadMoreSeries is not blocked while pages are
            // being walked.
            _uiState.update { it.copy(isLoadingJump = true) }

            try {
                // Record the last page fetched so that a later loadMoreSeries continues after it.
                var lastPage = 1
                var lastHasMore = true
                val tagSpecs = currentState.filters.toTagSpecs()

                // Always walks from page 1 and replaces the list with every page fetched, even if
                // more pages were loaded before.
                val allSeries = buildList {
                    var page = 1
                    var hasMorePages = true
                    while (hasMorePages) {
                        val response = if (tagSpecs.isNotEmpty()) {
                            bookRepository.getSeriesWithTags(
                                page = page,
                                perPage = perPage,
                                tagSpecs = tagSpecs
                            )
                        } else {
                            bookRepository.getAllSeriesSorted(
                                page = page,
                                perPage = perPage,
                                sort = currentState.sortOrder.apiValue,
                                search = currentState.searchQuery.ifBlank { null }
                            )
                        }

                        addAll(response.series)
                        lastPage = page
                        lastHasMore = response.pagination.hasNext

                        // Stops on the first page containing a match; lastHasMore is already
                        // recorded for it.
                        if (response.series.any { matchesLetter(it, letter) }) break

                        // With name-ascending order, stop once the page has moved past the letter
                        val lastSeries = response.series.lastOrNull()
                        // The early stop is safe only when the server orders by name ascending
                        // with no tags. '#' is excluded because non-letters don't order relative
                        // to a single letter.
                        if (lastSeries != null && letter != '#' && tagSpecs.isEmpty() &&
                            currentState.sortOrder == SeriesSortOrder.NAME_ASC
                        ) {
                            val lastChar = lastSeries.name.firstOrNull()?.uppercaseChar()
                            // E.g. looking for 'C' with a page ending in "Dune": 'D' > 'C', so no
                            // later page can start with C.
                            if (lastChar != null && lastChar > letter) break
                        }

                        hasMorePages = response.pagination.hasNext
                        page++
                    }
                }

                // Searched in allSeries, the fetched order, before any local sort or search.
                val targetIndex = allSeries.indexOfFirst { series ->
                    matchesLetter(series, letter)
                }

                // Apply local sort/filter when tags are active (server handles sort/filter otherwise)
                val displaySeries = if (tagSpecs.isNotEmpty()) {
                    val sorted = sortSeries(allSeries, currentState.sortOrder)
                    filterSeries(sorted, currentState.searchQuery)
                } else {
                    allSeries
                }

                // The list is replaced whether or not a match was found; only a match sets the
                // pending scroll.
                if (targetIndex >= 0) {
                    _uiState.update {
                        it.copy(
                            series = displaySeries,
                            isLoading = false,
                            isLoadingJump = false,
                            currentPage = lastPage,
                            hasMorePages = lastHasMore,
                            pendingScrollToLetter = letter
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            series = displaySeries,
                            isLoading = false,
                            isLoadingJump = false,
                            currentPage = lastPage,
                            hasMorePages = lastHasMore
                        )
                    }
                }
            } catch (e: Exception) {
                // Clears both loading flags; the list keeps whatever state it had before the jump.
                val errorMessage = ErrorHandler.handleError(e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingJump = false,
                        error = errorMessage.message
                    )
                }
            }
        }
    }

    /**
     * Check if a series' first name letter matches the given target letter.
     * '#' matches a series whose name starts with a non-letter character.
     * Other letters are compared against the uppercased first character.
     */
    private fun matchesLetter(series: SeriesDto, letter: Char): Boolean {
        // An empty name gives null, which matches no letter, '#' included.
        val firstChar = series.name.firstOrNull()?.uppercaseChar()
        return if (letter == '#') {
            // E.g. "1984" starts with '1', a non-letter, so it matches '#'. "Émile" uppercases to
            // 'É', a letter, so it matches only 'É'.
            firstChar != null && !firstChar.isLetter()
        } else {
            firstChar == letter
        }
    }

    /**
     * Called once the UI has performed the scroll, so the same jump is not repeated on
     * recomposition.
     */
    fun clearPendingScroll() {
        _uiState.update {
            it.copy(pendingScrollToLetter = null)
        }
    }
}
