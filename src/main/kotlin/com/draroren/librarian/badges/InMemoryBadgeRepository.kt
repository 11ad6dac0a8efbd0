/*
 * Holds the user's badge state in one MutableStateFlow and exposes it read-only as state. Each
 * update copies the current value and emits the result, so collectors see whole snapshots.
 */
package com.draroren.librarian.badges

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory [BadgeRepository]; state is lost when the process ends.
 */
class InMemoryBadgeRepository : BadgeRepository {

    private val mutableState = MutableStateFlow(UserBadgesState())

    override val state: Flow<UserBadgesState> = mutableState.asStateFlow()

    override suspend fun applyEarned(earned: List<EarnedBadge>) {
        // An empty list returns early, so no new state is emitted.
        if (earned.isEmpty()) return
        mutableState.emit(
            mutableState.value.copy(
                earned = mutableState.value.earned + earned.toList(),
                totalPoints = mutableState.value.totalPoints,
            ),
        )
    }

    override suspend fun updateProgress(progress: List<BadgeProgress>) {
        // Replace by id — stable behaviour regardless of list
        // ordering.
        val byId = mutableState.value.inProgress.associateBy { it.id }.toMutableMap()
        for (entry in progress) {
            // Existing ids keep their map position and take the new entry, and new ids are
            // appended: [A, B] with [B', C] becomes [A, B', C].
            byId[entry.id] = entry
        }
        mutableState.emit(mutableState.value.copy(inProgress = byId.values.toList()))
    }
}
