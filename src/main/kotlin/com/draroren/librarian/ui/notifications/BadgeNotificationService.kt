/*
 * Turns earned badges into ready-to-show notifications and broadcasts them to collectors of
 * notifications. showBadgeEarned looks up the badge's definition, copies its fields into a
 * BadgeNotification and emits it; with no replay, late collectors miss earlier events.
 */
package com.draroren.librarian.ui.notifications

import com.draroren.librarian.badges.BadgeDefinitionsRegistry
import com.draroren.librarian.badges.EarnedBadge
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class BadgeNotificationService {
    /**
     * Holds up to eight undelivered notifications for slow collectors; a ninth drops the oldest,
     * so emit never suspends.
     */
    private val _notifications = MutableSharedFlow<BadgeNotification>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val notifications: Flow<BadgeNotification> = _notifications.asSharedFlow()

    suspend fun showBadgeEarned(earnedBadge: EarnedBadge) {
        // A badge id with no registered definition produces no notification.
        val definition = BadgeDefinitionsRegistry.get(earnedBadge.id) ?: return
        val notification = BadgeNotification(
            badge = earnedBadge,
            title = definition.title,
            description = definition.description,
            tier = definition.tier.name,
            category = definition.category.name,
            points = definition.points
        )
        _notifications.emit(notification)
    }
}
