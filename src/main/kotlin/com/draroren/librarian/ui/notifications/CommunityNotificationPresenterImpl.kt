/*
 * Shows a local notification for each community notification that communityNotificationContent can
 * render, skipping those it returns null for.
 */
package com.draroren.librarian.ui.notifications

import com.draroren.librarian.data.remote.dto.UserNotificationDto
import com.draroren.librarian.domain.community.CommunityNotificationPresenter
import com.draroren.librarian.domain.service.NotificationService

class CommunityNotificationPresenterImpl(
    private val notificationService: NotificationService
) : CommunityNotificationPresenter {

    override fun present(notifications: List<UserNotificationDto>) {
        notifications.forEach { notification ->
            val (title, body) = communityNotificationContent(notification) ?: return@forEach
            // The community_ prefix keeps these ids apart from message_ ids; the same notification
            // id always maps to the same device id.
            notificationService.showCommunityNotification(
                id = "community_${notification.id}",
                title = title,
                body = body
            )
        }
    }
}
