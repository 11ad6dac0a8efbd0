/*
 * Drives the goals screen by writing every change into one MutableStateFlow of GoalsUiState,
 * always through copy, so each operation touches only its own fields. Construction starts four
 * loads, each in its own coroutine in viewModelScope. loadGoals merges server data with JSON
 * snapshots stored through SettingsManager and passes listening goals through
 * GoalProgressCalculator with on-device sessions. Create, update and delete first check
 * connectivity, then call BookApi and on success run loadGoals again, so the lists change only
 * once that reload finishes.
 */
package com.draroren.librarian.ui.screens.goals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.CreateListeningGoalRequest
import com.draroren.librarian.data.remote.dto.ListeningGoalDto
import com.draroren.librarian.data.remote.dto.ReadingGoalDto
import com.draroren.librarian.data.remote.dto.UpdateListeningGoalRequest
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.repository.BookRepository as LocalBookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.WeekStartPreference
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Written into createError, editError or deleteError when the connectivity check reports no
 * connection; being a fixed constant rather than text from UserErrors, it lets readers of the
 * state tell an offline refusal apart from a failed request.
 */
const val GOALS_OFFLINE_ERROR_MARKER = "__goals_offline__"

/**
 * ViewModel for the Goals screen.
 *
 * Manages:
 * - Loading reading and listening goals from the backend
 * - Creating, updating and deleting listening goals
 * - Loading reference data for goal creation (genres, playlists)
 * - Loading goal history and per-goal breakdowns
 */
