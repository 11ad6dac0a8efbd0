package com.draroren.librarian.ui.notifications

import com.draroren.librarian.badges.BadgeNotificationBridge
import com.draroren.librarian.badges.EarnedBadge

/**
 * Concrete implementation of BadgeNotificationBridge.
 * Routes badge earned notifications to BadgeNotificationService for UI display.
 */
class BadgeNotificationBridgeImpl(
    private val notificationService: BadgeNotificationService
) : BadgeNotificationBridge {

    /**
     * Suspends until the service emits; a badge with no registry definition raises no
     * notification.
     */
    override suspend fun onBadgeEarned(earnedBadge: EarnedBadge) {
        notificationService.showBadgeEarned(earnedBadge)
    }
}
