package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.LibraryPage
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * ViewModel for the library browse screen.
 */
class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val remoteBookRepository: com.draroren.librarian.data.repository.BookRepository,
    private val settingsManager: SettingsManager,
    private val playQueueRepository: PlayQueueRepository,
    private val metadataWorker: BackgroundMetadataWorker,
    private val coverLookupService: CoverLookupService,
    private val fileOperations: PlatformFileOperations,
    private val eventSyncManager: EventSyncManager,
    private val noteRepository: NoteRepository,
    private val eventRepository: EventRepository,
    private val localLibraryCombiner: LocalLibraryCombiner,
    private val blockRepository: BlockRepository,
    private val bookListRepository: BookListRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    /**
     * While true, library pages are mapped to null and dropped, so the last shown book list stays
     * on screen until this is cleared.
     */
    private val suppressBookObserver = MutableStateFlow(false)
    private val appliedSearchQuery = MutableStateFlow("")
    /**
     * Starts at 100 rows. Changing it re-queries through flatMapLatest, which cancels the previous
     * page query.
     */
    private val libraryPageLimit = MutableStateFlow(100)

    // Re-queries the library page whenever the sort order, applied query or page limit changes
    @OptIn(ExperimentalCoroutinesApi::class)
    private val libraryBooks: Flow<LibraryPage> = combine(
        _uiState.map { it.sortOrder },
        appliedSearchQuery,
        libraryPageLimit
    ) { sortOrder, query, limit -> Triple(sortOrder, query, limit) }
        .distinctUntilChanged()
        .flatMapLatest { (sortOrder, query, limit) ->
            bookRepository.observeLibraryPage(query, sortOrder, limit)
        }

    private val scrollStateKey = "library"

    init {
        eventSyncManager.start()
        loadStorageInfo()
        loadTodayListeningTime()

        viewModelScope.launch {
            bookListRepository.ensureDefaultReadQueueList(getString("list_default_read_queue"))
        }

        viewModelScope.launch {
            noteRepository.booksWithNotes().collect { books ->
                _uiState.value = _uiState.value.copy(notesBooks = books)
            }
        }

        viewModelScope.launch {
            // Blocked ids are filtered out on Dispatchers.Default. A change to the block list
            // re-filters the current page without a new query.
            combine(
                libraryBooks,
                suppressBookObserver,
                blockRepository.observeBlocked()
            ) { page, suppressed, blocked -> Triple(page, suppressed, blocked) }
                .map { (page, suppressed, blocked) ->
                    if (suppressed) null else page.books.filterNot { it.id in blocked }
                }
                .flowOn(Dispatchers.Default)
                .collect { books ->
                    if (books != null) {
                        // isLoading is only cleared by the first page that arrives while the
                        // observer is not suppressed.
                        _uiState.value = _uiState.value.copy(books = books, isLoading = false)
                    }
                }
        }

        viewModelScope.launch {
            settingsManager.settings.collect { settings ->
                _uiState.value = _uiState.value.copy(
                    showIncompleteBooksBanner = settings.showIncompleteBooksBanner
                )
                // Runs in a child coroutine so a slow refresh never holds up the next settings
                // emission. Earlier refreshes are not cancelled.
                launch { refreshQueueState() }
            }
        }

        viewModelScope.launch {
            playQueueRepository.observeQueues().collect {
                refreshQueueState()
            }
        }

        // Loads queue state once at start, without waiting for a settings or queue emission.
        viewModelScope.launch {
            refreshQueueState()
        }

        viewModelScope.launch {
            metadataWorker.state.collect { state ->
                _uiState.value = _uiState.value.copy(metadataState = state)
            }
        }

        viewModelScope.launch {
            bookRepository.observeSyncProgress().collect { progress ->
                _uiState.value = _uiState.value.copy(syncProgress = progress)
            }
        }

        viewModelScope.launch {
            try {
                // Duplicates are removed before the count is read, so the emptiness check sees the
                // cleaned table.
                cleanupDuplicateBooks()
                // A failed read counts as an empty library and skips validation.
                val existing = bookRepository.getAllBooks().getOrDefault(emptyList())
                val isEmpty = existing.isEmpty()
                _uiState.value = _uiState.value.copy(isEmpty = isEmpty, isDatabaseEmpty = isEmpty)
                if (isEmpty) {
                    Napier.i("Database is empty - waiting for file scan", tag = "LibraryViewModel")
                    // With no books there is nothing to validate. The screen stays empty until a
                    // file scan fills the database.
                    return@launch
                }
                Napier.i(
                    "Running initial lightweight validation for ${existing.size} books",
                    tag = "LibraryViewModel"
                )
                val result = bookRepository.validateBooks()
                // A validation failure is only logged and leaves the empty flags false.
                if (result.isFailure) {
                    Napier.w(
                        "Initial validation failed: ${result.exceptionOrNull()?.message}",
                        tag = "LibraryViewModel"
                    )
                }
            } catch (e: Exception) {
                Napier.w("Initial validation guard check failed: ${e.message}", tag = "LibraryViewModel")
                // Any thrown error falls back to showing the empty state.
                _uiState.value = _uiState.value.copy(isEmpty = true, isDatabaseEmpty = true)
            }
        }
    }

    /**
     * Holds the ids that currently have a cover lookup running, and is empty when none do.
     */
    private val _coverLookupInProgress = MutableStateFlow(emptySet<Int>())
    val coverLookupInProgress: StateFlow<Set<Int>> = _coverLookupInProgress.asStateFlow()
}
