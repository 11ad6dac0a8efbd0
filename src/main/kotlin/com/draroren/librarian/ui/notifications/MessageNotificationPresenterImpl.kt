package com.draroren.librarian.ui.notifications

import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.MessageNotificationPresenter
import com.draroren.librarian.domain.service.NotificationService
import com.draroren.librarian.ui.util.getString

/**
 * Raises a local device notification for each incoming private message.
 * Ids get a `message_` prefix, keeping them apart from `community_` ids.
 */
class MessageNotificationPresenterImpl(
    private val notificationService: NotificationService,
) : MessageNotificationPresenter {
    /**
     * Each message gets its own notification. Its id comes from remoteId, so the same remote
     * message always maps to the same id.
     */
    override fun present(messages: List<HistoryEntry>) {
        messages.forEach { message ->
            val senderName = message.counterpartName ?: getString("community_someone")
            notificationService.showMessageNotification(
                id = "message_${message.remoteId}",
                title = getString("messages_notify_title_fmt", senderName),
                body = messageNotificationText(message)
            )
        }
    }
}
