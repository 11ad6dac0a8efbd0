package com.draroren.librarian.domain.service

/**
 * Shows system notifications. By default permission is granted and never asked for, and
 * community/message notifications show as plain ones.
 */
interface NotificationService {
    fun showNotification(title: String, message: String)

    fun isPermissionGranted(): Boolean = true

    fun requestPermissionIfNeeded() {}

    fun shouldShowPermissionFtue(): Boolean = false

    fun showCommunityNotification(id: String, title: String, body: String) = showNotification(title, body)

    fun showMessageNotification(id: String, title: String, body: String) = showNotification(title, body)
}
