package com.draroren.librarian.data.repository

import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.community.CommunityNotificationCursorStore

/**
 * Stores the community notification cursor per server in the preferences table.
 * [read] returns null when no row exists or the stored value is not a number.
 */
class DatabaseCommunityNotificationCursorStore(private val database: LibrarianDatabase) :
    CommunityNotificationCursorStore {

    override fun read(serverKey: String): Long? =
        database.preferencesQueries.selectByKey(key(serverKey))
            .executeAsOneOrNull()?.value_?.toLongOrNull()

    override fun write(serverKey: String, cursor: Long) {
        // Stored as text; read parses it back with toLongOrNull.
        database.preferencesQueries.insertOrReplace(key(serverKey), cursor.toString())
    }

    /**
     * The prefix keeps these rows apart from other preferences; server key "a" is stored under
     * "community_notification_cursor:a".
     */
    private fun key(serverKey: String) = "$KEY_PREFIX$serverKey"

    private companion object {
        const val KEY_PREFIX = "community_notification_cursor:"
    }
}
