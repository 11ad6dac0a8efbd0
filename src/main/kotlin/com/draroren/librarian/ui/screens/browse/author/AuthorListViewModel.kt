/*
 * Keeps the author browse list as one StateFlow of AuthorListUiState and changes it in response to
 * user actions. Every fetch goes through loadAuthors, which cancels the previous load. In normal
 * mode it pages through getAllAuthors with server-side search and sort; in favorites mode it loads
 * every favorite and filters them by name locally. A favorite toggle is emitted to
 * FavoritesEventBus before the repository call, and the event collector patches the matching
 * author in the list. jumpToLetter fetches pages until the letter appears and sets
 * pendingScrollToLetter, which the UI clears after it scrolls.
 */
package com.draroren.librarian.ui.screens.browse.author

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.favorites.FavoriteItemType
import com.draroren.librarian.domain.favorites.FavoritesEventBus
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthorListViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val favoritesEventBus: FavoritesEventBus
) : ViewModel() {

    /**
     * The state is always written through update; functions that need the old values read a
     * snapshot from value first.
     */
    private val _uiState = MutableStateFlow(AuthorListUiState())
    val uiState: StateFlow<AuthorListUiState> = _uiState.asStateFlow()

    /**
     * Page size shared by loadAuthors and jumpToLetter, so a currentPage set by either path refers
     * to the same server pages.
     */
    private val perPage = 50
    /**
     * Holds the single running loadAuthors coroutine, so that a new load cancels the one before
     * it.
     */
    private var loadJob: Job? = null
    /**
     * Holds the debounce wait, so that each new keystroke restarts the delay instead of queueing
     * another load.
     */
    private var searchJob: Job? = null
    /**
     * Key into settings.scrollPositions, shared by saveScrollState and getSavedScrollState.
     */
    private val scrollStateKey = "author_list"

    /**
     * Compares the uppercased first character of the name with letter, so letter must be uppercase
     * to match anything. '#' matches any name that starts with a non-letter, such as "1984
     * Collective". An empty name matches no letter.
     */
    private fun matchesLetter(author: AuthorDto, letter: Char): Boolean {
        val firstChar = author.name.firstOrNull()?.uppercaseChar()
        return if (letter == '#') {
            firstChar != null && !firstChar.isLetter()
        } else {
            firstChar == letter
        }
    }

    init {
        // Load authors first, then observe favorite events
        loadAuthors()
        observeFavoriteEvents()
    }

    /**
     * Observes favoritesEventBus for author favorite changes and
     * updates the heart icon on the list.
     */
    private fun observeFavoriteEvents() {
        // The collector runs for as long as viewModelScope lives, and it ignores events for every
        // item type other than AUTHOR.
        viewModelScope.launch {
            favoritesEventBus.events.collect { event ->
                if (event.type != FavoriteItemType.AUTHOR) return@collect

                val currentState = _uiState.value
                // Only the author with the event's id is copied; every other element is kept as it
                // is.
                val updatedAuthors = currentState.authors.map { author ->
                    if (author.id == event.id) {
                        author.copy(isFavorite = event.isFavorite)
                    } else {
                        author
                    }
                }
                // In favorites-only mode an author who is unfavorited drops out of the list.
                // Favoriting an author who is not loaded adds nothing, because only existing
                // entries are changed.
                val finalAuthors = if (currentState.showFavoritesOnly && !event.isFavorite) {
                    updatedAuthors.filter { it.id != event.id }
                } else {
                    updatedAuthors
                }
                _uiState.update { it.copy(authors = finalAuthors) }
            }
        }
    }

    /**
     * Fire-and-forget: the write to SettingsManager runs in its own coroutine, so the caller does
     * not wait for it.
     */
    fun saveScrollState(index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Suspends until settings emit once and reads that snapshot. It returns (0, 0) when nothing
     * has been saved under the key.
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey]
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    private fun loadAuthors(append: Boolean = false, isBackgroundRefresh: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The snapshot is taken inside the coroutine, so a query or sort that was set just
            // before the call is already visible here. The page is currentPage + 1 when appending
            // (currentPage 3 loads page 4) and 1 otherwise.
            val currentState = _uiState.value
            val page = if (append) currentState.currentPage + 1 else 1

            _uiState.update {
                when {
                    // A background refresh keeps the current list on screen and only raises
                    // isRefreshing. On success the list is still replaced with page 1.
                    isBackgroundRefresh -> it.copy(isRefreshing = true, error = null)
                    else -> it.copy(
                        isLoading = true,
                        error = null,
                        // Clear authors for fresh load (search/sort change) to remove stale results
                        authors = if (append) it.authors else emptyList()
                    )
                }
            }

            // The CancellationException catch has to come before the Exception catch. Otherwise a
            // load cancelled by a newer call would show up as an error.
            try {
                // The favorites branch ignores page and sortOrder. Setting hasMorePages to false
                // stops loadMoreAuthors from ever appending to it.
                if (currentState.showFavoritesOnly) {
                    // Favorites filter: search is applied locally
                    val allFavorites = bookRepository.getFavoriteAuthors()
                        .map { it.copy(isFavorite = true) }
                    val filtered = if (currentState.searchQuery.isBlank()) {
                        allFavorites
                    } else {
                        // Local search is a case-insensitive substring match, so "tol" matches
                        // "Leo Tolstoy".
                        allFavorites.filter { it.name.contains(currentState.searchQuery, ignoreCase = true) }
                    }

                    _uiState.update {
                        it.copy(
                            authors = filtered,
                            isLoading = false,
                            isRefreshing = false,
                            hasMorePages = false,
                            currentPage = 1
                        )
                    }
                } else {
                    // Normal (non-favorites) view: search is passed to the repository
                    val search = currentState.searchQuery.ifBlank { null }
                    val response = bookRepository.getAllAuthors(
                        page = page,
                        perPage = perPage,
                        sort = currentState.sortOrder.apiValue,
                        search = search
                    )

                    // Example: with pages 1 and 2 loaded, page 3 comes back starting with an id
                    // already in the list. The list is left unchanged, currentPage stays 2 and
                    // hasMorePages becomes false. Only the first returned author is checked.
                    _uiState.update { state ->
                        // Detect wrap: the first returned author is already in the list.
                        // Stops pagination so the list doesn't keep looping.
                        val hasWrapped = append &&
                            response.authors.isNotEmpty() &&
                            state.authors.any { it.id == response.authors.first().id }

                        state.copy(
                            authors = when {
                                hasWrapped -> state.authors
                                append -> state.authors + response.authors
                                else -> response.authors
                            },
                            isLoading = false,
                            isRefreshing = false,
                            hasMorePages = response.pagination.hasNext && !hasWrapped,
                            currentPage = if (hasWrapped) state.currentPage else page
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e // MUST re-throw to properly cancel coroutine
            } catch (e: Exception) {
                val appError = com.draroren.librarian.util.ErrorHandler.handleError(e)
                // When a fresh load fails, the list was already cleared and pagination is turned
                // off. When an append fails, the loaded pages and hasMorePages are kept. A failed
                // background refresh keeps its old list.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = appError.message,
                        // Don't disable pagination on error - allow retry by scrolling
                        hasMorePages = if (append) it.hasMorePages else false
                    )
                }
            }
        }
    }

    /**
     * Only isLoading blocks this call. Calling it during a background refresh cancels that refresh
     * through loadJob.
     */
    fun loadMoreAuthors() {
        val currentState = _uiState.value
        if (!currentState.isLoading && currentState.hasMorePages) {
            loadAuthors(append = true)
        }
    }

    /**
     * The query is stored before the debounce so that the text field shows it at once. Pagination
     * is reset because the next load starts again at page 1.
     */
    fun updateSearchQuery(query: String) {
        // Update query immediately
        _uiState.update { it.copy(searchQuery = query, hasMorePages = true, currentPage = 1) }

        // Cancel any pending search
        searchJob?.cancel()
        // Typing "tol" with 100 ms between keys cancels the first two waits, so only one load
        // runs, 300 ms after the "l".
        searchJob = viewModelScope.launch {
            // Debounce typing
            delay(SEARCH_DEBOUNCE_MS)
            // loadAuthors reads searchQuery from state, so it always uses the latest query rather
            // than the one captured when this coroutine started.
            loadAuthors()
        }
    }

    fun updateSortOrder(sortOrder: AuthorSortOrder) {
        // A sort change loads right away without a debounce, and the foreground load clears the
        // old list.
        _uiState.update { it.copy(sortOrder = sortOrder, hasMorePages = true, currentPage = 1) }
        loadAuthors()
    }

    fun refreshAuthors() {
        _uiState.update { it.copy(hasMorePages = true, currentPage = 1) }
        loadAuthors()
    }

    /**
     * Refresh authors in background without clearing data.
     */
    fun refreshAuthorsInBackground() {
        // Unlike refreshAuthors, this does not reset the pagination fields first. The page number
        // still becomes 1 only once the load succeeds.
        loadAuthors(isBackgroundRefresh = true)
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun setSearchVisible(visible: Boolean) {
        _uiState.update { it.copy(isSearchVisible = visible) }
    }

    fun toggleFavoritesFilter() {
        // The new value is computed before update, and loadAuthors reads the new mode from state.
        val newValue = !_uiState.value.showFavoritesOnly
        _uiState.update {
            it.copy(
                showFavoritesOnly = newValue,
                hasMorePages = true,
                currentPage = 1
            )
        }
        loadAuthors()
    }

    /**
     * Toggle favorite for an author.
     * Updates the repository and emits an event to FavoritesEventBus.
     */
    fun toggleAuthorFavorite(authorId: Int, currentIsFavorite: Boolean) {
        viewModelScope.launch {
            // Optimistic update: the new value is emitted first, so the heart changes before the
            // repository answers.
            val newIsFavorite = !currentIsFavorite

            // Emit event first for instant UI feedback
            favoritesEventBus.emit(
                type = FavoriteItemType.AUTHOR,
                id = authorId,
                isFavorite = newIsFavorite
            )

            // If the repository call fails, the original value is emitted again to undo the heart
            // change, and the error message is shown.
            try {
                bookRepository.toggleAuthorFavorite(authorId, newIsFavorite)
            } catch (e: Exception) {
                // Rollback event on failure
                favoritesEventBus.emit(
                    type = FavoriteItemType.AUTHOR,
                    id = authorId,
                    isFavorite = currentIsFavorite
                )
                _uiState.update {
                    it.copy(error = com.draroren.librarian.util.ErrorHandler.handleError(e).message)
                }
            }
        }
    }

    fun jumpToLetter(letter: Char) {
        viewModelScope.launch {
            val currentState = _uiState.value
            val sortOrder = currentState.sortOrder.apiValue

            // If a matching author is already loaded, no network call is made. The UI finds the
            // index from pendingScrollToLetter.
            val existingIndex = currentState.authors.indexOfFirst { matchesLetter(it, letter) }
            if (existingIndex >= 0) {
                _uiState.update { it.copy(pendingScrollToLetter = letter) }
                return@launch
            }

            // The favorites view already holds every matching favorite, so there is nothing more to fetch.
            if (currentState.showFavoritesOnly) return@launch

            // isLoadingJump is used here instead of isLoading, so the list is not cleared while
            // pages are fetched.
            _uiState.update { it.copy(isLoadingJump = true) }

            try {
                // Fetching restarts from page 1 rather than from currentPage, so the collected
                // list is always the unbroken run of pages 1 to lastPage.
                val allAuthors = mutableListOf<AuthorDto>()
                var page = 1
                var hasMore = true
                var lastPage = 1

                // The loop ends when a page contains a match, when a page ends past the letter, or
                // when there is no next page.
                while (hasMore) {
                    val response = bookRepository.getAllAuthors(
                        page = page,
                        perPage = perPage,
                        sort = sortOrder,
                        search = currentState.searchQuery.ifBlank { null }
                    )

                    allAuthors.addAll(response.authors)
                    lastPage = page
                    hasMore = response.pagination.hasNext

                    val hasTarget = response.authors.any { matchesLetter(it, letter) }
                    if (hasTarget) break

                    // Check if we've passed the target in sorted order.
                    // For '#', never short-circuit: keep paginating through all pages.
                    val lastAuthor = response.authors.lastOrNull()
                    // The check compares Char codes in ascending order. Example: a jump to 'C' on
                    // a page ending with "Dickens" stops because 'D' > 'C', and no scroll is set.
                    if (lastAuthor != null && letter != '#') {
                        val lastChar = lastAuthor.name.firstOrNull()?.uppercaseChar()
                        if (lastChar != null && lastChar > letter) break
                    }

                    page++
                }

                // The list is replaced by pages 1..lastPage fetched with the current search. With perPage
                // 50 and the target found on page 4, that is 200 authors, currentPage 4, and the
                // next loadMoreAuthors asks for page 5.
                val filtered = allAuthors

                val targetIndex = filtered.indexOfFirst { matchesLetter(it, letter) }

                // In both branches the list becomes the fetched pages. pendingScrollToLetter is
                // set only when a match was found.
                if (targetIndex >= 0) {
                    _uiState.update {
                        it.copy(
                            authors = filtered,
                            isLoading = false,
                            isLoadingJump = false,
                            hasMorePages = hasMore,
                            currentPage = lastPage,
                            pendingScrollToLetter = letter
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            authors = filtered,
                            isLoading = false,
                            isLoadingJump = false,
                            hasMorePages = hasMore,
                            currentPage = lastPage
                        )
                    }
                }
            } catch (e: Exception) {
                val appError = com.draroren.librarian.util.ErrorHandler.handleError(e)
                // On failure the list and pagination stay as they were; only the loading flag is
                // cleared and the error is shown.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingJump = false,
                        error = appError.message
                    )
                }
            }
        }
    }

    /**
     * Clearing this after scrolling matters because StateFlow does not emit a value equal to the
     * current one. Without it, a second jump to the same letter would produce no new state.
     */
    fun clearPendingScroll() {
        _uiState.update { it.copy(pendingScrollToLetter = null) }
    }
}

/**
 * Debounce wait in milliseconds between the last keystroke and the search load.
 */
private const val SEARCH_DEBOUNCE_MS = 300L
