package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.stats.getSessionsFromEvents
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val settingsManager: SettingsManager,
    private val fileOperations: PlatformFileOperations,
    private val eventRepository: EventRepository,
    // Key under which the library scroll position is stored in the settings.
    private val scrollStateKey: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    /**
     * Saves the current scroll position under [scrollStateKey].
     */
    fun saveScrollState(
        index: Int,
        offset: Int,
    ) {
        viewModelScope.launch {
            // This returns right away; the position is written later in the coroutine.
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
                val now = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis())
                val timeZone = TimeZone.currentSystemDefault()
                // The day boundary is midnight in the device's current time zone, found through
                // the local date, so days shorter or longer than 24 hours are handled.
                val todayStart =
                    now
                        .toLocalDateTime(timeZone)
                        .date
                        .atStartOfDayIn(timeZone)
                val sessions = getSessionsFromEvents(eventRepository, todayStart.toEpochMilliseconds())
                val totalMs = sessions.sumOf { it.adjustedDuration }
                // Only this field changes in the copy, so fields set by the other loaders are
                // kept.
                _uiState.value = _uiState.value.copy(todayListeningTime = formatListeningTime(totalMs))
            } catch (e: Exception) {
                Napier.w("Failed to load today's listening time: ${e.message}", tag = TAG)
                // On failure, "0m" is shown instead of the previous value.
                _uiState.value = _uiState.value.copy(todayListeningTime = "0m")
            }
        }
    }

    /**
     * Formats duration in milliseconds to a human-readable string.
     * Examples: "2h 45m", "45m", "0m"
     */
    private fun formatListeningTime(durationMs: Long): String {
        // Integer division truncates, so 9_900_000 ms is 165 minutes and gives "2h 45m". Anything
        // under a minute, or negative, gives "0m".
        val totalMinutes = durationMs / 60_000
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return when {
            // A whole number of hours still shows minutes, so 120 minutes gives "2h 0m".
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "0m"
        }
    }

    private fun loadStorageInfo() {
        viewModelScope.launch {
            try {
                // Only downloaded books with a non-blank content path are counted.
                val downloadedBooks = bookRepository.getAllBooks().getOrNull()
                    ?.filter { it.isDownloaded() && !it.contentPath.isNullOrBlank() } ?: emptyList()
                // Counts each book's audio files plus only the non-audio files directly under its
                // content path.
                val usedBytes = downloadedBooks.sumOf { book ->
                    book.contentPath?.let { path ->
                        fileOperations.listAudioFiles(path).sumOf { it.sizeBytes } +
                            fileOperations.listNonAudioFilesDirectChildren(path)
                                .sumOf { it.sizeBytes }
                    } ?: 0L
                }
                val availableBytes = fileOperations.getAvailableStorageBytes()
                _uiState.value = _uiState.value.copy(
                    usedStorageBytes = usedBytes,
                    availableStorageBytes = availableBytes ?: 0L,
                )
            } catch (e: Exception) {
                // On failure, the previous storage values stay in the state unchanged.
                Napier.w("Failed to load storage info: ${e.message}", tag = TAG)
            }
        }
    }

    companion object {
        private const val TAG = "LibraryViewModel"
    }
}
