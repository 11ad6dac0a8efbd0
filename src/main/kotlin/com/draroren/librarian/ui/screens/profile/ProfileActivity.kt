/*
 * One activity event held as display strings, defaulting to synced with no book id or position.
 */
package com.draroren.librarian.ui.screens.profile

data class ProfileActivity(
    val action: String,
    val bookTitle: String,
    val details: String,
    val timestamp: String,
    val dateLabel: String,
    val isSynced: Boolean = true,
    val bookId: String? = null,
    val positionMs: Long? = null
)
