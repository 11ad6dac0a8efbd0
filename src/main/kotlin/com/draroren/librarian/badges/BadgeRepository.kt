package com.draroren.librarian.badges

import kotlinx.coroutines.flow.Flow

/**
 * Repository for the user's badge state and progress.
 */
interface BadgeRepository {
  /**
   * Exposed as a Flow; collect it to observe the state as it changes.
   */
  val state: Flow<UserBadgesState>
  suspend fun applyEarned(earned: List<EarnedBadge>)
  suspend fun updateProgress(progress: List<BadgeProgress>)
}
