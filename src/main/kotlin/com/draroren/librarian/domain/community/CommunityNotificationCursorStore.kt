/*
 * Reads and writes a Long cursor per server key, nullable on read.
 */
package com.draroren.librarian.domain.community

/** Per-server notification cursor. */
interface CommunityNotificationCursorStore {
    fun read(serverKey: String): Long?
    fun write(serverKey: String, cursor: Long)
}
