package com.draroren.librarian.ui.util

import com.draroren.librarian.domain.service.NotificationService
import io.github.aakira.napier.Napier

/**
 * Desktop notification service that logs notifications via Napier.
 */
class DesktopNotificationService : NotificationService {
  // No system notification reaches the user here, so callers that fall back to in-app display
  // (badge awards) show theirs.
  override fun isPermissionGranted(): Boolean = false

  override fun showNotification(title: String, message: String) {
    // Nothing is shown to the user; title and message only reach the info log.
    Napier.i("[[NOTIFICATION]] $title: $message")
  }
}
