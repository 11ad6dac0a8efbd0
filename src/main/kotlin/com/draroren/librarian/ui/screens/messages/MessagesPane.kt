package com.draroren.librarian.ui.screens.messages

import com.draroren.librarian.domain.community.HistoryEntry

/**
 * Which pane the Messages screen is showing.
 */
sealed interface MessagesPane {
    /**
     * A data object is one shared instance with value-style equals and toString, so panes compare
     * cleanly.
     */
    data object List : MessagesPane
    data class Detail(val entry: HistoryEntry) : MessagesPane
    /**
     * Compose a message, optionally prefilled with a recipient (id and display
     * name) and a subject.
     */
    data class Compose(
        val recipientId: Int? = null,
        val recipientName: String? = null,
        val subject: String? = null,
    ) : MessagesPane
}
