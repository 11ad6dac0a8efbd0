package com.draroren.librarian.ui.notifications

import com.draroren.librarian.domain.community.HistoryEntry

/** The message-body text a notification should show: subject line + body. */
fun messageNotificationText(message: HistoryEntry): String =
    listOfNotNull(
        message.subject?.takeIf { it.isNotBlank() },
        message.body.takeIf { it.isNotBlank() }
    ).joinToString("\n")
