/*
 * Backs the profile screen with a single ProfileUiState flow holding the signed-in user, a queue,
 * and a recent-activity history grouped by day and then by book. loadProfileData starts the work:
 * it pulls listening events from the local event store, pairs starts with stops into timed spans,
 * and publishes those first. When an account exists, it then merges server history and server
 * stats. Groups are rebuilt on every load, and any book groups the user had expanded are restored
 * by a "dayTitle_bookId" key. Queue reorders update the state first and are then sent to the
 * server.
 */
package com.draroren.librarian.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.data.repository.AuthRepository
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.auth.AuthViewModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.domain.repository.BookRepository as LocalBookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserDateTimeFormatter
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Screen state for the profile, built from local repositories, the auth session, the remote API
 * and the user's date and time settings.
 */
class ProfileViewModel(
    internal val remoteBookRepository: BookRepository,
    internal val localBookRepository: LocalBookRepository,
    internal val authViewModel: AuthViewModel,
    internal val authRepository: AuthRepository,
    internal val bookApi: BookApi,
    internal val syncStatusProvider: SyncStatusProvider,
    internal val eventRepository: EventRepository,
    private val deviceIdProvider: DeviceIdProvider,
    private val settingsManager: SettingsManager
) : ViewModel() {

    /**
     * Every state change copies this value and reassigns it, so collectors of uiState always see a
     * whole new snapshot.
     */
    internal val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfileData()

        // Refresh profile activity when settings that affect date/time display change.
        viewModelScope.launch {
            // A change to either the date or the time preference reloads everything, because group
            // titles and details are formatted strings fixed when they are built.
            settingsManager.settings
                .map { settings ->
                    listOf(settings.dateFormatPreference, settings.timeFormatPreference)
                }
                .distinctUntilChanged()
                .drop(1) // Skip the initial collection to avoid duplicate triggering (loadProfileData already runs on init)
                .collect {
                    loadProfileData()
                }
        }
    }

    /**
     * Flips the expanded flag on each day group whose title matches, and leaves the others
     * untouched.
     */
    fun toggleDayGroup(title: String) {
        _uiState.value = _uiState.value.copy(
            recentActivityGroups = _uiState.value.recentActivityGroups.map {
                if (it.title == title) it.copy(isExpanded = !it.isExpanded) else it
            }
        )
    }

    /**
     * Only the book under the matching day is flipped, so the same book can be expanded on one day
     * and collapsed on another.
     */
    fun toggleBookGroup(dayTitle: String, bookId: String) {
        _uiState.value = _uiState.value.copy(
            recentActivityGroups = _uiState.value.recentActivityGroups.map { day ->
                if (day.title == dayTitle) {
                    day.copy(
                        books = day.books.map { book ->
                            if (book.bookId == bookId) {
                                book.copy(isExpanded = !book.isExpanded)
                            } else {
                                book
                            }
                        }
                    )
                } else {
                    day
                }
            }
        )
    }

    /**
     * Returns at once; the loading runs in coroutines started on viewModelScope.
     */
    fun loadProfileData() {
        // The account check is read once here, and both statistics passes use this value even if
        // sign-in changes while they run.
        val hasAccount = authViewModel.state.value.user != null

        // Set user from authViewModel - no network required
        _uiState.value = _uiState.value.copy(
            user = authViewModel.state.value.user,
            isLoading = true,
            error = null
        )

        // The first pass runs without waiting for a token, so local history appears even when
        // offline.
        viewModelScope.launch {
            loadStatistics(hasAccount)
        }

        // With an account, a second statistics pass follows the token refresh, so remote calls can
        // use a fresh token.
        if (hasAccount) {
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.Default) {
                        authViewModel.getValidToken()
                    }
                } catch (e: Exception) {
                    // A failed refresh is only logged; the second pass still runs and its remote
                    // calls fall back to empty or failed results.
                    Napier.w("Token refresh failed", e, TAG)
                }
                viewModelScope.launch {
                    loadStatistics(hasAccount)
                }
            }
        }

    }

    /**
     * Starts two independent coroutines, one for history and one for stats, and returns without
     * waiting for either.
     */
    internal suspend fun loadStatistics(hasAccount: Boolean) {
        // Show local statistics immediately (no network required), then merge
        // remote history only when we have an authenticated account.
        Napier.d("Starting independent data loading...", tag = TAG)
        val nowMs = PlatformTime.currentTimeMillis()
        // A cutoff of 0 asks for every stored event, so the history covers the device's whole
        // event log.
        val cutoffMs = 0L
        val settings = settingsManager.settings.value

        viewModelScope.launch {
            try {
                val localBooks = localBookRepository.getAllBooks().getOrElse { emptyList() }
                val localBooksByLocalId = localBooks.associateBy { it.id.toString() }
                val localBooksByPath = localBooks
                    .filter { !it.contentPath.isNullOrBlank() }
                    .associateBy { it.contentPath!! }

                // Only these four event types are kept; all other events are dropped before
                // pairing.
                val startActions = setOf(EventType.PLAY_START, EventType.PLAY_RESUME)
                val stopActions = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP)
                val playbackEvents = eventRepository.getEventsSince(cutoffMs)
                    .filter { event -> event.eventType in startActions || event.eventType in stopActions }
                    .sortedBy { it.timestampMs }

                // Open starts keyed by "bookId_deviceId", so sessions on different devices or
                // books never close each other.
                val activeStarts = mutableMapOf<String, ListeningEvent>()
                val listeningSpans = mutableListOf<ListeningSpan>()
                for (event in playbackEvents) {
                    val key = "${event.bookId}_${event.deviceId}"
                    when (event.eventType) {
                        in startActions -> activeStarts[key] = event
                        in stopActions -> {
                            val startEvent = activeStarts[key]
                            // The recorded duration wins; otherwise stop minus start, clamped at
                            // 0. Example: a start at 1000 and a stop at 61000 gives 60000 ms. A
                            // stop with neither of these gives 0 and adds no span.
                            val duration = event.metadata.listeningDurationMs
                                ?: startEvent?.let { maxOf(0L, event.timestampMs - it.timestampMs) }
                                ?: 0L
                            if (duration > 0) {
                                // The book is looked up first by id, then by the stop event's
                                // path, then by the start event's path.
                                val listenedLocalBook = localBooksByLocalId[event.bookId.toString()]
                                    ?: event.metadata.bookPath?.let { localBooksByPath[it] }
                                    ?: startEvent?.metadata?.bookPath?.let { localBooksByPath[it] }
                                val bookId = listenedLocalBook?.id ?: event.bookId
                                val bookTitle = listenedLocalBook?.title
                                    ?: event.metadata.fallbackTitle
                                    ?: startEvent?.metadata?.fallbackTitle
                                listeningSpans.add(
                                    ListeningSpan(
                                        bookId = bookId,
                                        bookTitle = bookTitle,
                                        startTimeMs = startEvent?.timestampMs ?: event.timestampMs,
                                        durationMs = duration,
                                        startPositionMs = startEvent?.positionMs
                                    )
                                )
                            }
                            // The start is cleared even when the duration was 0, so a later stop
                            // cannot pair with it.
                            activeStarts.remove(key)
                        }
                        else -> {}
                    }
                }

                val localHistoryItems = listeningSpans
                    .sortedByDescending { it.startTimeMs }
                    .map { span ->
                        val localBook = localBooksByLocalId[span.bookId.toString()]
                        val title = localBook?.title ?: span.bookTitle ?: "Unknown Book"
                        // Timestamps in the future are clamped to now, so they cannot land under a
                        // day label that has not yet happened.
                        val dateTimeMs = if (span.startTimeMs > nowMs) nowMs else span.startTimeMs
                        // Integer division drops partial minutes. 90000 ms gives 1 min, while
                        // 59000 ms gives 0, and then the subtext shows only the time.
                        val minutes = span.durationMs / 1000 / 60
                        val subtext = if (minutes > 0) "$minutes mins • ${formatTime(settings, dateTimeMs)}"
                            else formatTime(settings, dateTimeMs)
                        val activity = ProfileActivity(
                            action = "Listened",
                            bookTitle = title,
                            details = subtext,
                            timestamp = dateTimeMs.toString(),
                            dateLabel = getDateLabel(settings, dateTimeMs),
                            isSynced = true,
                            bookId = span.bookId.toString(),
                            positionMs = span.startPositionMs
                        )
                        // The triple carries the activity, its book id as a string (the grouping
                        // key) and its duration, which buildDailyGroups sums per book.
                        Triple(activity, span.bookId.toString(), span.durationMs)
                    }

                // Build groups and immediately update UI — don't wait for remote
                val expandedStates = _uiState.value.recentActivityGroups.flatMap { day ->
                    day.books.filter { it.isExpanded }.map { book -> "${day.title}_${book.bookId}" }
                }.toSet()
                // Group titles come from the formatted date label, so expanded state only carries
                // over while a day's label is unchanged.
                val localGroups = buildDailyGroups(localHistoryItems, emptyList(), localBooksByLocalId, expandedStates)
                _uiState.value = _uiState.value.copy(
                    recentActivityGroups = localGroups,
                    recentActivity = localHistoryItems.map { it.first }
                )
                Napier.d("Local history shown: ${localHistoryItems.size} spans", tag = TAG)

                // Skip remote sync if no account
                if (!hasAccount) return@launch

                // Merge remote history after local data is already on screen
                try {
                    // Sync failure is logged and does not stop the history fetch.
                    syncStatusProvider.retrySync()
                } catch (e: Exception) {
                    Napier.w("Failed to retry sync", e, TAG)
                }

                val historyResult = try {
                    // Both a failed Result and a thrown exception become an empty list, so remote
                    // problems leave the local groups in place.
                    bookApi.getHistory().getOrNull() ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
                val remoteHistoryItems = historyResult.map { item ->
                    val action = item.eventType.replace("_", " ").replaceFirstChar {
                        it.uppercase(Locale.ROOT)
                    }

                    val dateTimeMs = item.timestamp
                    // The title comes from the metadata "title" entry, or else falls back to a
                    // "Book <id>" label.
                    val book = item.metadata?.get("title") ?: "Book ${item.bookId}"

                    val activity = ProfileActivity(
                        action = action,
                        bookTitle = book,
                        details = "At ${formatTime(settings, dateTimeMs)}",
                        timestamp = dateTimeMs.toString(),
                        dateLabel = getDateLabel(settings, dateTimeMs),
                        isSynced = true, // Fetched from server
                        bookId = item.bookId.toString(),
                        positionMs = item.positionMs
                    )

                    // Remote items carry a zero duration, so per-book totals count only locally
                    // measured listening.
                    Triple(activity, item.bookId.toString(), 0L)
                }

                // An empty remote result leaves the local-only groups showing.
                if (remoteHistoryItems.isEmpty()) {
                    return@launch
                }

                // Expanded states are read again here because the user may have toggled groups
                // while the network calls ran.
                val latestExpandedStates = _uiState.value.recentActivityGroups.flatMap { day ->
                    day.books.filter { it.isExpanded }.map { book -> "${day.title}_${book.bookId}" }
                }.toSet()

                val mergedGroups = buildDailyGroups(localHistoryItems, remoteHistoryItems, localBooksByLocalId, latestExpandedStates)
                _uiState.value = _uiState.value.copy(
                    recentActivityGroups = mergedGroups,
                    recentActivity = (localHistoryItems + remoteHistoryItems).map { it.first }
                )
                Napier.d("Remote history merged: ${remoteHistoryItems.size} items", tag = TAG)
            } catch (e: Exception) {
                Napier.e("Failed to load history: ${e.message}", tag = TAG)
            }
        }

        // Stats: local listening and library totals, then the server's when signed in.
        viewModelScope.launch {
            try {
                // loadStats receives this view model and the same nowMs used for history
                // timestamps.
                loadStats(this@ProfileViewModel, nowMs, hasAccount)
                // isLoading is cleared only here, when the stats job ends, whatever state the
                // history job is in.
                _uiState.value = _uiState.value.copy(isLoading = false, error = null)
            } catch (e: Exception) {
                Napier.e("Failed to load stats: ${e.message}", tag = TAG)
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * One paired start/stop session. bookTitle and startPositionMs stay null when no book or start
     * event supplied them.
     */
    private data class ListeningSpan(
        val bookId: Int,
        val bookTitle: String?,
        val startTimeMs: Long,
        val durationMs: Long,
        val startPositionMs: Long?
    )

    /**
     * Whole minutes only. For example, 5400000 ms is 90 minutes, which gives "1h 30m", and
     * anything under 60000 ms gives "0m".
     */
    internal fun formatDuration(durationMs: Long): String {
        val totalMins = durationMs / 60000
        val h = totalMins / 60
        val m = totalMins % 60
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m"
            else -> "0m"
        }
    }


    fun refresh() {
        loadProfileData()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Index 0 is a no-op. Larger indices must be inside the queue, since list[index] is read
     * before any upper bound check.
     */
    fun moveQueueItemUp(index: Int) {
        if (index <= 0) return
        val list = _uiState.value.queue.toMutableList()
        val item = list[index]
        list[index] = list[index - 1]
        list[index - 1] = item
        _uiState.value = _uiState.value.copy(queue = list)
        saveQueueOrder()
    }

    fun moveQueueItemDown(index: Int) {
        val list = _uiState.value.queue.toMutableList()
        // The last item is a no-op. index must not be negative, since no lower bound is checked.
        if (index >= list.size - 1) return
        val item = list[index]
        list[index] = list[index + 1]
        list[index + 1] = item
        _uiState.value = _uiState.value.copy(queue = list)
        saveQueueOrder()
    }

    /**
     * Sends whatever queue is in the state when the coroutine runs. On failure, the local order is
     * kept and the error is only logged.
     */
    private fun saveQueueOrder() {
        viewModelScope.launch {
            try {
                val result = bookApi.reorderQueue(_uiState.value.queue)
                result.onSuccess {
                    Napier.d("Queue order saved successfully", tag = TAG)
                }.onFailure {
                    Napier.e("Failed to save queue order", it, TAG)
                }
            } catch (e: Exception) {
                Napier.e("Failed to save queue order", e, TAG)
            }
        }
    }

    /**
     * Its result is both the shown day title and the key used for grouping.
     */
    private fun getDateLabel(settings: AppSettings, timestamp: Long): String {
        return UserDateTimeFormatter.activityDate(timestamp, settings)
    }

    private fun formatTime(settings: AppSettings, timestamp: Long): String {
        return UserDateTimeFormatter.time(timestamp, settings)
    }

    /**
     * Merges local and remote activity into day groups, each split into per-book summaries.
     */
    private fun buildDailyGroups(
        localItems: List<Triple<ProfileActivity, String, Long>>,
        remoteItems: List<Triple<ProfileActivity, String, Long>>,
        localBooksById: Map<String, Book>,
        expandedStates: Set<String> = emptySet()
    ): List<DailyActivitySummary> {
        // Items are sorted newest first by their numeric timestamp string, and any item that
        // doesn't parse sorts as 0. groupBy keeps first-seen order, so days and the books within
        // them come out newest first.
        val allItems = (localItems + remoteItems).sortedByDescending { it.first.timestamp.toLongOrNull() ?: 0L }

        return allItems.groupBy { it.first.dateLabel }.map { (dayTitle, dayItems) ->
            val books = dayItems.groupBy { it.second }.map { (bId, bItems) ->
                val localBook = localBooksById[bId]
                val totalMs = bItems.sumOf { it.third }

                BookDailySummary(
                    bookId = bId,
                    localBookId = localBook?.id,
                    bookTitle = localBook?.title ?: bItems.first().first.bookTitle,
                    coverUrl = localBook?.coverUrl,
                    localCoverPath = localBook?.localCoverPath,
                    isFinished = localBook?.isFinished == true || bItems.any { it.first.action.equals("Finished book", ignoreCase = true) },
                    isAvailableLocally = localBook?.isDownloaded == true && !localBook.contentPath.isNullOrBlank(),
                    totalDurationMs = totalMs,
                    events = bItems.map { it.first },
                    isExpanded = expandedStates.contains("${dayTitle}_$bId")
                )
            }
            // Day groups always start expanded; only book-level expansion is carried over.
            DailyActivitySummary(
                title = dayTitle,
                books = books,
                isExpanded = true
            )
        }
    }

    companion object {
        private const val TAG = "ProfileViewModel"
    }
}
