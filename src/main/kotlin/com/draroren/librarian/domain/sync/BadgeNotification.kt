package com.draroren.librarian.domain.sync

/**
 * Represents a badge issuance to be shown as a notification.
 */
data class BadgeNotification(val name: String, val icon: String?)
