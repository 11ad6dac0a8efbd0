/*
 * Keeps community history entries in the local SQLDelight database, scoped by server key, and
 * converts rows to and from domain HistoryEntry values. observe turns a select query into a Flow
 * that re-runs and re-maps each time the table changes, working on Dispatchers.Default. upsert
 * writes a batch of entries in one transaction, while markMessageRead and unreadMessageCount act
 * directly on stored rows. Enums are stored by their names and read back with valueOf.
 */
package com.draroren.librarian.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.draroren.librarian.db.History_entry
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.community.CommunityHistoryStore
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Community history kept in the local database, keyed by server.
 * [observe] emits the stored entries for one direction whenever the table changes.
 */
class DatabaseCommunityHistoryStore(private val database: LibrarianDatabase) : CommunityHistoryStore {

    /**
     * Getter, so communityHistoryQueries is read from the database on every access.
     */
    private val queries get() = database.communityHistoryQueries

    /**
     * The direction column holds the enum name, so the query filters on direction.name.
     */
    override fun observe(serverKey: String, direction: HistoryDirection): Flow<List<HistoryEntry>> =
        queries.selectHistory(serverKey, direction.name)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toEntry() } }
            .flowOn(Dispatchers.Default)

    override fun upsert(serverKey: String, entries: List<HistoryEntry>) {
        // An empty batch returns early and opens no transaction.
        if (entries.isEmpty()) return
        // The whole batch runs in one transaction, so an exception from any upsertEntry rolls back
        // the rows written before it.
        queries.transaction {
            // Int ids are widened to Long for the database columns, and null ids stay null.
            entries.forEach { entry ->
                queries.upsertEntry(
                    server_key = serverKey,
                    kind = entry.kind.name,
                    direction = entry.direction.name,
                    remote_id = entry.remoteId.toLong(),
                    created_at = entry.createdAtMs,
                    subject = entry.subject,
                    body = entry.body,
                    counterpart_id = entry.counterpartId?.toLong(),
                    counterpart_name = entry.counterpartName,
                    book_id = entry.bookId?.toLong(),
                    book_title = entry.bookTitle,
                    read_at = entry.readAtMs,
                    reaction = entry.reaction,
                    reply = entry.reply,
                )
            }
        }
    }

    override fun markMessageRead(serverKey: String, remoteId: Int, readAtMs: Long) {
        queries.markMessageRead(readAtMs, serverKey, remoteId.toLong())
    }

    /**
     * executeAsOne expects exactly one count row, and the Long count is narrowed to Int.
     */
    override fun unreadMessageCount(serverKey: String): Int =
        queries.countUnreadMessages(serverKey).executeAsOne().toInt()

    /**
     * Reverses upsert's mapping by narrowing Long ids back to Int; valueOf throws on a stored kind
     * or direction name that the enum lacks.
     */
    private fun History_entry.toEntry() = HistoryEntry(
        kind = HistoryKind.valueOf(kind),
        direction = HistoryDirection.valueOf(direction),
        remoteId = remote_id.toInt(),
        createdAtMs = created_at,
        subject = subject,
        body = body,
        counterpartId = counterpart_id?.toInt(),
        counterpartName = counterpart_name,
        bookId = book_id?.toInt(),
        bookTitle = book_title,
        readAtMs = read_at,
        reaction = reaction,
        reply = reply,
    )
}
