package com.draroren.librarian.domain.community

/**
 * Presents a list of newly arrived messages in the delivery shape the user
 * chose.
 */
interface MessageNotificationPresenter {
    /** A list of newly received messages to surface. */
    fun present(messages: List<HistoryEntry>)
}
