/*
 * Holds everything the library screen shows as one value: the loaded books, filter, sort and
 * search settings, storage and sync figures, play queues and the background metadata worker's
 * state. The defaults describe the first frame, where loading is under way, no error is set and
 * the "Downloads" filter is chosen. Per-book flags such as downloading, deleting, having notes or
 * being selected are kept as sets of book ids rather than fields on each book.
 */
package com.draroren.librarian.ui.screens.library

import androidx.compose.runtime.Immutable
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlayQueue
import com.draroren.librarian.domain.repository.SyncProgress

/**
 * The annotation promises Compose that no field changes after construction, so an update must
 * build a new instance with copy rather than alter a held list or set in place.
 */
@Immutable
data class LibraryUiState(
    val books: List<Book> = emptyList(),
    val downloadingBookIds: Set<Int> = emptySet(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val syncProgress: SyncProgress? = null,
    val error: String? = null,
    val selectedFilter: String = "Downloads",
    val selectedSort: BookSort = BookSort.TITLE,
    val sortDirection: SortDirection = SortDirection.ASCENDING,
    val searchQuery: String = "",
    val isGridView: Boolean = true,
    val todayListeningTime: String = "0m",
    val totalStorageUsed: Long = 0L,
    val totalStorageAvailable: Long = 0L,
    val playQueues: List<PlayQueue> = emptyList(),
    val activeQueue: PlayQueue? = null,
    val playQueue: PlayQueue? = null,
    val metadataWorkerState: BackgroundMetadataWorker.WorkerState = BackgroundMetadataWorker.WorkerState.Idle,
    val libraryRoot: String = "",
    val isDatabaseEmpty: Boolean? = null,
    val deletingBookIds: Set<Int> = emptySet(),
    val pinInProgressBooks: Boolean = true,
    val collapsedSeries: Set<String> = emptySet(),
    val booksWithNotes: Set<Int> = emptySet(),
    val hasMoreBooks: Boolean = false,
    val isSyncing: Boolean = false,
    val isSyncingProgress: Boolean = false,
    val syncError: String? = null,
    val selectedIds: Set<Int> = emptySet(),
)
