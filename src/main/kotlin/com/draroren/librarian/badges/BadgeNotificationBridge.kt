package com.draroren.librarian.badges

/**
 * Bridge invoked when a badge is earned.
 */
interface BadgeNotificationBridge {
  /**
   * Suspending, so callers must invoke it from a coroutine or another suspend function.
   */
  suspend fun onBadgeEarned(earnedBadge: EarnedBadge)
}