class GoalsViewModel(
    private val bookApi: BookApi,
    private val bookRepository: BookRepository,
    private val localBookRepository: LocalBookRepository? = null,
    private val settingsManager: SettingsManager? = null,
    private val networkStatusManager: NetworkStatusManager? = null
) : ViewModel() {

    /**
     * Lets cached snapshots decode even when the stored JSON has keys the DTO classes don't
     * declare; the same instance both writes and reads both caches.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * All screen state lives here; uiState exposes it as a read-only StateFlow, so only this class
     * can assign a new value.
     */
    private val _uiState = MutableStateFlow(GoalsUiState())
    val uiState: StateFlow<GoalsUiState> = _uiState

    /**
     * The four loads run concurrently and each writes only its own fields, so one finishing or
     * failing does not disturb the others' results.
     */
    init {
        loadGoals()
        loadGenres()
        loadPlaylists()
        loadGoalHistory()
    }

    /**
     * Load the per-book reading goals and the listening goals from the backend.
     *
     * Each successful fetch is cached; a failed fetch falls back to that source's cached copy.
     * Only book goals with both a target date and a book id are shown.
     */
    fun loadGoals() {
        viewModelScope.launch {
            // error is cleared at the start so an old message is not shown during the reload,
            // while isOffline keeps its previous value until the end.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // Local sessions and books feed the on-device progress calculation.
            val localSessions = localBookRepository?.getRecentListeningSessions(1000)?.getOrNull() ?: emptyList()
            val localBooks = localBookRepository?.getAllBooks()?.getOrNull() ?: emptyList()

            // Each fetch is wrapped in runCatching so a failure in one does not stop the other's
            // result from being used; getOrThrow turns a failed Result into the exception that
            // runCatching records.
            val bookGoalsResult = runCatching { bookApi.getReadingGoals().getOrThrow() }
            val listeningGoalsResult = runCatching { bookApi.getListeningGoals().getOrThrow().goals }

            val freshBookGoals = bookGoalsResult.getOrNull()
            // Refresh the book-goal cache only for a SUCCESSFUL (possibly empty) fetch.
            if (freshBookGoals != null) {
                // A failure to encode or save the cache is swallowed so it cannot abort the load;
                // with no SettingsManager nothing is saved.
                runCatching {
                    settingsManager?.saveCachedBookGoalsJson(
                        json.encodeToString(ListSerializer(ReadingGoalDto.serializer()), freshBookGoals)
                    )
                }
            }
            // The filter also applies to cached goals. Example: the fetch fails and the cache
            // holds three goals, one without a targetDate, so two are shown.
            val bookGoals = (freshBookGoals ?: loadCachedBookGoals()).filter { it.targetDate != null && it.bookId != null }

            val freshListeningGoals = listeningGoalsResult.getOrNull()
            // Same rule as book goals: a successful empty list overwrites the cache, a failure
            // leaves it untouched.
            if (freshListeningGoals != null) {
                runCatching {
                    settingsManager?.saveCachedGoalsJson(
                        json.encodeToString(ListSerializer(ListeningGoalDto.serializer()), freshListeningGoals)
                    )
                }
            }
            // The cache is used only when the fetch failed; a successful empty list is kept as is.
            val rawListeningGoals = freshListeningGoals ?: loadCachedListeningGoals()

            // Compute progress locally from local sessions for accurate per-device values.
            val weekStartPreference = settingsManager?.settings?.value?.weekStartPreference
                ?: WeekStartPreference.SUNDAY
            // Each raw goal is replaced by what GoalProgressCalculator returns for the local
            // sessions, books and week start, and the week start defaults to Sunday when no
            // settings are available.
            val listeningGoals = rawListeningGoals.map { goal ->
                GoalProgressCalculator.calculateGoalProgress(goal, localSessions, localBooks, weekStartPreference)
            }

            // Only one exception is kept; when both fetches fail, the book-goal failure is the one
            // logged and turned into a message.
            val failure = bookGoalsResult.exceptionOrNull() ?: listeningGoalsResult.exceptionOrNull()
            if (failure != null) {
                Napier.e("Failed to load goals from server, using cache", failure, tag = "GoalsViewModel")
            }
            // error is set only when a fetch failed and nothing at all can be shown, while
            // isOffline is set for any failure. Example: book goals fail and listening goals
            // return two items, giving error null, isOffline true, and book goals taken from the
            // cache.
            _uiState.value = _uiState.value.copy(
                bookGoals = bookGoals,
                listeningGoals = listeningGoals,
                isLoading = false,
                error = if (failure != null && bookGoals.isEmpty() && listeningGoals.isEmpty()) UserErrors.message(failure) else null,
                isOffline = failure != null,
                localBooks = localBooks
            )
        }
    }

    /** Read the persisted per-book goal snapshot, or an empty list. */
    private suspend fun loadCachedBookGoals(): List<ReadingGoalDto> = runCatching {
        // A null SettingsManager, no stored JSON, or JSON that fails to decode all give an empty
        // list.
        settingsManager?.getCachedBookGoalsJson()?.let {
            json.decodeFromString(ListSerializer(ReadingGoalDto.serializer()), it)
        }
    }.getOrNull() ?: emptyList()

    /** Read the persisted listening-goal snapshot, or an empty list if nothing cached / unreadable. */
    private suspend fun loadCachedListeningGoals(): List<ListeningGoalDto> = runCatching {
        settingsManager?.getCachedGoalsJson()?.let {
            json.decodeFromString(ListSerializer(ListeningGoalDto.serializer()), it)
        }
    }.getOrNull() ?: emptyList()

    /**
     * Load goal history.
     */
    fun loadGoalHistory() {
        viewModelScope.launch {
            // Only historyError is cleared up front; goalHistory is not, so after a failure the
            // previous list stays alongside the error.
            _uiState.value = _uiState.value.copy(historyLoading = true, historyError = null)

            try {
                // response.goals replaces the list as a whole, with no filtering and no local
                // progress calculation as in loadGoals.
                val response = bookApi.getListeningGoalHistory().getOrThrow()
                _uiState.value = _uiState.value.copy(
                    goalHistory = response.goals,
                    historyLoading = false
                )
            } catch (e: Exception) {
                Napier.e("Failed to load goal history", e, tag = "GoalsViewModel")
                _uiState.value = _uiState.value.copy(
                    historyLoading = false,
                    historyError = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Load genres for the goal creation dropdown.
     */
    fun loadGenres() {
        viewModelScope.launch {
            try {
                // On failure genres keeps its earlier value, which is empty on the first load.
                val genres = bookRepository.getGenres()
                _uiState.value = _uiState.value.copy(genres = genres)
            } catch (e: Exception) {
                Napier.e("Failed to load genres", e, tag = "GoalsViewModel")
                // Genres are optional, don't show error
            }
        }
    }

    /**
     * Load playlists for the playlist goal creation dropdown.
     */
    fun loadPlaylists() {
        viewModelScope.launch {
            try {
                // A failed Result reaches the catch below through getOrThrow, and playlists then
                // keeps its earlier value.
                val response = bookApi.getPlaylists().getOrThrow()
                _uiState.value = _uiState.value.copy(playlists = response.playlists)
            } catch (e: Exception) {
                Napier.e("Failed to load playlists", e, tag = "GoalsViewModel")
                // Playlists are optional, don't show error
            }
        }
    }

    /**
     * Show the create goal dialog.
     */
    fun showCreateDialog() {
        // Opening the dialog clears any createError left from a previous attempt.
        _uiState.value = _uiState.value.copy(showCreateDialog = true, createError = null)
    }

    /**
     * Hide the create goal dialog.
     */
    fun dismissCreateDialog() {
        _uiState.value = _uiState.value.copy(showCreateDialog = false, createError = null)
    }

    /**
     * Clear the create error.
     */
    fun clearCreateError() {
        _uiState.value = _uiState.value.copy(createError = null)
    }

    /**
     * Show the update goal dialog for an existing goal.
     */
    fun startEditGoal(goal: ListeningGoalDto) {
        // A non-null editingGoal marks the edit dialog as open; dismissEditDialog and a successful
        // update set it back to null.
        _uiState.value = _uiState.value.copy(editingGoal = goal, editError = null)
    }

    /**
     * Hide the update goal dialog.
     */
    fun dismissEditDialog() {
        _uiState.value = _uiState.value.copy(editingGoal = null, editError = null)
    }

    /**
     * Create a new listening goal.
     */
    fun createListeningGoal(
        periodType: String,
        metric: String,
        targetMinutes: Int,
        genreId: Int? = null,
        playlistId: Int? = null,
        seriesId: Int? = null,
        authorId: Int? = null,
        authorName: String? = null,
        bookId: Int? = null,
        bookTitle: String? = null,
        bookAuthor: String? = null,
        startDate: String? = null,
        endDate: String? = null
    ) {
        // The check runs before any coroutine starts and blocks only when the manager exists and
        // reports no connection; without a NetworkStatusManager the request is always attempted.
        if (networkStatusManager?.isConnected() == false) {
            _uiState.value = _uiState.value.copy(createError = GOALS_OFFLINE_ERROR_MARKER)
            return
        }
        viewModelScope.launch {
            try {
                // The optional ids and texts are passed on as given, with no checks here, so any
                // mix of genre, playlist, series, author or book filters reaches the server.
                val request = CreateListeningGoalRequest(
                    periodType = periodType,
                    metric = metric,
                    targetMinutes = targetMinutes,
                    genreId = genreId,
                    playlistId = playlistId,
                    seriesId = seriesId,
                    authorId = authorId,
                    authorName = authorName,
                    bookId = bookId,
                    bookTitle = bookTitle,
                    bookAuthor = bookAuthor,
                    startDate = startDate,
                    endDate = endDate
                )
                // If this throws, the catch sets createError but leaves showCreateDialog alone, so
                // a failed create keeps the dialog open.
                bookApi.createListeningGoal(request).getOrThrow()

                // Close dialog and reload goals
                _uiState.value = _uiState.value.copy(showCreateDialog = false, createError = null)
                // loadGoals launches its own coroutine, so this returns before the refreshed list
                // arrives.
                loadGoals()
            } catch (e: Exception) {
                Napier.e("Failed to create goal", e, tag = "GoalsViewModel")
                _uiState.value = _uiState.value.copy(
                    createError = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Update an existing listening goal.
     */
    fun updateListeningGoal(
        goalId: Int,
        periodType: String,
        metric: String,
        targetMinutes: Int,
        genreId: Int? = null,
        playlistId: Int? = null,
        seriesId: Int? = null,
        authorId: Int? = null,
        authorName: String? = null,
        bookId: Int? = null,
        bookTitle: String? = null,
        bookAuthor: String? = null,
        startDate: String? = null,
        endDate: String? = null
    ) {
        if (networkStatusManager?.isConnected() == false) {
            // Same offline rule as creation, reported through editError so the open edit dialog
            // can show it.
            _uiState.value = _uiState.value.copy(editError = GOALS_OFFLINE_ERROR_MARKER)
            return
        }
        viewModelScope.launch {
            try {
                // isActive is always sent as true, so saving through this method never deactivates
                // a goal.
                val request = UpdateListeningGoalRequest(
                    periodType = periodType,
                    metric = metric,
                    targetMinutes = targetMinutes,
                    genreId = genreId,
                    playlistId = playlistId,
                    seriesId = seriesId,
                    authorId = authorId,
                    authorName = authorName,
                    bookId = bookId,
                    bookTitle = bookTitle,
                    bookAuthor = bookAuthor,
                    startDate = startDate,
                    endDate = endDate,
                    isActive = true
                )
                // On failure editingGoal is kept, so the edit dialog stays open with editError.
                bookApi.updateListeningGoal(goalId, request).getOrThrow()

                // Close dialog and reload goals
                _uiState.value = _uiState.value.copy(editingGoal = null, editError = null)
                loadGoals()
            } catch (e: Exception) {
                Napier.e("Failed to update goal", e, tag = "GoalsViewModel")
                _uiState.value = _uiState.value.copy(
                    editError = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Delete a listening goal.
     */
    fun deleteListeningGoal(goalId: Int) {
        if (networkStatusManager?.isConnected() == false) {
            // Deletion has no dialog of its own, so the offline marker goes to deleteError.
            _uiState.value = _uiState.value.copy(deleteError = GOALS_OFFLINE_ERROR_MARKER)
            return
        }
        viewModelScope.launch {
            // A marker or message from an earlier attempt is cleared only once the connectivity
            // check has passed.
            _uiState.value = _uiState.value.copy(deleteError = null)

            try {
                // Nothing is removed locally; the deleted goal stays in listeningGoals until the
                // reload completes.
                bookApi.deleteListeningGoal(goalId).getOrThrow()
                // Reload goals to reflect deletion
                loadGoals()
            } catch (e: Exception) {
                Napier.e("Failed to delete goal", e, tag = "GoalsViewModel")
                _uiState.value = _uiState.value.copy(
                    deleteError = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Clear the delete error.
     */
    fun clearDeleteError() {
        _uiState.value = _uiState.value.copy(deleteError = null)
    }

    /**
     * Load the breakdown for a goal.
     */
    fun loadBreakdown(goalId: Int) {
        viewModelScope.launch {
            // breakdown itself is not cleared, so an earlier breakdown stays in state during
            // loading and after a failure, until it is replaced or dismissBreakdown clears it.
            _uiState.value = _uiState.value.copy(breakdownLoading = true, breakdownError = null)

            try {
                val breakdown = bookApi.getListeningGoalBreakdown(goalId).getOrThrow()
                _uiState.value = _uiState.value.copy(
                    breakdown = breakdown,
                    breakdownLoading = false
                )
            } catch (e: Exception) {
                Napier.e("Failed to load goal breakdown", e, tag = "GoalsViewModel")
                _uiState.value = _uiState.value.copy(
                    breakdownLoading = false,
                    breakdownError = UserErrors.message(e)
                )
            }
        }
    }

    /**
     * Hide the breakdown dialog.
     */
    fun dismissBreakdown() {
        // Only breakdown and breakdownError are reset; breakdownLoading is left as it is.
        _uiState.value = _uiState.value.copy(breakdown = null, breakdownError = null)
    }

    /**
     * Reruns only loadGoals; history, genres and playlists are not reloaded.
     */
    fun retry() {
        loadGoals()
    }
}
