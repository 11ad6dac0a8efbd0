/*
 * Drives the detail screen for one discovery shelf. It holds a single state flow, fetches shelf
 * books page by page with the shelf's tag filters, and applies read, block and dismiss actions.
 * initialize must run first, because it sets the shelf key that the filter-storage key and every
 * fetch read. Every fetch goes through loadShelfBooks, which keeps one job in loadJob and cancels
 * the previous one, so only the newest request writes results. Filter choices are saved in
 * settings per shelf and read back before the first page loads. The grid/list flag follows the
 * settings flow for the life of the view model.
 */
package com.draroren.librarian.ui.screens.browse

import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.ViewModePreference
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the discovery shelf detail screen.
 * Loads paginated books for a single shelf and supports filtering.
 */
class DiscoveryShelfDetailViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
) : ViewModel() {

    /**
     * The grid/list choice is read and written under this screen-specific settings key.
     */
    private val viewModePreference = ViewModePreference(settingsManager, "discovery_shelf_detail_view_mode")

    private val _uiState = MutableStateFlow(DiscoveryShelfDetailUiState())
    val uiState: StateFlow<DiscoveryShelfDetailUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest fetch. Each loadShelfBooks call cancels and replaces it, and refresh waits
     * on it.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Runs for the view model's lifetime, so isGridView changes whenever settings emit,
            // including after toggleViewMode writes the preference.
            settingsManager.settings.collect { settings ->
                _uiState.value = _uiState.value.copy(
                    isGridView = viewModePreference.isGridView(settings),
                )
            }
        }
    }

    /**
     * Initialize with the shelf key and title. Skips reloading if this shelf is already loaded.
     */
    fun initialize(shelfKey: String, title: String) {
        // Coming back to the same shelf keeps the loaded books and filters. A shelf whose list is
        // empty is fetched again, and so is any different key.
        if (_uiState.value.shelfKey == shelfKey && _uiState.value.books.isNotEmpty()) {
            return
        }
        // The shelf key must be set before filterKey and the fetch below read it.
        _uiState.value = _uiState.value.copy(
            shelfKey = shelfKey,
            title = title,
        )
        // Tags load in their own coroutine, so a slow or failing tag request does not hold up the
        // books.
        loadAllTags()
        viewModelScope.launch {
            // Awaited before the first fetch, so page 1 already uses the saved filters and not the
            // defaults.
            loadSavedFilterState()
            loadShelfBooks(page = 1, append = false)
        }
    }

    /**
     * Load saved filter state for the current shelf.
     */
    private suspend fun loadSavedFilterState() {
        try {
            // Reads only the current settings snapshot; later changes to saved filters are not
            // picked up here.
            val settings = settingsManager.settings.first()
            settings.browseFilterStates[filterKey()]?.let { serialized ->
                _uiState.value = _uiState.value.copy(
                    filters = BrowseFilterState.deserialize(serialized),
                )
            }
        } catch (_: Exception) {
            // Settings unavailable — continue with default state
        }
    }

    /**
     * Persist current filter state to settings.
     */
    private fun saveFilterState() {
        // The serialized filters are read when this coroutine runs, after cycleFilter has already
        // stored the new state.
        viewModelScope.launch {
            settingsManager.updateBrowseFilterState(filterKey(), _uiState.value.filters.serialize())
        }
    }

    // Key for persisting filter state. Includes shelf key so each shelf has independent state.
    private fun filterKey() = "shelf_filters_${_uiState.value.shelfKey}"

    /**
     * Load all tags for the filter bar.
     */
    private fun loadAllTags() {
        viewModelScope.launch {
            try {
                val tags = bookRepository.getAllTags()
                // Each tag becomes an option whose id has the tag: prefix. For example, a tag
                // named Fantasy with count 12 gives id tag:Fantasy, label Fantasy, count 12.
                val options = tags.map { tag ->
                    BrowseFilterOption(
                        id = "tag:${tag.name}",
                        label = tag.name,
                        count = tag.count,
                    )
                }
                _uiState.value = _uiState.value.copy(tagOptions = options)
            } catch (_: Exception) {
                // Tags failing to load shouldn't block the screen
            }
        }
    }

    /**
     * Load next page of books.
     */
    fun loadMore() {
        val state = _uiState.value
        // Does nothing while any fetch is running or the last page has been reached, so reaching
        // the list end twice does not request the same page twice.
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return
        // With page 2 loaded, this asks for page 3 and appends it to the current list.
        loadShelfBooks(page = state.page + 1, append = true)
    }

    /**
     * Toggle between list and grid view.
     */
    fun toggleViewMode() {
        // Only writes the preference; the settings collector in init is what updates isGridView.
        viewModelScope.launch {
            viewModePreference.toggle(_uiState.value.isGridView)
        }
    }

    /**
     * Refresh the shelf — reload from page 1.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            loadShelfBooks(page = 1, append = false)
            // loadShelfBooks returns as soon as it launches, so joining loadJob keeps isRefreshing
            // true until that fetch finishes or is cancelled.
            loadJob?.join()
            _uiState.value = _uiState.value.copy(isRefreshing = false)
        }
    }

    /**
     * Dismiss this shelf and notify the caller on success.
     */
    fun dismissShelf(onDismissed: () -> Unit) {
        viewModelScope.launch {
            val result = bookRepository.dismissDiscoveryShelf(_uiState.value.shelfKey)
            // The callback runs only on success, letting the caller leave the screen. On failure
            // the screen stays and shows the error.
            result.onSuccess { onDismissed() }
            result.onFailure { error ->
                Napier.w("Failed to dismiss shelf: ${error.message}", tag = "DiscoveryShelfDetailViewModel")
                _uiState.value = _uiState.value.copy(error = UserErrors.message(error))
            }
        }
    }

    /** Optimistically remove a book blocked from discovery and refresh shelf availability. */
    fun removeBlockedBook(book: Book) {
        // Removes the book at once, then reloads page 1 so the shelf shows what the server now
        // returns.
        _uiState.value = _uiState.value.copy(
            books = _uiState.value.books.filterNot { it.id == book.id },
        )
        refresh()
    }

    /**
     * Toggle read status. Marking read removes the book from this discovery shelf immediately.
     */
    fun toggleRead(book: Book) {
        // Taken from the book passed in, not from the list copy, so it reflects the state the user
        // acted on.
        val markingAsRead = !book.isRead
        viewModelScope.launch {
            // Marking read drops the book from the list, matching the read filter in
            // loadShelfBooks. Marking unread keeps the book and clears its isRead.
            _uiState.value = _uiState.value.copy(
                books = if (markingAsRead) {
                    _uiState.value.books.filterNot { it.id == book.id }
                } else {
                    _uiState.value.books.map {
                        if (it.id == book.id) it.copy(isRead = false) else it
                    }
                },
            )
            // Sends apiId when present, otherwise the local id. A failure is only logged, and the
            // local change stays.
            val result = bookRepository.markBookRead(book.apiId ?: book.id, markingAsRead)
            result.onFailure { error ->
                Napier.w("Failed to sync read status: ${error.message}", tag = "DiscoveryShelfDetailViewModel")
            }
        }
    }

    /**
     * Cycle a filter to its next state.
     * Re-fetches books from page 1 and persists the new filter state.
     */
    fun cycleFilter(option: BrowseFilterOption) {
        // A filter change makes the loaded pages stale, so the list restarts from page 1 with the
        // new tag specs.
        _uiState.value = _uiState.value.copy(
            filters = _uiState.value.filters.cycle(option),
        )
        saveFilterState()
        loadShelfBooks(page = 1, append = false)
    }

    /**
     * Replaces the options as a whole; a later fetch merges book tags into whatever list is set
     * here.
     */
    fun updateTagOptions(options: List<BrowseFilterOption>) {
        _uiState.value = _uiState.value.copy(tagOptions = options)
    }

    private fun loadShelfBooks(page: Int, append: Boolean) {
        // Cancelling first means a filter change or refresh wins over an older page request that
        // would finish later.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A page-1 load sets isLoading and an append sets only isLoadingMore. Any old error is
            // cleared in both cases.
            _uiState.value = _uiState.value.copy(
                isLoading = !append,
                isLoadingMore = append,
                error = null,
            )

            try {
                val response = bookRepository.getShelfBooksWithTags(
                    shelfKey = _uiState.value.shelfKey,
                    page = page,
                    itemsPerPage = PER_PAGE,
                    filters = _uiState.value.filters.toTagSpecs(),
                )
                val newBooks = response.data.map { it.toDomainModel() }
                // Without paging meta, the current page counts as the last, so hasMore turns
                // false. For example, page 2 with lastPage 5 leaves hasMore true, and page 5 with
                // lastPage 5 sets it false.
                val lastPage = response.meta?.lastPage ?: page

                val existingTagOptions = _uiState.value.tagOptions
                // Tags are merged from every fetched book, read ones included, because the read
                // filter is applied afterwards.
                val updatedTagOptions = mergeTagOptions(existingTagOptions, newBooks.flatMap { it.allTags })

                // Read books are hidden from discovery shelves
                val books = newBooks.filterNot { it.isRead }

                val state = _uiState.value
                // State is read again after the suspend call, so fields changed during the request
                // are not overwritten with stale values. Read books are dropped after paging, so
                // an appended page may add fewer than PER_PAGE books, or none.
                _uiState.value = state.copy(
                    books = if (append) state.books + books else books,
                    page = page,
                    hasMore = page < lastPage,
                    isLoading = false,
                    isLoadingMore = false,
                    tagOptions = updatedTagOptions,
                )
            } catch (e: CancellationException) {
                // Rethrown, so a fetch cancelled by a newer one ends quietly and never sets error
                // or clears the loading flags that the newer job owns.
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to load shelf books: ${e.message}", tag = "DiscoveryShelfDetailViewModel")
                // Books already loaded are kept; only the loading flags and the user-facing
                // message change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = UserErrors.message(e),
                )
            }
        }
    }
}

/**
 * Page size sent as itemsPerPage on every shelf request.
 */
private const val PER_PAGE = 20
