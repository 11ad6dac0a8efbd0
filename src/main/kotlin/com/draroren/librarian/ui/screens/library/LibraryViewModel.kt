/*
 * Backs the library screen by keeping one LibraryUiState in a MutableStateFlow; every action
 * writes a modified copy of it, and the screen reads it through the read-only uiState. Library
 * rows come from a paged query that is rebuilt whenever the filter and sort state, the debounced
 * search text or the growing page limit changes. That query is then combined with the blocked-item
 * stream and a suppress flag before a collector writes the books into state. The init block starts
 * the long-lived collectors for notes, settings, queues, the metadata worker and sync progress,
 * plus a startup pass that removes duplicates and validates books. Most queue edits fetch or
 * create the active queue, write the whole queue back through the repository and then call
 * refreshQueueState, so the screen only ever shows a single queue.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.cover.CoverSearchOption
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.metadata.MetadataService
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.domain.model.RemoteBookInfo
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.LibraryPage
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.getSessionsFromEvents
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.AppConfig
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import com.draroren.librarian.util.filesystem.PathNormalization
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * ViewModel for the library browse screen.
 */
class LibraryViewModel(
    internal val bookRepository: BookRepository,
    internal val remoteBookRepository: com.draroren.librarian.data.repository.BookRepository,
    private val settingsManager: SettingsManager,
    internal val playQueueRepository: PlayQueueRepository,
    private val metadataWorker: BackgroundMetadataWorker,
    private val coverLookupService: CoverLookupService,
    internal val fileOperations: PlatformFileOperations,
    internal val eventSyncManager: EventSyncManager,
    private val noteRepository: NoteRepository,
    private val eventRepository: EventRepository,
    private val localLibraryCombiner: LocalLibraryCombiner,
    private val blockRepository: BlockRepository,
    private val bookListRepository: BookListRepository,
    internal val metadataService: MetadataService,
) : ViewModel() {

    /**
     * TAG_FILTER_PREFIX is the only non-private constant here; the other four are used only inside
     * this class.
     */
    companion object {
        const val TAG_FILTER_PREFIX = "Tag: "
        /**
         * Used both as the name of the queue created when none exists and as the name forced onto
         * any queue passed to updateQueue, so a queue renamed elsewhere gets this name back the
         * next time it is saved here.
         */
        private const val SINGLE_QUEUE_NAME = "Listening Queue"
        /**
         * updateSearchQuery waits this long before persisting, and each keystroke cancels the
         * pending write, so typing "abc" within 300 ms stores only "abc" and never "a" or "ab".
         */
        private const val SEARCH_DEBOUNCE_MS = 300L
        private const val TAG = "LibraryViewModel"

        /**
         * Page size for the paged library query.
         */
        private const val LIBRARY_PAGE_SIZE = 100
    }

    /**
     * Internal so the collector helpers built with this ViewModel can write to it. Most writers
     * use `.value = copy(...)`, which reads and writes in two steps, while deleteBook uses
     * `update`, which retries the copy if the value changed in between.
     */
    internal val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    /**
     * Set to true by identifyNewBooks while it writes server metadata and reset in its finally
     * block. Because it is one input of the combine in init, each flip makes the page and blocked
     * set emit again to the collector.
     */
    private val suppressBookObserver = MutableStateFlow(false)

    // Debounced copy of the search query the paged query consumes, kept apart
    // from the live text-field value in `_uiState`.
    internal val appliedSearchQuery = MutableStateFlow("")

    private var periodicRefreshJob: Job? = null
    /**
     * Holds the pending debounced settings write so the next call to updateSearchQuery can cancel
     * it before it runs.
     */
    private var searchUpdateJob: Job? = null
    private var storageInfoJob: Job? = null

    // Key under which the library scroll position is stored in the settings.
    private val scrollStateKey = "library"

    /**
     * Ids of books with a cover lookup or download running, which the UI can observe; empty when
     * none run.
     */
    private val _coverLookupInProgress = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * An id is added when fetchCoverFromApi or downloadCoverFromUrl starts and removed in their
     * finally blocks, so it leaves the set on success, failure, a null cover or cancellation.
     * refreshMissingCoversFromApi does not touch this set.
     */
    val coverLookupInProgress: StateFlow<Set<Int>> = _coverLookupInProgress.asStateFlow()

    // Current row limit of the paged library query; grows as more pages are loaded.
    private val libraryPageLimit = MutableStateFlow(LIBRARY_PAGE_SIZE)

    /**
     * Re-queries the library page whenever the filter, sort, direction, applied query or page
     * limit changes; `flatMapLatest` cancels the previous query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val libraryBooks: Flow<LibraryPage> = combine(
        LibraryStateFlow(_uiState).distinctUntilChanged(),
        appliedSearchQuery,
        libraryPageLimit,
        ::libraryQuery,
    )
        .distinctUntilChanged()
        .flatMapLatest { query -> flow { emitLibraryPages(bookRepository, query) } }

    /**
     * Each launch below is its own coroutine because each `collect` suspends for as long as its
     * flow stays alive, so putting them in one coroutine would stop at the first collector.
     */
    init {
        eventSyncManager.start()
        loadStorageInfo()
        loadTodayListeningTime()

        // Makes sure the default read-queue list exists, naming it with the localized string
        // looked up by getString.
        viewModelScope.launch {
            bookListRepository.ensureDefaultReadQueueList(getString("list_default_read_queue"))
        }

        // Each emission replaces the whole booksWithNotes value rather than merging into it.
        viewModelScope.launch {
            noteRepository.booksWithNotes().collect { books ->
                _uiState.value = _uiState.value.copy(booksWithNotes = books)
            }
        }

        // The combine emits whenever a new page, a change to the suppress flag or a change to the
        // blocked set arrives. flowOn(Dispatchers.Default) moves that upstream combining and
        // filtering off the collector's dispatcher, and LatestBooksCollector receives the results
        // in viewModelScope.
        viewModelScope.launch {
            BlockFilteringFlow(
                combine(
                    libraryBooks,
                    suppressBookObserver,
                    blockRepository.observeBlocked(),
                    ::combinePageWithBlocked,
                ),
            )
                .flowOn(Dispatchers.Default)
                .collect(LatestBooksCollector(this@LibraryViewModel))
        }

        viewModelScope.launch {
            // One SettingsCollector is built per collection and gets this coroutine as its scope.
            // The queue refresh is launched as a child so that its repository reads do not hold up
            // the next settings emission.
            val settingsCollector = SettingsCollector(this@LibraryViewModel, this)
            settingsManager.settings.collect { settings ->
                settingsCollector.emit(settings)
                launch { refreshQueueState() }
            }
        }

        // Every emission from observeQueues re-reads the active queue, whatever the emitted value
        // holds.
        viewModelScope.launch {
            playQueueRepository.observeQueues().collect {
                refreshQueueState()
            }
        }

        // Fills the queue fields once at start, without waiting for observeQueues to emit.
        viewModelScope.launch {
            refreshQueueState()
        }

        viewModelScope.launch {
            metadataWorker.state.collect(WorkerStateCollector(this@LibraryViewModel))
        }

        viewModelScope.launch {
            bookRepository.observeSyncProgress().collect(SyncProgressCollector(this@LibraryViewModel))
        }

        // Duplicates are cleaned before the count, so isDatabaseEmpty reflects the library after
        // cleanup. If getAllBooks fails, getOrDefault treats the library as empty, which sets
        // isDatabaseEmpty to true and skips validation; a thrown exception leads to the same flag
        // through the catch block.
        viewModelScope.launch {
            try {
                cleanupDuplicateBooks()
                val existing = bookRepository.getAllBooks().getOrDefault(emptyList())
                val isEmpty = existing.isEmpty()
                _uiState.value = _uiState.value.copy(isDatabaseEmpty = isEmpty)
                if (isEmpty) {
                    Napier.i("Database is empty - waiting for file scan", tag = TAG)
                    return@launch
                }
                Napier.i(
                    "Running initial lightweight validation for ${existing.size} books",
                    tag = TAG
                )
                // A failed validation is only logged; isDatabaseEmpty stays false because books
                // were found.
                val result = bookRepository.validateBooks()
                if (result.isFailure) {
                    Napier.w(
                        "Initial validation failed: ${result.exceptionOrNull()?.message}",
                        tag = TAG
                    )
                }
            } catch (e: Exception) {
                Napier.w("Initial validation guard check failed: ${e.message}", tag = TAG)
                _uiState.value = _uiState.value.copy(isDatabaseEmpty = true)
            }
        }
    }

    /**
     * Saves the current scroll position under [scrollStateKey].
     */
    fun saveScrollState(
        index: Int,
        offset: Int,
    ) {
        // There is no debounce, so each scroll report launches its own settings write.
        viewModelScope.launch {
            settingsManager.updateScrollPosition(scrollStateKey, index, offset)
        }
    }

    /**
     * Gets the saved scroll position for the cached key.
     * Returns Pair(0, 0) if no position is saved.
     */
    suspend fun getSavedScrollState(): Pair<Int, Int> {
        val position = settingsManager.settings.first().scrollPositions[scrollStateKey]
        return Pair(position?.index ?: 0, position?.offset ?: 0)
    }

    /**
     * Loads today's total listening time from the recorded listening events.
     */
    private fun loadTodayListeningTime() {
        viewModelScope.launch {
            try {
                // Today's start is local midnight in the system time zone, converted back to an
                // instant. For example, at 14:30 local time only sessions from 00:00 local time
                // onward are passed on and their adjustedDuration values summed.
                val now = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis())
                val timeZone = TimeZone.currentSystemDefault()
                val todayStart =
                    now
                        .toLocalDateTime(timeZone)
                        .date
                        .atStartOfDayIn(timeZone)
                val sessions = getSessionsFromEvents(eventRepository, todayStart.toEpochMilliseconds())
                val totalMs = sessions.sumOf { it.adjustedDuration }
                _uiState.value = _uiState.value.copy(todayListeningTime = formatListeningTime(totalMs))
            } catch (e: Exception) {
                Napier.w("Failed to load today's listening time: ${e.message}", tag = TAG)
                // On failure the field shows "0m" instead of keeping an older value.
                _uiState.value = _uiState.value.copy(todayListeningTime = "0m")
            }
        }
    }

    /**
     * Formats duration in milliseconds to a human-readable string.
     * Examples: "2h 45m", "45m", "0m"
     */
    private fun formatListeningTime(durationMs: Long): String {
        // Integer division drops partial minutes. For example, 9,900,000 ms is 165 minutes, which
        // gives "2h 45m"; 59,999 ms is 0 minutes, giving "0m"; exactly 7,200,000 ms gives "2h 0m";
        // a negative total fails both checks and also gives "0m".
        val totalMinutes = durationMs / 60_000
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "0m"
        }
    }

    private fun loadStorageInfo() {
        // A newer load replaces one still running, so a count read before a scan can't be written last.
        storageInfoJob?.cancel()
        storageInfoJob = viewModelScope.launch {
            try {
                // Only downloaded books with a non-blank content path are counted.
                val downloadedBooks = bookRepository.getAllBooks().getOrNull()
                    ?.filter { it.isDownloaded && !it.contentPath.isNullOrBlank() } ?: emptyList()
                // A book's size is the sum of the sizes from listAudioFiles plus the sizes of the
                // non-audio files directly inside its content path. A null content path adds 0.
                val usedBytes = downloadedBooks.sumOf { book ->
                    book.contentPath?.let { path ->
                        fileOperations.listAudioFiles(path).sumOf { it.sizeBytes } +
                            fileOperations.listNonAudioFilesDirectChildren(path)
                                .sumOf { it.sizeBytes }
                    } ?: 0L
                }
                // A null result from getAvailableStorageBytes is stored as 0.
                val availableBytes = fileOperations.getAvailableStorageBytes()
                _uiState.value = _uiState.value.copy(
                    totalStorageUsed = usedBytes,
                    totalStorageAvailable = availableBytes ?: 0L,
                )
            } catch (e: Exception) {
                // On failure the previous storage values stay in state.
                Napier.w("Failed to load storage info: ${e.message}", tag = TAG)
            }
        }
    }


    /**
     * Changing the filter resets the page limit to 100, so the new filter starts from its first
     * page. The persisted filter is written asynchronously.
     */
    fun updateSelectedFilter(filter: String) {
        _uiState.value = _uiState.value.copy(selectedFilter = filter)
        // Persist the selected filter
        viewModelScope.launch {
            settingsManager.updateLastLibraryFilter(filter)
        }
        resetLibraryPage()
    }
    
    /**
     * Tapping the current sort flips its direction, while picking another sort starts from that
     * sort's default. For example, TITLE ascending tapped again becomes descending, and switching
     * to PROGRESS starts descending.
     */
    fun setSort(sort: BookSort) {
        val currentState = _uiState.value
        val newDirection = if (currentState.selectedSort == sort) {
            currentState.sortDirection.reversed()
        } else {
            defaultSortDirection(sort)
        }

        _uiState.value = currentState.copy(
            selectedSort = sort,
            sortDirection = newDirection
        )

        // Persist the selected sort and direction
        viewModelScope.launch {
            // Sort and direction are written as two separate settings updates, in that order.
            settingsManager.updateLibrarySort(sort.name)
            settingsManager.updateLibrarySortDirection(newDirection.name)
        }

        resetLibraryPage()
    }

    fun toggleSortDirection() {
        val currentState = _uiState.value
        val newDirection = currentState.sortDirection.reversed()
        _uiState.value = currentState.copy(sortDirection = newDirection)
        viewModelScope.launch {
            settingsManager.updateLibrarySortDirection(newDirection.name)
        }
        resetLibraryPage()
    }
    
    /**
     * The view mode does not change the query, so unlike the sort and filter setters it leaves the
     * page limit alone.
     */
    fun toggleViewMode() {
        val newValue = !_uiState.value.isGridView
        _uiState.value = _uiState.value.copy(isGridView = newValue)
        // Persist the new view mode
        viewModelScope.launch {
            settingsManager.updateLibraryGridView(newValue)
        }
    }

    /**
     * Adds the series name to the set if it is absent and removes it if present. This state is not
     * persisted.
     */
    fun toggleSeriesCollapsed(seriesName: String) {
        val current = _uiState.value.collapsedSeries
        _uiState.value = _uiState.value.copy(
            collapsedSeries = if (seriesName in current) current - seriesName else current + seriesName
        )
    }

    fun togglePinInProgress() {
        val newValue = !_uiState.value.pinInProgressBooks
        _uiState.value = _uiState.value.copy(pinInProgressBooks = newValue)
        // Persist the new pin in-progress setting
        viewModelScope.launch {
            settingsManager.updatePinInProgressBooks(newValue)
        }
    }

    /**
     * Get recently worked-on books for the "In Progress" section.
     * Shows the books worked on in the last 7 days, or the 3 most
     * recently worked on books if no recent items exist.
     */
    fun getInProgressBooks(state: LibraryUiState = _uiState.value): List<Book> {
        // Without a library root both book getters return an empty list, whatever state.books
        // holds.
        if (state.libraryRoot.isBlank()) return emptyList()

        // Only downloaded books in Reading status that have a non-blank content path qualify.
        // sortedByDescending puts a null lastPlayedAt last.
        val allInProgressBooks = state.books
            .filter {
                it.isDownloaded &&
                it.contentPath?.isNotBlank() == true &&
                it.status == BookStatus.Reading
            }
            .sortedByDescending { it.lastPlayedAt }

        // Get books worked on in the last 7 days
        val weekAgo = PlatformTime.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 and fits in Int before it is widened to Long in
        // the subtraction. A null lastPlayedAt counts as 0, so such a book is never recent. For
        // example, five reading books none of which were played this week give the first three by
        // lastPlayedAt.
        val recentBooks = allInProgressBooks.filter { (it.lastPlayedAt ?: 0L) >= weekAgo }

        // If no recent books, show top 3 most recently worked on
        return if (recentBooks.isEmpty()) {
            allInProgressBooks.take(3)
        } else {
            recentBooks
        }
    }

    /**
     * Get the books for the library grid; empty when no library root is set.
     */
    fun getFilteredBooks(state: LibraryUiState = _uiState.value): List<Book> {
        // Filtering, search and sort are already applied by the paged query, so the list is
        // returned as it is.
        if (state.libraryRoot.isBlank()) return emptyList()

        return state.books
    }

    /**
     * Load the next page of library books.
     */
    fun loadNextLibraryPage() {
        // Each call raises the limit by 100 (100, then 200, then 300), and the new limit makes
        // libraryBooks run the query again; when hasMoreBooks is false nothing changes.
        if (!_uiState.value.hasMoreBooks) return
        libraryPageLimit.update { it + LIBRARY_PAGE_SIZE }
    }

    internal fun resetLibraryPage() {
        // When the limit is already 100, the StateFlow ignores the equal value and no new query
        // runs.
        libraryPageLimit.value = LIBRARY_PAGE_SIZE
    }

    /**
     * Refresh library by validating the existing books.
     */
    fun refreshLibrary() {
        viewModelScope.launch {
            // isLoading is set to true before validation and back to false after it, whether
            // validation succeeded or not.
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            // Validate existing books
            val result = bookRepository.validateBooks()
            if (result.isFailure) {
                Napier.w("Validation failed: ${result.exceptionOrNull()?.message}", tag = TAG)
            }
            
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }
    

    // ---- Book combining methods ----

    /**
     * Combine several books into one book with the given metadata and refresh the
     * library when that succeeds.
     */
    suspend fun combineBooks(
        books: List<Book>,
        title: String,
        author: String?,
        series: String?,
        seriesNumber: String?
    ): Result<Book> {
        // Get source directories for the books
        val sourceDirs = books.mapNotNull { it.contentPath }

        // Combine locally
        val result = localLibraryCombiner.combine(
            sourceDirs,
            title,
            author,
            series,
            seriesNumber
        )

        // refreshLibrary only launches the validation, so the result is returned before the
        // refresh finishes.
        if (result.isSuccess) {
            // Refresh library to show the new combined book
            refreshLibrary()
        }

        return result
    }

    /**
     * Uncombine a combined book back into subordinate books.
     */
    suspend fun uncombineBook(book: Book): Result<Unit> {
        val result = localLibraryCombiner.uncombine(book)

        if (result.isSuccess) {
            // Refresh library to show separated books
            refreshLibrary()
        }

        return result
    }

    /**
     * Unsplit a book back into its original form.
     */
    suspend fun unsplitBook(book: Book): Result<Unit> {
        val result = localLibraryCombiner.unsplit(book)

        if (result.isSuccess) {
            // Refresh library to show restored book
            refreshLibrary()
        }

        return result
    }

    /**
     * Periodic refresh is not started; any running refresh job is cancelled.
     */
    fun startPeriodicRefresh() {
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
    }

    /**
     * Stop the periodic background refresh.
     */
    fun stopPeriodicRefresh() {
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
    }

    /**
     * Clean up coroutines when ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        stopPeriodicRefresh()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Sync the library and identify newly added books when browsing is enabled.
     */
    fun syncLibrary() {
        // If syncLibrary fails, getOrElse gives an empty list, so no identification runs. Thrown
        // exceptions are logged, and the reloads and the isLoading reset below run either way.
        viewModelScope.launch {
            try {
                val newBookIds = bookRepository.syncLibrary().getOrElse { emptyList() }
                // Identify any books that were just added for the first time
                if (newBookIds.isNotEmpty() && AppConfig.enableBrowse) {
                    identifyNewBooks(newBookIds)
                }
            } catch (e: Exception) {
                Napier.w("syncLibrary failed: ${e.message}", tag = TAG)
            }
            // The paged library query observes the database, so it shows the synced books under the
            // current search, filter and sort; a full list here would drop them.
            // Today's listening and the storage used are read again with each library load, not only at start.
            loadTodayListeningTime()
            loadStorageInfo()
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }


    /**
     * Ids that no longer resolve and books that already have an apiId are skipped. For example,
     * with ids [4, 5, 6] where 5 is missing and 6 already has an apiId, only book 4 is sent.
     */
    private suspend fun identifyNewBooks(newBookIds: List<Int>) {
        // Filter to only books that haven't been identified yet
        val books = newBookIds.mapNotNull { bookId ->
            bookRepository.getBook(bookId).getOrNull()
        }.filter { book -> book.apiId == null }

        if (books.isEmpty()) {
            return
        }

        Napier.i(
            "Batch fetching server metadata for ${books.size} new books",
            tag = TAG,
        )

        // Fetch server metadata for all candidates in one batch; a failure yields no updates
        val metadataResponse = bookRepository.batchFetchMetadata(books).getOrDefault(emptyList())

        // The flag stays true for the whole write loop and is reset in finally, even if a write
        // throws or the coroutine is cancelled.
        suppressBookObserver.value = true
        try {
            for (book in metadataResponse) {
                // One failing book is logged and the loop moves on to the rest.
                runCatching { bookRepository.updateFromServer(book).getOrThrow() }.onFailure { error ->
                    Napier.w(
                        message = "Failed to save book ${book.title}: ${error.message}",
                        tag = TAG,
                    )
                }
            }
        } finally {
            suppressBookObserver.value = false
        }
    }

    /**
     * Three steps are tried in order: the active queue, then the first existing queue made active,
     * then a new empty queue made active. The returned copy sets isActive to true to match the
     * setActiveQueue call without reading the queue again.
     */
    private suspend fun ensureActiveQueue(): PlayQueue {
        // Check if there's already an active queue
        val active = playQueueRepository.getActiveQueue()
        if (active != null) {
            return active
        }

        // Try to get any existing queue
        val anyQueue = playQueueRepository.getAllQueues().firstOrNull()
        if (anyQueue != null) {
            playQueueRepository.setActiveQueue(anyQueue.id)
            return anyQueue.copy(isActive = true)
        }

        // Create a new default queue
        val newQueue = playQueueRepository.createQueue(SINGLE_QUEUE_NAME, emptyList())
        playQueueRepository.setActiveQueue(newQueue.id)
        return newQueue.copy(isActive = true)
    }

    /**
     * All three queue fields point at the same queue, which is the active one or else the first
     * one found. playQueues therefore holds zero or one entry.
     */
    private suspend fun refreshQueueState() {
        val activeQueue = playQueueRepository.getActiveQueue()
        val anyQueue = activeQueue ?: playQueueRepository.getAllQueues().firstOrNull()
        _uiState.value = _uiState.value.copy(
            activeQueue = anyQueue,
            playQueue = anyQueue,
            playQueues = listOfNotNull(anyQueue),
        )
    }


    /**
     * CancellationException is rethrown so cancelling the scope still stops the coroutine; other
     * failures are only logged.
     */
    fun ensureQueueInitialized() {
        viewModelScope.launch {
            runCatching {
                ensureActiveQueue()
                refreshQueueState()
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("ensureQueueInitialized failed: ${e.message}", e, tag = TAG)
            }
        }
    }

    fun replaceQueue(bookIds: List<Int>, startIndex: Int = 0) {
        viewModelScope.launch {
            runCatching {
                val queue = ensureActiveQueue()
                // Out-of-range start indexes are clamped: with 3 ids, 7 becomes 2 and -1 becomes
                // 0. An empty bookIds gives an empty range, which coerceIn rejects with
                // IllegalArgumentException; runCatching logs it and the queue stays unchanged.
                val safeIndex = startIndex.coerceIn(bookIds.indices)
                val updated =
                    queue.copy(
                        bookIds = bookIds,
                        currentIndex = safeIndex,
                        updatedAt = PlatformTime.currentTimeMillis(),
                    )
                playQueueRepository.updateQueue(updated)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("replaceQueue failed: ${e.message}", e, tag = TAG)
            }
        }
    }

    fun addUserNoteToQueue(
        title: String,
        author: String?,
        note: String?,
    ) {
        viewModelScope.launch {
            runCatching {
                val queue = ensureActiveQueue()
                val updatedQueue = queue.addUserNote(title, author, note)
                playQueueRepository.updateQueue(updatedQueue)
                refreshQueueState()
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Napier.e("addUserNoteToQueue failed: ${e.message}", e, tag = TAG)
            }
        }
    }


    fun addBookToQueue(bookId: Int, playImmediately: Boolean = false) {
        viewModelScope.launch {
            try {
                val activeQueue = ensureActiveQueue()
                // removeBook runs before addBook, so a book already in the queue is not added a
                // second time. With playImmediately the current index becomes the last position of
                // the updated list.
                val updatedQueue = activeQueue.removeBook(bookId).addBook(bookId).let { queue ->
                    if (playImmediately) {
                        queue.copy(currentIndex = queue.bookIds.lastIndex)
                    } else queue
                }.copy(updatedAt = PlatformTime.currentTimeMillis())
                playQueueRepository.updateQueue(updatedQueue)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; other failures are only logged.
                if (e is CancellationException) throw e
                Napier.e("addBookToQueue failed: ${e.message}", e, TAG)
            }
        }
    }

    fun setQueueCurrentBook(bookId: Int) {
        viewModelScope.launch {
            try {
                // A book id that is not in the queue leaves the queue and the state untouched.
                val activeQueue = playQueueRepository.getActiveQueue() ?: ensureActiveQueue()
                val index = activeQueue.bookIds.indexOf(bookId)
                if (index >= 0) {
                    playQueueRepository.updateQueue(activeQueue.setCurrentIndex(index))
                    refreshQueueState()
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("setQueueCurrentBook failed: ${e.message}", e, TAG)
            }
        }
    }


    fun removeBookFromQueue(bookId: Int) {
        viewModelScope.launch {
            try {
                // Unlike setQueueCurrentBook, this returns without creating a queue when none is
                // active.
                val queue = playQueueRepository.getActiveQueue() ?: return@launch
                val updated = queue.removeBook(bookId)
                playQueueRepository.updateQueue(updated)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; any other failure is only logged
                if (e is CancellationException) throw e
                Napier.e("removeBookFromQueue failed: ${e.message}", e, TAG)
            }
        }
    }

    fun moveQueueItem(bookId: Int, delta: Int) {
        viewModelScope.launch {
            try {
                val queue = playQueueRepository.getActiveQueue() ?: ensureActiveQueue()
                val fromIndex = queue.bookIds.indexOf(bookId)
                if (fromIndex == -1) return@launch
                // The target is clamped to the list bounds. For example, in [1, 2, 3], moving 3 by
                // +1 stays at index 2 and returns; moving 1 by -5 stays at 0 and returns; moving 1
                // by +1 goes from 0 to 1. The bounds are only computed after indexOf has found the
                // book, so the list is not empty there.
                val toIndex = (fromIndex + delta).coerceIn(0, queue.bookIds.lastIndex)
                if (toIndex == fromIndex) return@launch
                val updated = queue.moveBook(fromIndex, toIndex)
                playQueueRepository.updateQueue(updated)
                refreshQueueState()
            } catch (e: Throwable) {
                // Cancellation propagates; any other failure is only logged
                if (e is CancellationException) throw e
                Napier.e("moveQueueItem failed: ${e.message}", e, TAG)
            }
        }
    }


    fun clearQueue() {
        viewModelScope.launch {
            try {
                // currentIndex is reset to 0 along with the empty list.
                val activeQueue = playQueueRepository.getActiveQueue() ?: return@launch
                playQueueRepository.updateQueue(
                    activeQueue.copy(
                        bookIds = emptyList(),
                        currentIndex = 0,
                        updatedAt = PlatformTime.currentTimeMillis(),
                    )
                )
                refreshQueueState()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("clearQueue failed: ${e.message}", e, TAG)
            }
        }
    }

    /**
     * The queue state is refreshed only after the block finishes without throwing; any other
     * failure is logged under the helper's own name.
     */
    private fun launchAndRefresh(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                refreshQueueState()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("launchAndRefresh failed: ${e.message}", e, TAG)
            }
        }
    }

    private fun loadQueuesLegacy() {
        // No queue work of its own; launchAndRefresh refreshes the queue state afterwards.
        launchAndRefresh { }
    }

    /**
     * The name argument is not used; the active queue's contents are replaced and its index reset
     * to 0.
     */
    fun createQueue(name: String, bookIds: List<Int>) {
        launchAndRefresh {
            val active = ensureActiveQueue()
            playQueueRepository.updateQueue(
                active.copy(
                    bookIds = bookIds,
                    currentIndex = 0,
                    updatedAt = PlatformTime.currentTimeMillis(),
                )
            )
        }
    }

    fun updateQueue(queue: PlayQueue) {
        launchAndRefresh { playQueueRepository.updateQueue(queue.copy(name = SINGLE_QUEUE_NAME)) }
    }

    fun deleteQueue(queueId: String) {
        // clearQueue starts its own coroutine and refreshes state when that finishes, separately
        // from the refresh run by launchAndRefresh.
        launchAndRefresh {
            val active = playQueueRepository.getActiveQueue()
            if (active?.id == queueId) {
                // The active queue is cleared rather than deleted.
                clearQueue()
            } else {
                playQueueRepository.deleteQueue(queueId)
            }
        }
    }


    fun addApiBookToQueue(apiBookId: Int, title: String, author: String?, coverUrl: String?) {
        viewModelScope.launch {
            // A match among the loaded books by apiId is queued as a local book, through
            // addBookToQueue's own coroutine, instead of as a remote entry.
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
                            apiBookId = apiBookId,
                            title = title,
                            author = author,
                            coverUrl = coverUrl,
                        ),
                    ),
                )
                refreshQueueState()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Napier.e("addApiBookToQueue failed: ${e.message}", tag = TAG, throwable = e)
            }
        }
    }

    fun addSeriesBooksToQueue(seriesId: Int) {
        viewModelScope.launch {
            try {
                // Only the first page of at most 100 series books is read.
                val booksResponse = remoteBookRepository.getBooksBySeries(seriesId, page = 1, perPage = 100)
                val allBooks = booksResponse.allBooks
                if (allBooks.isEmpty()) return@launch

                val localBooksByApiId = _uiState.value.books
                    .mapNotNull { book ->
                        book.apiId?.let { apiId -> apiId to book }
                    }
                    .toMap()

                // Books already in the library are queued by their local id, the rest as remote entries.
                var queue = ensureActiveQueue()
                allBooks.forEach { bookDto ->
                    val book = bookDto.toDomainModel()
                    // When the mapped book has no apiId, its id is used as the remote id.
                    val apiBookId = book.apiId ?: book.id
                    val localBook = localBooksByApiId[apiBookId]

                    queue = if (localBook != null) {
                        queue.addBook(localBook.id)
                    } else {
                        queue.addRemoteBook(
                            RemoteBookInfo(
                                apiBookId = apiBookId,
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
                Napier.e("addSeriesBooksToQueue failed: ${e.message}", tag = TAG)
            }
        }
    }


    fun setActiveQueue(queueId: String) {
        launchAndRefresh { playQueueRepository.setActiveQueue(queueId) }
    }

    fun clearActiveQueue() {
        launchAndRefresh { playQueueRepository.clearActiveQueue() }
    }

    /**
     * The queue id is ignored; the active queue is always used.
     */
    fun addBookToQueue(
        queueId: String,
        bookId: Int,
    ) {
        addBookToQueue(bookId)
    }

    /**
     * The queue id is ignored here too; removal always targets the active queue.
     */
    fun removeBookFromQueue(
        queueId: String,
        bookId: Int,
    ) {
        removeBookFromQueue(bookId)
    }

    fun updateSearchQuery(query: String) {
        // Update UI state immediately for responsive typing
        _uiState.value = _uiState.value.copy(searchQuery = query)

        // Debounce persisting the search query
        searchUpdateJob?.cancel()
        searchUpdateJob =
            viewModelScope.launch {
                delay(SEARCH_DEBOUNCE_MS)
                settingsManager.updateLibrarySearchQuery(query)
            }
    }

    // Book metadata operations
    fun setBookStatus(
        bookId: Int,
        targetStatus: BookStatus,
    ) {
        // The status is turned into a progress write. The book's duration comes from the loaded
        // list, with 1000 ms used when the lookup gives none. For example, with 3,600,000 ms
        // Reading writes 1,800,000. With a duration of 1, half is 0, clamped up to 1, which is not
        // below 1, so it drops to 0 and is clamped back to 1. A duration of 0 also ends at 1.
        viewModelScope.launch {
            try {
                // Get the book to determine duration for progress calculation
                val book = _uiState.value.books.find { it.id == bookId }
                val durationMs = book?.durationMs ?: 1000L

                // Determine position and finished state based on target status
                // Ensure positionMs > 0 for Reading status
                val (positionMs, isFinished) =
                    when (targetStatus) {
                        BookStatus.Finished -> Pair(durationMs, true)
                        BookStatus.Reading ->
                            Pair(
                                (durationMs / 2).coerceAtLeast(1L).let {
                                    // Keep the position before the end of the book
                                    if (it >= durationMs) durationMs - 1 else it
                                }.coerceAtLeast(1L),
                                false,
                            )
                        BookStatus.NotStarted -> Pair(0L, false)
                    }

                // Both a failed Result and a thrown exception reach the screen as a UserErrors
                // message in error.
                bookRepository
                    .updateProgress(
                        bookId = bookId,
                        positionMs = positionMs,
                        currentChapterIndex = null,
                        isFinished = isFinished,
                    ).onFailure { e ->
                        _uiState.value =
                            _uiState.value.copy(
                                error = UserErrors.message(e),
                            )
                    }
            } catch (e: Exception) {
                _uiState.value =
                    _uiState.value.copy(
                        error = UserErrors.message(e),
                    )
            }
        }
    }

    /**
     * Text sorts and FOLDER start ascending, while DOWNLOAD_DATE and PROGRESS start descending.
     */
    private fun defaultSortDirection(sort: BookSort): SortDirection =
        when (sort) {
            BookSort.TITLE, BookSort.AUTHOR, BookSort.SERIES -> SortDirection.ASCENDING
            BookSort.DOWNLOAD_DATE, BookSort.PROGRESS -> SortDirection.DESCENDING
            BookSort.FOLDER -> SortDirection.ASCENDING
        }

    /**
     * The outcome is only logged; no error is shown in uiState.
     */
    fun updateBookMetadata(updatedBook: Book) {
        viewModelScope.launch {
            try {
                bookRepository
                    .updateBookLocally(updatedBook)
                    .onSuccess {
                        Napier.i("Updated book metadata for ${updatedBook.title}", tag = TAG)
                    }.onFailure { e ->
                        Napier.w("Failed to update metadata for ${updatedBook.title}: ${e.message}", tag = TAG)
                    }
            } catch (e: Exception) {
                Napier.e("Error updating book metadata: ${e.message}", e, TAG)
            }
        }
    }

    // Only user-scoped tags are applied; they are trimmed, blanks dropped and
    // duplicates removed case-insensitively.
    fun updateBookTags(
        book: Book,
        tags: List<String>,
        scope: String = "user",
    ) {
        // For example, [" Sci-Fi ", "sci-fi", "", "Space"] becomes ["Sci-Fi", "Space"], with
        // distinctBy keeping the first spelling.
        if (scope != "user") return
        val normalizedTags =
            tags
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }

        updateBookMetadata(
            book.copy(
                userTags = normalizedTags,
            ),
        )
    }


    /**
     * Only books in the loaded list are checked. Each candidate is handed to the worker as a
     * Triple of id, content path and title.
     */
    fun generateMissingMetadata() {
        viewModelScope.launch {
            try {
                Napier.i(
                    message = "Starting background metadata generation",
                    tag = TAG,
                )

                // Find all books without lastScannedAt (metadata not yet generated)
                val booksWithoutMetadata =
                    _uiState.value.books
                        .filter { it.contentPath != null && it.lastScannedAt == null }

                if (booksWithoutMetadata.isEmpty()) {
                    Napier.i(
                        message = "No books missing metadata",
                        tag = TAG,
                    )
                    return@launch
                }

                Napier.i(
                    message = "Found ${booksWithoutMetadata.size} books without metadata",
                    tag = TAG,
                )

                val books =
                    booksWithoutMetadata.mapNotNull { book ->
                        book.contentPath?.let { contentPath ->
                            Triple(book.id, contentPath, book.title)
                        }
                    }

                metadataWorker.queueBooks(books)
            } catch (e: Exception) {
                Napier.e(
                    message = "Error generating missing metadata: ${e.message}",
                    throwable = e,
                    tag = TAG,
                )
            }
        }
    }

    fun resyncBookMetadata(book: Book) {
        viewModelScope.launch {
            resyncBookMetadataWork(book)
        }
    }

    fun pullBookFromServer(book: Book) {
        viewModelScope.launch {
            pullBookFromServerWork(book)
        }
    }
    /**
     * onResult is called exactly once: false for a null cover, false when an exception is caught,
     * and true after the cover is saved. The id is removed from the in-progress set in finally on
     * every path, including the early return.
     */
    fun fetchCoverFromApi(
        book: Book,
        onResult: ((Boolean) -> Unit) = {},
    ) {
        viewModelScope.launch {
            _coverLookupInProgress.update { it + book.id }
            try {
                val cover =
                    coverLookupService.fetchCoverFromApi(book)
                        ?: run {
                            onResult(false)
                            return@launch
                        }
                saveCoverBytes(book, cover.bytes)
                onResult(true)
            } catch (e: Exception) {
                Napier.e(
                    message = "Failed to fetch cover from API for ${book.title}: ${e.message}",
                    throwable = e,
                    tag = TAG,
                )
                onResult(false)
            } finally {
                _coverLookupInProgress.update { it - book.id }
            }
        }
    }

    fun downloadCoverFromUrl(
        book: Book,
        imageUrl: String,
        onResult: ((Boolean) -> Unit) = {},
    ) {
        viewModelScope.launch {
            _coverLookupInProgress.update { it + book.id }
            try {
                val cover =
                    coverLookupService.downloadFromUrl(imageUrl)
                        ?: run {
                            Napier.w(
                                message = "Failed to download cover from URL: $imageUrl",
                                tag = TAG,
                            )
                            onResult(false)
                            return@launch
                        }
                saveCoverBytes(book, cover.bytes)
                onResult(true)
            } catch (e: Exception) {
                Napier.e(
                    message = "Failed to download cover from URL: ${e.message}",
                    throwable = e,
                    tag = TAG,
                )
                onResult(false)
            } finally {
                _coverLookupInProgress.update { it - book.id }
            }
        }
    }


    private suspend fun saveCoverBytes(book: Book, bytes: ByteArray) {
        val contentPath = book.contentPath
        if (contentPath.isNullOrBlank()) {
            Napier.w("No contentPath for book ${book.id}, cannot save cover", tag = TAG)
            return
        }
        val coverFileName = "cover.jpg"
        // For example, a content path of "/books/a/" becomes "/books/a/cover.jpg", since the
        // trailing slash is trimmed before one is added.
        val relativeCoverPath = contentPath.trimEnd('/') + "/" + coverFileName

        // The file is written before the database row is updated. A failed update throws from
        // getOrThrow, and the callers catch that and report it.
        fileOperations.writeFile(contentPath, coverFileName, bytes)

        val updatedBook = book.copy(
            localCoverPath = relativeCoverPath,
            lastUpdatedAt = PlatformTime.currentTimeMillis()
        )
        bookRepository.updateFromServer(updatedBook).getOrThrow()
        Napier.i("Saved cover for '${book.title}' -> $relativeCoverPath", tag = TAG)
    }

    /**
     * Auto-refresh covers for books missing them by fetching from the API.
     * Only processes books that have an apiId.
     */
    fun refreshMissingCoversFromApi() {
        // Books are processed one at a time. One book's failure is logged and does not stop the
        // others, and a null result skips the save.
        viewModelScope.launch {
            val books = _uiState.value.books
            val needsCover = books.filter { it.apiId != null && coverLookupService.needsCover(it) }
            if (needsCover.isEmpty()) return@launch

            Napier.i("Auto-refreshing covers for ${needsCover.size} books from API", tag = TAG)
            for (book in needsCover) {
                try {
                    val result = coverLookupService.fetchCoverFromApi(book)
                    if (result != null) {
                        saveCoverBytes(book, result.bytes)
                    }
                } catch (e: Exception) {
                    Napier.w("Auto cover refresh failed for ${book.title}: ${e.message}", tag = TAG)
                }
            }
        }
    }

    fun getCoverSearchOptions(book: Book): List<CoverSearchOption> {
        return coverLookupService.buildSearchUrls(book)
    }

    fun bookNeedsCover(book: Book): Boolean = coverLookupService.needsCover(book)

    /**
     * The failure handler rethrows cancellation so the coroutine still stops; other failures are
     * only logged.
     */
    fun updateMatch(bookId: Int, apiId: Int?, isDismissed: Boolean) {
        viewModelScope.launch {
            runCatching { bookRepository.updateMatch(bookId, apiId, isDismissed) }
                .onFailure { cause ->
                    if (cause is CancellationException) throw cause
                    Napier.e("updateMatch failed: ${cause.message}", cause, tag = TAG)
                }
        }
    }

    /**
     * Search the remote server for books matching the query.
     * Returns results as local Book domain models, or an empty list on failure.
     */
    suspend fun searchRemoteBooks(query: String): List<Book> {
        return try {
            // Only the first page of at most 10 results is requested. Any exception becomes an
            // empty list.
            val request = SearchRequest(query = query, page = 1, perPage = 10)
            val response = remoteBookRepository.searchBooks(request)
            response.allBooks.map { it.toDomainModel() }
        } catch (e: Exception) {
            Napier.w("Remote search failed: ${e.message}")
            emptyList()
        }
    }

    fun cycleBookStatus(book: Book) {
        // The status cycles NotStarted, then Reading, then Finished, then back to NotStarted.
        val nextStatus = when (book.status) {
            BookStatus.NotStarted -> BookStatus.Reading
            BookStatus.Reading -> BookStatus.Finished
            BookStatus.Finished -> BookStatus.NotStarted
        }
        viewModelScope.launch { updateBookStatus(book, nextStatus) }
    }


    fun toggleRead(book: Book) {
        val newIsRead = !book.isRead
        val updated = book.copy(isRead = newIsRead)
        // The row is changed in uiState before the write. If the local write fails, the original
        // book object is put back. A failed server sync is only logged and keeps the local change.
        // The server id falls back to the local id when apiId is null.
        viewModelScope.launch {
            // Optimistic UI update
            _uiState.value = _uiState.value.let { state ->
                state.copy(books = state.books.map { if (it.id == book.id) updated else it })
            }
            // Persist locally
            val localResult = bookRepository.updateFromServer(updated)
            if (localResult.isFailure) {
                Napier.w("Failed to persist read status for ${book.title}: ${localResult.exceptionOrNull()?.message}", tag = TAG)
                // Revert optimistic update
                _uiState.value = _uiState.value.let { state ->
                    state.copy(books = state.books.map { if (it.id == book.id) book else it })
                }
                return@launch
            }
            // Sync to server
            val remoteId = book.apiId ?: book.id
            remoteBookRepository.markBookRead(remoteId, newIsRead).onFailure { error ->
                Napier.w("Failed to sync read status for ${book.title}: ${error.message}", tag = TAG)
            }
        }
    }

    suspend fun deleteBook(bookId: Int): Result<Unit> {
        return withContext(Dispatchers.Default) {
            // The id is added to deletingBookIds before any work starts, and every path below
            // removes it again.
            _uiState.update { it.copy(deletingBookIds = it.deletingBookIds + bookId) }

            try {
                try {
                    Napier.i("Deleting book with id=$bookId", tag = TAG)

                    val localBook = bookRepository.getBook(bookId).getOrNull()
                    if (localBook == null) {
                        Napier.w("Book $bookId not found in database", tag = TAG)
                        // A missing book becomes a failure through the inner catch, which clears
                        // the deleting mark and returns Result.failure.
                        throw IllegalStateException("Book not found")
                    }

                    // Use local deleteBook method which handles duplicates
                    val localResult = bookRepository.deleteBook(bookId, deleteFiles = true)
                    if (localResult.isFailure) {
                        val error = UserErrors.message(localResult.exceptionOrNull())
                        Napier.e("Failed to delete book $bookId: $error", tag = TAG)
                        throw localResult.exceptionOrNull() ?: Exception("Delete failed")
                    }

                    Napier.i("Successfully deleted book $bookId and its duplicates", tag = TAG)

                    // Remove from UI state
                    _uiState.update {
                        it.copy(
                            books = it.books.filterNot { b -> b.id == bookId },
                            deletingBookIds = it.deletingBookIds - bookId
                        )
                    }

                    Result.success(Unit)
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    Napier.e("deleteBook failed: ${t.message}", t, TAG)
                    _uiState.update { it.copy(deletingBookIds = it.deletingBookIds - bookId) }
                    Result.failure(t)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(deletingBookIds = it.deletingBookIds - bookId) }
                Result.failure(e)
            }
        }
    }

    private suspend fun cleanupDuplicateBooks() {
        try {
            val allBooks = bookRepository.getAllBooks().getOrElse { emptyList() }

            // Group by content path
            val booksByContentPath = allBooks.groupBy { it.contentPath }
            // The counter counts every deleteBook call, whatever Result it returns.
            var duplicatesRemoved = 0

            // Groups with a null path are skipped. Within a group the highest id survives: ids 3,
            // 7 and 12 on one path delete 3 and 7 and keep 12. deleteFiles is false, so only the
            // records are removed.
            booksByContentPath.forEach { (contentPath, books) ->
                if (books.size > 1 && contentPath != null) {
                    // Keep the last book in sort order, delete the rest
                    val sortedBooks = books.sortedBy { it.id }
                    val booksToRemove = sortedBooks.dropLast(1)

                    booksToRemove.forEach { duplicateBook ->
                        Napier.i("Removing duplicate book: id=${duplicateBook.id}, title=${duplicateBook.title}", tag = TAG)
                        bookRepository.deleteBook(duplicateBook.id, false)
                        duplicatesRemoved++
                    }
                }
            }

            // Also remove books whose path is a parent directory of another book's path.
            // Books without a content path (or with a blank one) are skipped here.
            val normalizedPathPairs = allBooks.mapNotNull { book ->
                val raw = (book.contentPath ?: return@mapNotNull null).trim()
                // Paths are compared trimmed, normalized when PathNormalization returns a value,
                // and lowercased. For example, "/Lib/Series" and "/lib/series/Book 1" match
                // without regard to case.
                val normalized = (PathNormalization.normalize(raw) ?: raw).lowercase()
                if (normalized.isEmpty()) null else book to normalized
            }

            val allNormalizedPaths = normalizedPathPairs.map { it.second }.toSet()

            normalizedPathPairs.forEach { (book, normalizedPath) ->
                val isParentDir = allNormalizedPaths.any { otherPath ->
                    otherPath.startsWith("$normalizedPath/")
                }

                if (isParentDir) {
                    Napier.i("Removing parent-dir book: id=${book.id}, title='${book.title}', path='$normalizedPath'", tag = TAG)
                    bookRepository.deleteBook(book.id, false)
                    duplicatesRemoved++
                }
            }

            if (duplicatesRemoved > 0) {
                Napier.i("Cleaned up $duplicatesRemoved duplicate books", tag = TAG)
            }
        } catch (e: Exception) {
            Napier.e("Error cleaning up duplicate books: ${e.message}", e, tag = TAG)
        }
    }

    /**
     * As a data class it compares all five fields, so two values differ whenever any one of them
     * changes, including limit alone.
     */
    internal data class LibraryQuery(
        val filter: String,
        val sort: BookSort,
        val sortDirection: SortDirection,
        val searchQuery: String,
        val limit: Int
    )
}
