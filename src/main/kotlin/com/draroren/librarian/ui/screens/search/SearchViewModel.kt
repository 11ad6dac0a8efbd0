/*
 * Holds the search screen's state in one StateFlow and updates it from user actions: query edits
 * are debounced before searching, filter changes re-run the search, and refreshes reuse the
 * current query. Each search goes through performSearch. It asks the repository for the first page
 * of books, narrows them client-side by the selected genre or "Tag: " filter, adds note matches
 * when possible, and writes results, loading flag and error back into the state. searchJob holds
 * the search started by the public triggers, and each trigger cancels it before launching another.
 * Tag edits and read toggles patch matching items in the current results in place, while
 * SettingsManager stores the scroll position and the last query.
 */
package com.draroren.librarian.ui.screens.search

import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.mapper.toSearchResult
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Search screen.
 * Manages search state and filters.
 */
class SearchViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val noteRepository: NoteRepository? = null
) : ViewModel() {

    /**
     * Single source of screen state. Writers replace it with a modified copy of the current value,
     * so each update must carry over every field it does not change.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * The pending or running search started by updateSearchQuery, updateSelectedFilter,
     * refreshInBackground or refreshSearch. Each of them cancels it first so a superseded query's
     * results are not written.
     */
    private var searchJob: Job? = null
    /**
     * The pending write of the last query. It is replaced on every keystroke, so only a value left
     * unchanged for 500 ms is stored.
     */
    private var persistQueryJob: Job? = null

    // Scroll state key for persistence
    private val scrollStateKey = "search"

    /**
     * performSearch uses TAG_FILTER_PREFIX to tell a tag filter from a genre filter.
     */
    companion object {
        /** Filter string prefix used to distinguish tag filters from genre filters. */
        const val TAG_FILTER_PREFIX = "Tag: "
    }

    /**
     * Both calls only launch coroutines, so construction does not wait on the network or settings,
     * and the two may finish in either order.
     */
    init {
        loadGenres()
        restoreLastSearchQuery()
    }

    /**
     * Save the current scroll position for the search screen.
     * @param index The zero-based item index
     * @param offset The pixel offset within that item
     */
    fun saveScrollState(index: Int, offset: Int) {
        // Fire-and-forget write under the "search" key, which getSavedScrollState reads back.
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Get the saved scroll state for the search screen.
     * @return Pair of (index, offset), or (0, 0) if not saved
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        // first() takes the current settings snapshot and stops collecting. A missing "search"
        // entry yields (0, 0).
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey]
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    private fun loadGenres() {
        viewModelScope.launch {
            try {
                // "All" is put first as the no-filter choice that updateSelectedFilter and
                // performSearch check for. On failure availableGenres keeps its default.
                val genresResponse = bookRepository.getGenres()
                // genresResponse is List<GenreDto>, each has a 'name' field
                val genres = listOf("All") + genresResponse.map { it.name }
                _uiState.value = _uiState.value.copy(availableGenres = genres)
            } catch (e: Exception) {
                // Non-critical - genres will just be empty
                Napier.w("Failed to load genres: ${e.message}")
            }
        }
    }

    private fun restoreLastSearchQuery() {
        viewModelScope.launch {
            try {
                // Only restore if no query is already set
                if (_uiState.value.searchQuery.isNotEmpty()) {
                    return@launch
                }
                // The check above skips the restore if a query is already present. Otherwise the
                // stored query is read once.
                val settings = settingsManager.settings.first()
                val lastQuery = settings.lastSearchQuery
                if (lastQuery.isNotEmpty()) {
                    // The restored query goes into the state so the field shows it. The search
                    // runs directly in this coroutine, not through searchJob, so the triggers do
                    // not cancel it.
                    _uiState.value = _uiState.value.copy(searchQuery = lastQuery)
                    // Perform search with last query
                    performSearch(lastQuery)
                }
            } catch (e: Exception) {
                Napier.w("Failed to restore last search query: ${e.message}")
            }
        }
    }

    /**
     * The state changes at once so the text field tracks every keystroke. The save and the search
     * each run on their own 500 ms timer.
     */
    fun updateSearchQuery(query: String) {
        _uiState.value =
                _uiState.value.copy(
                        searchQuery = query
                )

        // Persist the search query after a delay (prevents excessive writes)
        persistQueryJob?.cancel()
        persistQueryJob =
                viewModelScope.launch {
                    // Typing "dune" quickly cancels the jobs for "d", "du" and "dun", so only
                    // "dune" is written, 500 ms after the last key.
                    delay(500) // Wait 500ms after typing stops
                    try {
                        settingsManager.updateLastSearchQuery(query)
                    } catch (e: Exception) {
                        Napier.w("Failed to persist search query: ${e.message}")
                    }
                }

        // Debounce
        searchJob?.cancel()

        // If query is blank, clear search results and stop searching
        if (query.isBlank()) {
            // A blank query clears the results and any error right away and launches no search.
            // The save job above still runs, so a blank query is stored and the next restore skips
            // it.
            _uiState.value =
                    _uiState.value.copy(
                            searchResults = emptyList(),
                            isLoading = false,
                            error = null
                    )
            return
        }

        searchJob =
                viewModelScope.launch {
                    // delay can be cancelled, so a job cancelled during the wait never reaches
                    // performSearch.
                    delay(500) // Debounce
                    performSearch(query)
                }
    }

    fun updateSelectedFilter(filter: String) {
        _uiState.value = _uiState.value.copy(selectedFilter = filter)
        // Re-trigger search with new filter
        val currentQuery = _uiState.value.searchQuery
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // There are three cases. A non-blank query is searched again. A blank query with a
            // specific filter browses by searching "", so "Tag: Favourites" with no text lists
            // books tagged Favourites. A blank query with "All" just clears the results.
            if (currentQuery.isNotBlank()) {
                performSearch(currentQuery)
            } else if (filter != "All") {
                // Browse by filter alone: search with an empty query,
                // then the client-side tag/genre filter applies.
                performSearch("")
            } else {
                _uiState.value =
                        _uiState.value.copy(
                                searchResults = emptyList()
                        )
            }
        }
    }

    private suspend fun performSearch(query: String) {
        try {
            // Sets loading and clears any earlier error before the network call.
            _uiState.value =
                    _uiState.value.copy(
                            isLoading = true,
                            error = null
                    )

            // Only page 1 with 20 results is requested. Filtering happens afterwards, so a
            // filtered list can hold fewer than 20 books.
            val searchRequest =
                    SearchRequest(
                            query = query,
                            page = 1,
                            perPage = 20
                    )
            // Each returned book is mapped to a domain model and wrapped as a search result with
            // QUEUED status.
            val response = bookRepository.searchBooks(searchRequest)

            // Convert BookDto to domain SearchResult
            val results =
                    response.allBooks.map { bookDto ->
                        val book = bookDto.toDomainModel()
                        // Every result gets QUEUED status.
                        book.toSearchResult(
                                downloadStatus = DownloadStatus.QUEUED
                        )
                    }

            // Apply genre/tag filter.
            // Filter keys of the form "Tag: <name>" search on userTags;
            // all other (genre) filters match against book.genres only.
            val selectedFilter = _uiState.value.selectedFilter
            // The filter is read after the response arrives, so a filter changed during the
            // request is the one applied.
            val searchResults = if (selectedFilter != "All") {
                // removePrefix returns the string unchanged when the prefix is absent, and takeIf
                // then gives null. "Tag: Favourites" becomes "Favourites", while "Fantasy" becomes
                // null and is matched as a genre. Both kinds match ignoring case.
                val tagFilter = selectedFilter.removePrefix(TAG_FILTER_PREFIX).takeIf { it != selectedFilter }
                if (tagFilter != null) {
                    // Filter by user tag name
                    results.filter { result ->
                        result.book.userTags.any { it.equals(tagFilter, ignoreCase = true) }
                    }
                } else {
                    // Filter by genre
                    results.filter { result ->
                        result.book.genres.any { it.equals(selectedFilter, ignoreCase = true) }
                    }
                }
            } else {
                results
            }

            // Search notes if the query is non-empty and NoteRepository is available
            val noteResults = if (query.isBlank() || noteRepository == null) {
                emptyList()
            } else {
                noteRepository.searchNotes(query)
            }

            // A single write publishes books and notes and ends loading together.
            _uiState.value =
                    _uiState.value.copy(
                            searchResults = searchResults,
                            noteResults = noteResults,
                            isLoading = false
                    )
        } catch (e: CancellationException) {
            // Loading is reset and the exception rethrown so the coroutine still ends as
            // cancelled. Results and notes keep their earlier values.
            _uiState.value = _uiState.value.copy(isLoading = false)
            throw e
        } catch (e: Exception) {
            // Other failures empty the book results and show ErrorHandler's message. noteResults
            // stays as it was.
            val error = ErrorHandler.handleError(e)
            _uiState.value =
                    _uiState.value.copy(
                            searchResults = emptyList(),
                            isLoading = false,
                            error = error.message
                    )
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Update tags for a library book and reflect changes in local UI state on success.
     * Scope defaults to "user". User tags appear in allTags and are filterable via
     * userTags.
     */
    fun updateBookTags(
            book: Book,
            tags: List<String>,
            scope: String = "user",
            groupId: Int? = null
    ) {
        // Tags are trimmed, blanks are dropped and duplicates are removed ignoring case, keeping
        // the first spelling. [" SciFi", "scifi", ""] becomes ["SciFi"].
        viewModelScope.launch {
            val normalizedTags =
                    tags.asSequence()
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinctBy { it.lowercase() }
                            .toList()

            // The server id prefers apiId, but local results are matched on book.id below.
            val id = book.apiId ?: book.id
            val result =
                    bookRepository.updateBookTags(
                            bookId = id,
                            title = book.title,
                            author = book.author,
                            scope = scope,
                            groupId = groupId,
                            tags = normalizedTags
                    )

            if (result.isSuccess) {
                // Only user-scope changes are mirrored locally. Other scopes succeed without
                // touching the displayed results.
                if (scope == "user") {
                    val updatedBook = book.copy(
                        userTags = normalizedTags,
                        allTags = mergeUserTagsIntoAllTags(book, normalizedTags)
                    )
                    _uiState.value =
                            _uiState.value.copy(
                                    searchResults =
                                            _uiState.value.searchResults.map { resultItem ->
                                                if (resultItem.book.id == book.id) {
                                                    resultItem.copy(book = updatedBook)
                                                } else {
                                                    resultItem
                                                }
                                            }
                            )
                }
            } else {
                // The failure shows as a screen error, and the results keep their old tags.
                _uiState.value = _uiState.value.copy(error = "Failed to update tags")
            }
        }
    }

    /**
     * Drops the book's previous user tags from allTags ignoring case, then adds the new ones,
     * removes exact duplicates and sorts. allTags [Classic, Old] with userTags [Old] and new tags
     * [New] gives [Classic, New].
     */
    private fun mergeUserTagsIntoAllTags(book: Book, normalizedTags: List<String>): List<String> {
        val oldUserTagIds = book.userTags.map { it.lowercase() }.toSet()
        val nonUserTags = book.allTags.filter { it.lowercase() !in oldUserTagIds }
        return (nonUserTags + normalizedTags).distinct().sorted()
    }

    /**
     * isRefreshing is kept apart from the isLoading flag that performSearch sets. The current
     * query is searched even when blank, which runs a browse search with "".
     */
    fun refreshInBackground() {
        val currentQuery = _uiState.value.searchQuery
        searchJob?.cancel()
        searchJob =
                viewModelScope.launch {
                    _uiState.value =
                            _uiState.value.copy(
                                    isRefreshing = true
                            )
                    try {
                        performSearch(currentQuery)
                    } finally {
                    // isRefreshing is reset after performSearch returns, whether the search
                    // succeeded, failed or was cancelled.
                    _uiState.value =
                            _uiState.value.copy(
                                    isRefreshing = false
                            )
                    }
                }
    }

    fun toggleRead(book: Book) {
        // The new value comes from the book passed in, not from the item in the current results.
        val newIsRead = !book.isRead
        viewModelScope.launch {
            // Optimistic UI update
            _uiState.value = _uiState.value.copy(
                searchResults = _uiState.value.searchResults.map {
                    // The optimistic flip is shown before the server call. If the call fails, the
                    // matching item goes back to the book's original isRead.
                    if (it.book.id == book.id) {
                        it.copy(book = it.book.copy(isRead = newIsRead))
                    } else it
                }
            )
            // apiId is preferred for the server call, as in updateBookTags.
            val sid = book.apiId ?: book.id
            bookRepository.markBookRead(sid, newIsRead).onFailure { e ->
                Napier.w("Failed to sync read status: ${e.message}", tag = "SearchViewModel")
                _uiState.update { state ->
                    state.copy(searchResults = state.searchResults.map {
                        if (it.book.id == book.id) it.copy(book = it.book.copy(isRead = book.isRead)) else it
                    })
                }
            }
        }
    }

    /**
     * Does nothing for a blank query. Otherwise it cancels any pending search and searches the
     * current query at once, without the debounce delay.
     */
    fun refreshSearch() {
        // Trigger a fresh search with current query
        val currentQuery = _uiState.value.searchQuery
        if (currentQuery.isNotBlank()) {
            searchJob?.cancel()
            searchJob = viewModelScope.launch {
                performSearch(currentQuery)
            }
        }
    }
}
