package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.repository.BlockRepository
import com.draroren.librarian.data.repository.BookListRepository
import com.draroren.librarian.data.repository.NoteRepository
import com.draroren.librarian.data.repository.PlayQueueRepository
import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.LibraryPage
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.util.ViewModel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach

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
    private val bookListRepository: BookListRepository,
) : ViewModel() {

    companion object {
        const val TAG_FILTER_PREFIX = "Tag: "
        private const val SINGLE_QUEUE_NAME = "Listening Queue"
        private const val SEARCH_DEBOUNCE_MS = 300L

        /**
         * Page size for the paged library query.
         */
        private const val LIBRARY_PAGE_SIZE = 100
    }

    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState

    private val suppressBookObserver = MutableStateFlow(false)

    // Debounced copy of the search query the paged query consumes, kept apart
    // from the live text-field value in `_uiState`.
    private val appliedSearchQuery = MutableStateFlow("")

    private var periodicRefreshJob: Job? = null
    private var searchUpdateJob: Job? = null

    private val scrollStateKey = "library"

    private val _coverLookupInProgress = MutableStateFlow<Set<Int>>(emptySet())
    val coverLookupInProgress: StateFlow<Set<Int>> = _coverLookupInProgress

    // Current row limit of the paged library query; grows as more pages are loaded.
    private val libraryPageLimit = MutableStateFlow(LIBRARY_PAGE_SIZE)

    /**
     * Restarts the query only when the view, the handback toggle or the applied search changes;
     * other `_uiState` updates pass through `distinctUntilChanged` without re-querying, and
     * `flatMapLatest` cancels the previous query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val libraryBooks: Flow<LibraryPage> = combine(_uiState, appliedSearchQuery) { state, query ->
        state.currentView to state.handbackReadyOnly to query
    }
        .distinctUntilChanged()
        // When the view, filter or search changes, start again from the first page.
        .onEach { libraryPageLimit.value = LIBRARY_PAGE_SIZE }
        .flatMapLatest { (viewAndFilters, query) ->
            val (view, handbackFilter) = viewAndFilters
            // A view with its own filter overrides the handback toggle in `_uiState`; the toggle
            // applies only when the view has no filter.
            val handbackReady = view.filter?.handbackReadyOnly ?: handbackFilter
            val statusFilter = view.filter?.status?.name
            when {
                // Tag views ignore the status filter, the handback filter and the page limit.
                view.tagName != null -> bookRepository.getBooksWithTagPaged(
                    tagName = view.tagName,
                    searchQuery = query,
                )
                // Unified paged query: statusFilter null = "All", name =
                // specific status; handbackReadyOnly composes on top.
                else -> {
                    bookRepository.getBooksWithStatusPaged(
                        query = query,
                        statusNames = if (statusFilter == null) {
                            // No status filter means "All", so every status name is passed
                            // explicitly rather than leaving the status unrestricted.
                            Book.ALL_STATUS_NAMES
                        } else {
                            listOf(statusFilter)
                        },
                        handbackReadyOnly = handbackReady,
                        limit = libraryPageLimit,
                    )
                }
            }
        }
}
