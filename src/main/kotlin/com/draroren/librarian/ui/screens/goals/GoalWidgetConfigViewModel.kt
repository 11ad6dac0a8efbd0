/*
 * Loads listening and reading goals from the remote API for a goal widget's configuration screen
 * and publishes them through a StateFlow. Construction starts one coroutine that gathers local
 * sessions, books and the week-start setting, then fetches listening goals, caches them as JSON
 * and turns each into progress through GoalProgressCalculator. Reading goals are then fetched,
 * cached and filtered, and the whole state is replaced with loading cleared. Settings and the
 * local repository are optional; without them local data is empty and the week starts on Sunday.
 */
package com.draroren.librarian.ui.screens.goals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.data.remote.dto.ReadingGoalDto
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.WeekStartPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class GoalWidgetConfigViewModel(
    private val bookApi: BookApi,
    private val settingsManager: SettingsManager? = null,
    private val localBookRepository: BookRepository? = null
) : ViewModel() {

    private val json = Json { ignoreUnknownKeys = true }

    private val _uiState = MutableStateFlow(GoalWidgetConfigUiState())
    val uiState: StateFlow<GoalWidgetConfigUiState> = _uiState

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // copy keeps the goals from an earlier load on screen while the refresh runs.
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Asks for up to 1000 recent sessions; a failed result or a missing repository gives
            // an empty list.
            val localSessionsForWeek =
                localBookRepository?.getRecentListeningSessions(1000)?.getOrDefault(emptyList()) ?: emptyList()
            val localBooks = localBookRepository?.getAllBooks()?.getOrDefault(emptyList()) ?: emptyList()
            val weekStartPreference = settingsManager?.settings?.value?.weekStartPreference
                ?: WeekStartPreference.SUNDAY

            // getOrThrow turns a failed API result into an exception, so runCatching covers both
            // errors and thrown exceptions, and a failed fetch leaves listening goals empty
            // instead of ending the load.
            val listeningPayload = runCatching { bookApi.getListeningGoals().getOrThrow().goals }
            listeningPayload.getOrNull()?.let { goals ->
                runCatching {
                    settingsManager?.saveCachedGoalsJson(
                        json.encodeToString(
                            ListSerializer(ListeningGoalDto.serializer()),
                            goals
                        )
                    )
                }
            }
            val listeningGoals =
                listeningPayload.getOrNull().orEmpty().map { goal ->
                    GoalProgressCalculator.calculateGoalProgress(
                        goal,
                        localSessionsForWeek,
                        localBooks,
                        weekStartPreference
                    )
                }

            val readingPayload = runCatching { bookApi.getReadingGoals().getOrThrow() }
            readingPayload.getOrNull()?.let { goals ->
                runCatching {
                    settingsManager?.saveCachedBookGoalsJson(
                        json.encodeToString(
                            ListSerializer(ReadingGoalDto.serializer()),
                            goals
                        )
                    )
                }
            }
            val bookGoals =
                readingPayload.getOrNull().orEmpty().filter { it.targetDate != null && it.bookId != null }

            // A fresh state is built rather than copied, so fields not passed here take their
            // defaults.
            _uiState.value =
                GoalWidgetConfigUiState(
                    listeningGoals = listeningGoals,
                    bookGoals = bookGoals,
                    isLoading = false
                )
        }
    }
}
