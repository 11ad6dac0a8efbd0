/*
 * Backs a genre's author browse screen by holding one immutable UI state in a StateFlow that every
 * public action replaces with a copy. Author pages come from BookRepository. initialize must run
 * first, because it stores the genre id and name that every fetch and the scroll-position key
 * read. Search, sort and refresh all reset to page 1 and go through loadAuthors, which keeps one
 * active load job. jumpToLetter scans pages on its own coroutine, and selectRandomBook fetches one
 * random author's books on the caller's coroutine.
 */
package com.draroren.librarian.ui.screens.browse.genre

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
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
 * ViewModel for the authors-by-genre browse screen
 *
 * Manages:
 * - Searchable, sortable author list within a genre
 * - Pagination with "load more" functionality
 * - Error handling with retry capability
 * - Scroll position persistence
 */
class AuthorsByGenreViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager
) : ViewModel() {

    /**
     * Public holders read only uiState; the writes below each build a new state from the current
     * value.
     */
    private val _uiState = MutableStateFlow(AuthorsByGenreUiState())
    val uiState: StateFlow<AuthorsByGenreUiState> = _uiState.asStateFlow()

    /**
     * Each author request asks for this many entries, so page n covers positions (n-1)*50 to
     * n*50-1.
     */
    private val perPage = 50
    private var genreId: Int = 0
    private var genreName: String = ""
    /**
     * Holds the running load so a new load can cancel it; jumpToLetter does not use it.
     */
    private var loadJob: Job? = null

    /**
     * The key comes from the genre name, so saving or reading before initialize uses a key for no
     * genre.
     */
    private fun scrollStateKey() = "authors_by_genre_$genreName"

    fun saveScrollState(index: Int, offset: Int) {
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey(), index, offset)
        }
    }

    /**
     * Reads one settings snapshot and returns (index, offset), or (0, 0) when this genre has no
     * saved position.
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val settings = settingsManager.settings.first()
        val scrollPos = settings.scrollPositions[scrollStateKey()]
        return Pair(scrollPos?.index ?: 0, scrollPos?.offset ?: 0)
    }

    /**
     * Initialize the ViewModel with genre parameters
     */
    fun initialize(genreId: Int, genreName: String) {
        this.genreId = genreId
        this.genreName = genreName
        // Only the name goes into the UI state; the id stays private for repository calls.
        _uiState.value = _uiState.value.copy(genreName = genreName)
        loadAuthors()
    }

    /**
     * Load authors for the selected genre, either replacing the list or appending the next page
     */
    private fun loadAuthors(append: Boolean = false) {
        // Cancels any earlier load so its late result cannot overwrite the state this load writes.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // This snapshot fixes the query, sort and page for the whole request, and both result
            // branches copy from it.
            val currentState = _uiState.value
            // Appending asks for the page after the last one loaded, so currentPage 2 requests
            // page 3; otherwise the list restarts at page 1.
            val targetPage = if (append) currentState.currentPage + 1 else 1

            // A replacing load clears the shown list at once, while an append keeps it visible
            // under the loading flag.
            _uiState.value = currentState.copy(
                isLoading = true,
                error = null,
                authors = if (append) currentState.authors else emptyList()
            )

            try {
                val sortByString = when (currentState.sortOrder) {
                    AuthorSortOrder.NAME_ASC -> "name_asc"
                    AuthorSortOrder.NAME_DESC -> "name_desc"
                    AuthorSortOrder.BOOK_COUNT_DESC -> "book_count_desc"
                    AuthorSortOrder.BOOK_COUNT_ASC -> "book_count_asc"
                }

                val response = bookRepository.getAuthorsByGenre(
                    genreId = genreId,
                    search = currentState.searchQuery.takeIf { it.isNotBlank() },
                    page = targetPage,
                    perPage = perPage,
                    sort = sortByString
                )

                _uiState.value = currentState.copy(
                    authors = if (append) {
                        // The new page goes after the existing authors, so two appends of 50 leave
                        // 150 entries on top of the first page.
                        currentState.authors + response.authors
                    } else {
                        response.authors
                    },
                    isLoading = false,
                    hasMorePages = response.pagination.hasNext,
                    currentPage = targetPage
                )
            } catch (e: Exception) {
                // Cancellation from loadJob?.cancel() is rethrown so a superseded load does not
                // show an error.
                if (e is CancellationException) throw e
                val error = ErrorHandler.handleError(e)
                _uiState.value = currentState.copy(
                    isLoading = false,
                    error = error.message,
                    hasMorePages = if (append) currentState.hasMorePages else false,
                    authors = if (append) currentState.authors else emptyList()
                )
            }
        }
    }

    fun loadMoreAuthors() {
        val currentState = _uiState.value
        // Skips the request while any load or letter jump runs, or after the last page, so one
        // scroll event cannot fetch the same page twice.
        if (!currentState.isLoading && !currentState.isLoadingJump && currentState.hasMorePages) {
            loadAuthors(append = true)
        }
    }

    fun updateSearchQuery(query: String) {
        // currentPage and hasMorePages are reset here, before the load starts. Until the new
        // result arrives, loadMoreAuthors sees a first page that may still have more.
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            currentPage = 1,
            hasMorePages = true
        )
        loadAuthors()
    }

    fun updateSortOrder(sortOrder: AuthorSortOrder) {
        _uiState.value = _uiState.value.copy(
            sortOrder = sortOrder,
            currentPage = 1,
            hasMorePages = true
        )
        loadAuthors()
    }

    fun refreshAuthors() {
        _uiState.value = _uiState.value.copy(
            currentPage = 1,
            hasMorePages = true
        )
        loadAuthors()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun setSearchVisible(visible: Boolean) {
        // Only toggles visibility; the query and the loaded list stay as they are.
        _uiState.value = _uiState.value.copy(isSearchVisible = visible)
    }

    /**
     * Pick a random author from the current list, then pick a random book
     * by that author within this genre.
     */
    suspend fun selectRandomBook(seriesProgressionOnly: Boolean): Book? {
        val currentState = _uiState.value
        // Returns null without any request when no authors are loaded.
        val randomAuthor = currentState.authors.randomOrNull() ?: return null

        // Only the first page of up to 200 books is fetched, so later books by that author cannot
        // be picked; repository errors reach the caller.
        val booksResponse = bookRepository.getBooksByAuthorAndGenre(
            authorId = randomAuthor.id,
            genreId = genreId,
            page = 1,
            perPage = 200
        )
        val books = booksResponse.allBooks.map { it.toDomainModel() }
        // Fully qualified to call the top-level function rather than this member of the same name.
        return com.draroren.librarian.domain.model.selectRandomBook(books, seriesProgressionOnly)
    }

    fun clearPendingScroll() {
        // The screen calls this after scrolling, so the same letter can be requested again later.
        _uiState.value = _uiState.value.copy(pendingScrollToLetter = null)
    }

    /**
     * Jump to the first author starting with the given letter.
     * Uses pagination to search through pages until the target letter is found.
     *
     * @param letter The letter to jump to (A-Z or '#' for numbers/symbols)
     */
    fun jumpToLetter(letter: Char) {
        viewModelScope.launch {
            val currentState = _uiState.value
            val sortByString = when (currentState.sortOrder) {
                AuthorSortOrder.NAME_ASC -> "name_asc"
                AuthorSortOrder.NAME_DESC -> "name_desc"
                AuthorSortOrder.BOOK_COUNT_DESC -> "book_count_desc"
                AuthorSortOrder.BOOK_COUNT_ASC -> "book_count_asc"
            }

            // Check if author already exists in currently loaded data
            val existingIndex = currentState.authors.indexOfFirst { matchesLetter(it, letter) }
            // When a loaded author already matches, no request is made and only the scroll target
            // is set.
            if (existingIndex >= 0) {
                _uiState.value = currentState.copy(pendingScrollToLetter = letter)
                return@launch
            }

            _uiState.value = currentState.copy(isLoadingJump = true)

            try {
                // The scan restarts at page 1 with the current search filter, and the fetched pages
                // replace the shown list.
                var page = 1
                var hasMore = true
                // finalHasMore and finalPage record the last page fetched, so later
                // loadMoreAuthors calls continue after it.
                var finalHasMore = true
                var finalPage = 1
                val accumulated = mutableListOf<AuthorDto>()

                while (hasMore) {
                    val response = bookRepository.getAuthorsByGenre(
                        genreId = genreId,
                        search = currentState.searchQuery.takeIf { it.isNotBlank() },
                        page = page,
                        perPage = perPage,
                        sort = sortByString
                    )

                    finalPage = page

                    accumulated.addAll(response.authors)
                    finalHasMore = response.pagination.hasNext

                    // The scan stops on the first page that holds a match. A match on page 3
                    // leaves 150 accumulated authors with currentPage 3.
                    if (response.authors.any { matchesLetter(it, letter) }) {
                        break
                    }

                    val lastAuthor = response.authors.lastOrNull()
                    // Early stop for letters: once a page ends on a name whose first character
                    // sorts after the target, later pages cannot hold it, e.g. target 'C' and a
                    // page ending on "Davis". This applies only to the name-ascending sort. '#' has no
                    // such bound, so it scans until a match or the last page.
                    if (currentState.sortOrder == AuthorSortOrder.NAME_ASC && lastAuthor != null && letter != '#') {
                        val lastChar = lastAuthor.name.firstOrNull()?.uppercaseChar()
                        if (lastChar != null && lastChar > letter) {
                            break
                        }
                    }

                    // With no early stop and no match, the loop ends after the page that reports
                    // no next page.
                    hasMore = response.pagination.hasNext
                    page++
                }

                val finalList = accumulated.toList()
                val foundIndex = finalList.indexOfFirst { matchesLetter(it, letter) }

                // With no match, the scanned pages still replace the list, but no scroll target is
                // set.
                if (foundIndex >= 0) {
                    _uiState.value = currentState.copy(
                        authors = finalList,
                        isLoading = false,
                        isLoadingJump = false,
                        hasMorePages = finalHasMore,
                        currentPage = finalPage,
                        pendingScrollToLetter = letter
                    )
                } else {
                    _uiState.value = currentState.copy(
                        authors = finalList,
                        isLoading = false,
                        isLoadingJump = false,
                        hasMorePages = finalHasMore,
                        currentPage = finalPage
                    )
                }
            } catch (e: Exception) {
                val error = ErrorHandler.handleError(e)
                _uiState.value = currentState.copy(
                    isLoading = false,
                    isLoadingJump = false,
                    error = error.message
                )
            }
        }
    }

    // '#' matches names starting with a non-letter; otherwise the uppercased first character must equal the letter
    private fun matchesLetter(author: AuthorDto, letter: Char): Boolean {
        // An empty name gives null, which matches neither a letter nor '#'. Only the uppercased
        // first character is compared, so a letter passed in lowercase never matches.
        val firstChar = author.name.firstOrNull()?.uppercaseChar()
        return if (letter == '#') {
            firstChar != null && !firstChar.isLetter()
        } else {
            firstChar == letter
        }
    }
}
