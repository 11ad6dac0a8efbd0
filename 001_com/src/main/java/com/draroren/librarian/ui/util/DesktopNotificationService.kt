package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.service.NotificationService
import io.github.aakira.napier.Napier

/**
 * Desktop notification service that logs notifications via Napier.
 */
class DesktopNotificationService : NotificationService {
  override fun showNotification(title: String, message: String) {
    // Nothing is shown to the user; title and message only reach the info log.
    Napier.i("[[NOTIFICATION]] $title: $message")
  }
}
