/*
 * Keeps one BadgeUiState flow for the badges screen, built from a cached snapshot, three
 * concurrent network requests and a stream of newly earned badges. Catalog badges give the order
 * and content of the list, and the user's earned records are merged onto them by id, key or name.
 * The init block starts every loader at once, so they finish in no fixed order and each one writes
 * into the same _uiState. Only loadBadges is cancellable, through loadBadgesJob, so a later call
 * always replaces an earlier one still running. The older cached snapshot can only fill an empty
 * list and never overwrites fetched data.
 */
package com.draroren.librarian.ui.screens.badges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.dto.BadgeResponse
import com.draroren.librarian.data.remote.dto.ClientEventDto
import com.draroren.librarian.data.remote.dto.UserBadgesResponse
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.badges.BadgeRepository
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.util.ErrorHandler
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for managing badge-related UI state and interactions
 */
class BadgeViewModel(
    internal val badgeRepository: BadgeRepository,
    private val remoteBookRepository: BookRepository,
) : ViewModel() {

    /**
     * Some writers go through update and others assign a copy of the current value, so each write
     * starts from whatever the other coroutines left there.
     */
    internal val _uiState = MutableStateFlow(BadgeUiState())
    val uiState: StateFlow<BadgeUiState> = _uiState.asStateFlow()

    /**
     * Only loadBadges sets this, so that a new load cancels the previous one before its result can
     * land.
     */
    private var loadBadgesJob: Job? = null

    /**
     * Each call here only launches a coroutine, so the cache read and the network fetches race.
     * The cache guard in showCachedBadges and the non-empty checks in loadBadges settle who wins.
     */
    init {
        showCachedBadges()
        loadBadges(useCache = false)
        loadBadgeStats()
        observeNewBadges()
        checkForUnnotifiedBadges()
        logPageView()
    }

    private fun logPageView() {
        viewModelScope.launch {
            try {
                // Sent once per ViewModel instance, when the screen's ViewModel is created.
                val event = ClientEventDto(
                    eventType = "VIEW_BADGES",
                    timestamp = PlatformTime.currentTimeMillis()
                )
                remoteBookRepository.sendClientEvent(event)
            } catch (e: Exception) {
                // Ignore logging errors
            }
        }
    }

    /**
     * Badge ids of 0 count as unset, so they never match by id alone; matching then falls back to
     * the key and then the name.
     */
    private fun isBadgeMatch(catalog: Badge, earned: Badge): Boolean {
        // For example, a catalog badge with id 7 matches an earned badge with id 7 even if their
        // keys differ.
        if (catalog.id != 0 && catalog.id == earned.id) return true
        if (catalog.key.equals(earned.key, ignoreCase = true)) return true

        // Normalize keys (remove underscores/dashes, case insensitive)
        val cKey = catalog.key.lowercase().replace("_", "").replace("-", "")
        // For example, "first_book" and "First-Book" both become "firstbook" and match.
        val eKey = earned.key.lowercase().replace("_", "").replace("-", "")
        if (cKey == eKey) return true

        // Fallback: Match by name (case insensitive)
        val cName = catalog.name.lowercase().trim()
        // Trimming lets " Bookworm " match "bookworm".
        val eName = earned.name.lowercase().trim()
        if (cName == eName) return true

        return false
    }

    /**
     * The output keeps the catalog's order and size. Earned badges with no catalog match are
     * dropped. The first match in earnedList wins for each catalog badge.
     */
    private fun mergeBadges(catalogBadges: List<Badge>, earnedList: List<Badge>): List<Badge> {
        // Each catalog badge scans the whole earned list. For example, an earned record with
        // timesEarned 0 falls back to the catalog count raised to at least 1, so a catalog count
        // of 0 shows as 1.
        return catalogBadges.map { catalogBadge ->
            val earned = earnedList.find { isBadgeMatch(catalogBadge, it) }
            // A badge that the catalog already marks as earned stays earned even with no user
            // record.
            if (earned != null || catalogBadge.earned) {
                catalogBadge.copy(
                    earned = true,
                    earnedAt = earned?.earnedAt ?: catalogBadge.earnedAt,
                    earnedAtHuman = earned?.earnedAtHuman ?: catalogBadge.earnedAtHuman,
                    timesEarned = earned?.timesEarned?.takeIf { it > 0 } ?: catalogBadge.timesEarned.coerceAtLeast(1)
                )
            } else {
                catalogBadge
            }
        }
    }

    /**
     * User records come first, so mergeBadges' find prefers their earnedAt and counts. Catalog
     * badges already flagged earned are appended only as a fallback source.
     */
    private fun earnedBadges(
        catalog: BadgeResponse?,
        userBadges: UserBadgesResponse?,
    ): List<Badge> =
        (userBadges?.badges.orEmpty() + (catalog?.badges.orEmpty().filter { it.earned }))

    /**
     * Returns without touching state when there is no snapshot or its catalog is empty, so the
     * spinner stays until a network load ends.
     */
    private fun showCachedBadges() {
        viewModelScope.launch {
            val cached = badgeRepository.getCachedSnapshot() ?: return@launch
            val catalogBadges = cached.catalog?.badges.orEmpty()
            if (catalogBadges.isEmpty()) return@launch
            val merged = mergeBadges(
                catalogBadges = catalogBadges,
                earnedList = earnedBadges(cached.catalog, cached.userBadges)
            )
            // Cached data fills the screen only while no badges are shown. A network result that
            // lands first is never replaced by the older snapshot.
            _uiState.update { state ->
                if (state.badges.isNotEmpty()) {
                    state
                } else {
                    state.copy(
                        badges = merged,
                        stats = state.stats ?: cached.stats?.stats,
                        isLoading = false
                    )
                }
            }
        }
    }

    /**
     * The default of true applies only to outside callers. Init, refresh and filterByCategory all
     * pass false.
     */
    fun loadBadges(useCache: Boolean = true) {
        loadBadgesJob?.cancel()
        loadBadgesJob = viewModelScope.launch {
            // The spinner shows only on an empty list; a refresh keeps current badges on screen.
            _uiState.update { it.copy(isLoading = it.badges.isEmpty(), error = null) }
            try {
                // All three requests run concurrently. If one throws, coroutineScope cancels the
                // others and the outer catch handles it.
                val (badgesResult, userBadgesResult, statsResult) = coroutineScope {
                    // The category is read when this child starts, so filterByCategory must store
                    // the new category before it calls this method.
                    val badgesDeferred = async {
                        badgeRepository.getBadges(
                            category = _uiState.value.selectedCategory,
                            useCache = useCache
                        )
                    }
                    val earnedDeferred = async { badgeRepository.getUserBadges() }
                    val statsDeferred = async { badgeRepository.getBadgeStats() }
                    Triple(badgesDeferred.await(), earnedDeferred.await(), statsDeferred.await())
                }

                // A failed catalog request gives an empty list here, so merged is empty too.
                val catalogBadges = badgesResult.getOrNull()?.badges.orEmpty()
                val merged = mergeBadges(
                    catalogBadges = catalogBadges,
                    earnedList = earnedBadges(
                        catalog = badgesResult.getOrNull(),
                        userBadges = userBadgesResult.getOrNull()
                    )
                )
                // Only a catalog failure produces an error message; user-badge and stats failures
                // leave earlier values. Non-Exception throwables are wrapped because handleError
                // takes an Exception.
                val errorMessage = badgesResult.exceptionOrNull()
                    ?.let { ErrorHandler.handleError(it as? Exception ?: Exception(it)).message }

                // For example, a first load that fails with nothing on screen leaves badges empty
                // and shows the error. A refresh that fails while 10 badges are shown keeps those
                // 10 and clears the error. A successful but empty catalog replaces the shown
                // badges with an empty list, again without an error.
                _uiState.update { state ->
                    val nextBadges = if (badgesResult.isFailure && state.badges.isNotEmpty()) {
                        state.badges
                    } else {
                        merged
                    }
                    state.copy(
                        badges = nextBadges,
                        stats = statsResult.getOrNull()?.stats ?: state.stats,
                        isLoading = false,
                        error = if (state.badges.isNotEmpty() && catalogBadges.isEmpty()) null else errorMessage
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cleared ViewModel is not reported as a load
                // error.
                throw e
            } catch (e: Exception) {
                // Reached only when a repository call throws instead of returning a failed Result.
                // Badges already on screen suppress the message.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        error = if (state.badges.isNotEmpty()) {
                            null
                        } else {
                            ErrorHandler.handleError(e).message
                        }
                    )
                }
            }
        }
    }

    /**
     * Writes categories only on success; failures are just logged and leave the earlier categories
     * in place.
     */
    fun loadBadgesByCategory() {
        viewModelScope.launch {
            try {
                val result = badgeRepository.getBadgesByCategory()
                result.onSuccess { response ->
                    _uiState.value = _uiState.value.copy(categories = response.categories)
                }.onFailure { exception ->
                    Napier.e("Failed to load badge categories", exception)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.e("Error loading badge categories", e)
            }
        }
    }

    /** Top badge earners on the server, for the leaderboard. */
    fun loadLeaderboard() {
        viewModelScope.launch {
            // Only a failed Result is handled here; there is no catch around this call, unlike the
            // other loaders.
            badgeRepository.getBadgeLeaderboard()
                .onSuccess { response -> _uiState.update { it.copy(leaderboard = response.leaderboard) } }
                .onFailure { exception -> Napier.e("Failed to load badge leaderboard", exception) }
        }
    }

    fun loadBadgeStats() {
        viewModelScope.launch {
            // Every path below clears isStatsLoading. loadBadges can also write stats, and
            // whichever finishes last wins.
            _uiState.value = _uiState.value.copy(isLoadingStats = true)

            // Stats from here and from loadBadges both overwrite state.stats, but only this method
            // clears it on nothing; a failure keeps the previous stats.
            try {
                val result = badgeRepository.getBadgeStats()
                result.onSuccess { response ->
                    _uiState.value = _uiState.value.copy(
                        stats = response.stats,
                        isLoadingStats = false
                    )
                }.onFailure { exception ->
                    _uiState.value = _uiState.value.copy(isLoadingStats = false)
                    Napier.e("Failed to load badge stats", exception)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoadingStats = false)
                Napier.e("Error loading badge stats", e)
            }
        }
    }

    fun checkForUnnotifiedBadges() {
        viewModelScope.launch {
            try {
                // A successful result replaces the whole list, dropping any badges that
                // observeNewBadges appended before it arrived.
                val result = badgeRepository.getUnnotifiedBadges()
                result.onSuccess { response ->
                    _uiState.value = _uiState.value.copy(
                        unnotifiedBadges = response.badges
                    )
                }.onFailure { exception ->
                    Napier.e("Failed to load unnotified badges", exception)
                }
            } catch (e: Exception) {
                Napier.e("Error loading unnotified badges", e)
            }
        }
    }

    fun markBadgesAsNotified(badgeIds: List<Int>) {
        viewModelScope.launch {
            try {
                // The local list is trimmed only after the server confirms. Filtering by id
                // removes every copy, including duplicates appended by observeNewBadges.
                val result = badgeRepository.markBadgesNotified(badgeIds)
                result.onSuccess { response ->
                    Napier.d("Marked ${response.markedCount} badges as notified")

                    // Remove from unnotified list
                    val updatedUnnotified = _uiState.value.unnotifiedBadges.filter {
                        it.id !in badgeIds
                    }

                    _uiState.value = _uiState.value.copy(
                        unnotifiedBadges = updatedUnnotified
                    )
                }.onFailure { exception ->
                    Napier.e("Failed to mark badges as notified", exception)
                }
            } catch (e: Exception) {
                Napier.e("Error marking badges as notified", e)
            }
        }
    }

    /**
     * Selecting the same category again, null included, does nothing and starts no request.
     */
    fun filterByCategory(category: String?) {
        // Reload only when the category actually changes, bypassing the cache.
        if (_uiState.value.selectedCategory != category) {
            _uiState.value = _uiState.value.copy(selectedCategory = category)
            loadBadges(useCache = false)
        }
    }

    /**
     * Only stores the choice; no reload is started here.
     */
    fun setSortOrder(sortOrder: BadgeSortOrder) {
        _uiState.value = _uiState.value.copy(sortOrder = sortOrder)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * loadBadges already requests stats, so a refresh fetches stats twice and whichever reply
     * lands last is kept.
     */
    fun refresh() {
        loadBadges(useCache = false)
        loadBadgeStats()
        checkForUnnotifiedBadges()
    }

    private fun observeNewBadges() {
        viewModelScope.launch {
            // Collects for the lifetime of viewModelScope, so the listener stops only when the
            // ViewModel is cleared.
            badgeRepository.observeNewBadges().collect { newBadges ->
                if (newBadges.isNotEmpty()) {
                    // New badges are appended without removing duplicates. Empty emissions are
                    // ignored.
                    val updatedUnnotified = _uiState.value.unnotifiedBadges + newBadges
                    _uiState.value = _uiState.value.copy(
                        unnotifiedBadges = updatedUnnotified
                    )
                }
            }
        }
    }
}
