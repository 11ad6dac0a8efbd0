/*
 * Loads one day's listening segments and publishes them, with derived totals, as a single state
 * flow for the timeline screen. loadDay cancels any earlier load, marks the state as loading, and
 * asks the remote API first. When the API result is not a success, it falls back to the local use
 * case. It then replaces the state with a date label, the summed duration and the session and
 * distinct-book counts. Failures other than cancellation are logged and turned into a user message
 * on the existing state, while selectSegment only changes the selection.
 */
package com.draroren.librarian.ui.screens.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.model.ListeningSegment
import com.draroren.librarian.domain.timeline.GetDaySegmentsUseCase
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

class DayTimelineViewModel(
    private val getDaySegments: GetDaySegmentsUseCase,
    private val bookApi: BookApi
) : ViewModel() {

    private val _uiState = MutableStateFlow(DayTimelineUiState())
    val uiState: StateFlow<DayTimelineUiState> = _uiState

    /**
     * Holds the running load so that a new loadDay or retry can cancel it before starting its own.
     */
    private var loadJob: Job? = null

    fun loadDay(dayPeriod: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // copy keeps the previous segments visible while loading, and only the loading flag
            // and error are reset.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // dayPeriod is "YYYY-MM-DD"
                val localDate = LocalDate.parse(dayPeriod)
                val timeZone = TimeZone.currentSystemDefault()

                // Try server first, fall back to local
                val segments = loadSegments(dayPeriod, localDate, timeZone)

                // Format date label
                val dateLabel = formatDateLabel(localDate)
                val totalListeningMs = segments.sumOf { it.durationMs }
                // For example, segments for books A, A and B give bookCount 2 and sessionCount 3.
                val uniqueBooks = segments.map { it.bookId }.distinct()

                // A fresh state is built rather than copied, so any earlier selection is cleared
                // after each load.
                _uiState.value = DayTimelineUiState(
                    dateLabel = dateLabel,
                    segments = segments,
                    selectedSegment = null,
                    totalListeningMs = totalListeningMs,
                    bookCount = uniqueBooks.size,
                    sessionCount = segments.size,
                    isLoading = false,
                    error = null
                )
            } catch (e: Exception) {
                // Rethrown so that cancellation by a newer load or by viewModelScope is never
                // shown as an error.
                if (e is CancellationException) throw e
                Napier.e("Failed to load day timeline for $dayPeriod", e, tag = "DayTimelineViewModel")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e)
                )
            }
        }
    }

    private suspend fun loadSegments(
        dayPeriod: String, localDate: LocalDate, timeZone: TimeZone,
    ): List<ListeningSegment> {
        // Try server first
        val serverResult = bookApi.getDayTimeline(dayPeriod, timeZone.id)
        // Any unsuccessful Result, whatever its cause, sends the load to local segments. Only
        // exceptions thrown outright reach the caller's catch.
        if (serverResult.isSuccess) {
            val response = serverResult.getOrThrow()
            Napier.d(
                "Server day timeline: ${response.segments.size} segments",
                tag = "DayTimelineViewModel",
            )
            return response.segments.map { it.toListeningSegment() }
        }

        // Fall back to local segments
        Napier.d("Server unavailable, using local segments", tag = "DayTimelineViewModel")
        return getDaySegments(localDate, timeZone)
    }

    fun selectSegment(segment: ListeningSegment?) {
        _uiState.value = _uiState.value.copy(selectedSegment = segment)
    }

    /**
     * Earlier loads are cancelled, so only the most recent load sets the state.
     */
    fun retry(dayPeriod: String) {
        loadDay(dayPeriod)
    }

    private fun formatDateLabel(date: LocalDate): String {
        // Enum names such as MONDAY become "Monday". The label is always English and ignores the
        // device locale.
        val dayOfWeek = date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
        val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
        return "$dayOfWeek, $month ${date.day}, ${date.year}"
    }
}
