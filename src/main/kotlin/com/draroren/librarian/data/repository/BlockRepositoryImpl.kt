/*
 * Keeps the user's block list in a local SQLDelight table and reconciles it with the server
 * through BookApi. Every block method normalises its input and goes through insertBlocked, unblock
 * only flags a row, and observeBlocked re-emits the mapped rows as the table changes.
 * pushPendingChanges sends the rows the pending query returns, one at a time, and changes a local
 * row only after its server call succeeds. pullRemote makes the local set match the server's but
 * leaves pending rows untouched.
 */
@file:OptIn(kotlin.uuid.ExperimentalUuidApi::class)

package com.draroren.librarian.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.CreateBlockedEntityRequest
import com.draroren.librarian.db.Blocked_entity
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.model.BlockedEntity
import com.draroren.librarian.domain.model.BlockedEntityType
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Random UUID string used as the row id; push sends the same id as stringId, so local and remote
 * rows share one key.
 */
private fun newId(): String = Uuid.random().toString()

/**
 * SQLDelight-backed [BlockRepository] with a best-effort sync push and
 * a pull that reconciles local blocks with the server.
 */
class BlockRepositoryImpl(
    private val database: LibrarianDatabase,
    private val bookApi: BookApi,
) : BlockRepository {
    // Re-runs selectAllBlocked whenever the query reports a change, reads rows on
    // Dispatchers.Default and maps each to BlockedEntity.
    override fun observeBlocked(): Flow<List<BlockedEntity>> =
        database.userListsQueries
            .selectAllBlocked()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    override suspend fun blockBook(bookId: Int, title: String) {
        withContext(Dispatchers.Default) {
            // The value is the book id as text, which is what isBlocked compares with
            // book.id.toString(); the title only becomes the label.
            insertBlocked(BlockedEntityType.BOOK, bookId, bookId.toString(), title)
        }
    }

    override suspend fun blockAuthor(authorId: Int?, authorName: String) {
        withContext(Dispatchers.Default) {
            // The value is trimmed and lowercased to match the normalised author name in
            // isBlocked, and the label keeps the trimmed original case; a null authorId leaves
            // only the name match.
            insertBlocked(
                BlockedEntityType.AUTHOR,
                authorId,
                authorName.trim().lowercase(),
                authorName.trim()
            )
        }
    }

    override suspend fun blockSeries(seriesId: Int?, seriesName: String) {
        withContext(Dispatchers.Default) {
            insertBlocked(
                BlockedEntityType.SERIES,
                seriesId,
                seriesName.trim().lowercase(),
                seriesName.trim()
            )
        }
    }

    override suspend fun blockTag(tag: String) {
        withContext(Dispatchers.Default) {
            // Tags have no refId, so they match by value alone; "  Horror " is stored with value
            // "horror" and label "Horror".
            insertBlocked(
                BlockedEntityType.TAG,
                null,
                tag.trim().lowercase(),
                tag.trim()
            )
        }
    }

    /** Upsert one block, reviving a previously deleted row instead of duplicating. */
    private fun insertBlocked(
        type: BlockedEntityType,
        refId: Int?,
        value: String,
        label: String
    ) {
        // A blank value is dropped silently, so blocking an all-space name or tag does nothing.
        if (value.isBlank()) return
        val existing = database.userListsQueries
            .selectBlockedByTypeAndValueAnyDeleted(type.name, value)
            .executeAsOneOrNull()
        // A row with the same type and value, deleted or not, is reused by its id and given the
        // new refId, label and timestamp, so blocking again never adds a second row.
        if (existing != null) {
            // Bring a previously deleted row back to life.
            database.userListsQueries.reviveBlocked(
                entity_ref_id = refId?.toLong(),
                entity_label = label,
                created_at = PlatformTime.currentTimeMillis(),
                id = existing.id
            )
        } else {
            database.userListsQueries.insertBlocked(
                id = newId(),
                entity_type = type.name,
                entity_ref_id = refId?.toLong(),
                entity_value = value,
                entity_label = label,
                created_at = PlatformTime.currentTimeMillis()
            )
        }
    }

    // This only flags the row; it is purged in pushPendingChanges once the server accepts the
    // delete.
    override suspend fun unblock(id: String) {
        withContext(Dispatchers.Default) {
            database.userListsQueries.markBlockedDeleted(id)
        }
    }

    override suspend fun pushPendingChanges() {
        withContext(Dispatchers.Default) {
            val pending = database.userListsQueries.selectPendingSyncBlocked().executeAsList()
            for (row in pending) {
                try {
                    // For a deleted row the server delete must succeed before the local purge, so
                    // a failed call leaves the row in place for the next push.
                    if (row.deleted == 1L) {
                        bookApi.deleteBlock(row.id).getOrThrow()
                        database.userListsQueries.purgeBlocked(row.id)
                    } else {
                        bookApi.createBlock(
                            CreateBlockedEntityRequest(
                                stringId = row.id,
                                entityType = row.entity_type,
                                entityRefId = row.entity_ref_id?.toInt(),
                                entityValue = row.entity_value,
                                entityLabel = row.entity_label,
                                createdAt = row.created_at
                            )
                        ).getOrThrow()
                        database.userListsQueries.markBlockedSynced(row.id)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, rather than being logged
                    // like a failed row.
                    throw e
                } catch (e: Exception) {
                    // Stay pending so a later push retries.
                    Napier.w("Failed to push blocked entity ${row.id}", e, tag = "BlockRepositoryImpl")
                }
            }
        }
    }

    override suspend fun pullRemote(): Boolean = withContext(Dispatchers.Default) {
        try {
            val response = bookApi.getBlocks().getOrThrow()
            val remoteIds = response.blocks.map { it.id }.toSet()
            // Purges and inserts run in one transaction, so if any statement throws, none of them
            // apply.
            database.transaction {
                val local = database.userListsQueries.selectAllBlocked().executeAsList()
                val localById = local.associateBy { it.id }

                // Pending rows are skipped in both directions. With remote {a, b}, local {a, c}
                // and pending {c}, c is kept, b is inserted and a is untouched.
                val pendingIds = database.userListsQueries
                    .selectPendingSyncBlocked().executeAsList()
                    .map { it.id }
                    .toSet()

                // Purge local blocks the server no longer has, unless they are
                // still waiting to be pushed.
                local
                    .filterNot { it.id in remoteIds || it.id in pendingIds }
                    .forEach { database.userListsQueries.purgeBlocked(it.id) }

                // Insert any remote blocks we don't have locally.
                response.blocks
                    .filterNot { it.id in localById || it.id in pendingIds }
                    .forEach { dto ->
                        database.userListsQueries.insertBlocked(
                            id = dto.id,
                            entity_type = dto.entityType,
                            entity_ref_id = dto.entityRefId?.toLong(),
                            entity_value = dto.entityValue,
                            entity_label = dto.entityLabel,
                            created_at = dto.createdAt
                        )
                        // Rows copied from the server are marked synced at once because they
                        // already exist there.
                        database.userListsQueries.markBlockedSynced(dto.id)
                    }
            }
            // Returns true only when the fetch and the whole transaction finished; any other
            // exception is logged and gives false.
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to pull remote blocked entities", e, tag = "BlockRepositoryImpl")
            false
        }
    }

    // entity_type must be the exact name of a BlockedEntityType constant, as written with
    // type.name, because valueOf throws IllegalArgumentException for any other string.
    private fun Blocked_entity.toDomain(): BlockedEntity = BlockedEntity(
        id = id,
        type = BlockedEntityType.valueOf(entity_type),
        refId = entity_ref_id?.toInt(),
        value = entity_value,
        label = entity_label,
        createdAt = created_at
    )
}
