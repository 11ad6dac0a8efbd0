/*
 * Keeps the user's custom book lists in the local SQLDelight database and mirrors them to the
 * backend through BookApi. The mutating methods write only to local tables, on
 * Dispatchers.Default, and deletions mark rows rather than removing them so they can be pushed
 * later. pushPendingChanges sends pending lists first, then pending items, and purges rows or
 * marks them synced only after the matching API call succeeds. pullRemote then copies in the
 * server's lists and items, leaves alone anything still waiting for a push, and reports whether
 * every request succeeded. The observe methods expose queries as flows that emit again when the
 * tables change.
 */
package com.draroren.librarian.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.AddUserListItemRequest
import com.draroren.librarian.data.remote.dto.CreateUserListRequest
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.db.User_list
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.UserBookList
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlin.coroutines.cancellation.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Random UUID in string form, used as the id of each list created locally, so ids exist before the
 * backend has seen the list.
 */
@OptIn(ExperimentalUuidApi::class)
private fun newId(): String = Uuid.random().toString()

/**
 * SQLDelight implementation of [BookListRepository] for custom user book lists.
 *
 * Synchronization strategy:
 * 1. Write-through: every mutation writes to SQLDelight immediately.
 * 2. Sync: pending rows are pushed to the backend.
 * 3. Pull remote: lists and list items are reconciled with the server,
 *    except rows that are still pending a push, which are skipped.
 * 4. Failures are logged and the rows remain pending for a later retry.
 *
 * @property database The SQLDelight database instance.
 * @property bookDatabase Book lookup database used to resolve the books in a list.
 * @property bookApi The backend client used to mirror list state remotely.
 */
class BookListRepositoryImpl(
    internal val database: LibrarianDatabase,
    internal val bookDatabase: BookDatabase,
    internal val bookApi: BookApi,
) : BookListRepository {
    override fun observeLists(): Flow<List<UserBookList>> {
        return database.userListsQueries.selectAllLists()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { row -> row.toDomain() } }
            .flowOn(Dispatchers.Default)
    }

    /**
     * A list holds library books and catalog books added from browse; ids not in the library are
     * looked up among the cached catalog books and then in the catalog.
     */
    override fun observeBooksInList(listId: String): Flow<List<Book>> {
        // Item rows are handed to observeBooksInListTransform, which turns each emitted row list
        // into books; flowOn moves that work and its book lookups off the collector's dispatcher.
        return observeBooksInListTransform(
            database.userListsQueries.selectItemsForList(listId)
                .asFlow()
                .mapToList(Dispatchers.Default),
        ).flowOn(Dispatchers.Default)
    }

    override fun observeListIdsForBook(bookId: Int): Flow<Set<String>> {
        // bookId is widened to Long to match the column, and toSet drops any id the query returns
        // more than once.
        return database.userListsQueries.selectListIdsForBook(bookId.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.toSet() }
    }

    override suspend fun ensureDefaultReadQueueList(defaultName: String) {
        withContext(Dispatchers.Default) {
            // Calling this again does nothing once any default row exists, so a later call with a
            // different defaultName keeps the first name.
            val existingDefault = database.userListsQueries.selectDefaultList().executeAsOneOrNull()
            if (existingDefault != null) {
                return@withContext
            }

            val now = PlatformTime.currentTimeMillis()
            val generatedId = newId()

            database.userListsQueries.insertList(
                id = generatedId,
                name = defaultName,
                is_default = 1,
                created_at = now,
                updated_at = now,
            )
        }
    }

    override suspend fun createList(name: String): UserBookList {
        return withContext(Dispatchers.Default) {
            val generatedId = newId()
            val now = PlatformTime.currentTimeMillis()

            database.userListsQueries.insertList(
                id = generatedId,
                name = name,
                is_default = 0,
                created_at = now,
                updated_at = now,
            )

            // Reads the row back so the caller gets what was actually stored; executeAsOne throws
            // if no row is found.
            database.userListsQueries.selectListById(generatedId).executeAsOne().toDomain()
        }
    }

    override suspend fun renameList(id: String, name: String) {
        withContext(Dispatchers.Default) {
            // Stamps local time; pullRemote later replaces the name only when the server's
            // updatedAt is strictly greater.
            database.userListsQueries.updateListName(
                name = name,
                updated_at = PlatformTime.currentTimeMillis(),
                id = id,
            )
        }
    }

    override suspend fun deleteList(id: String) {
        withContext(Dispatchers.Default) {
            // An unknown id returns without writing anything.
            val existing = database.userListsQueries.selectListById(id).executeAsOneOrNull()
                ?: return@withContext
            // The default list can't be deleted.
            if (existing.is_default == 1L) return@withContext

            // Marks the row instead of removing it, so pushPendingChanges can send the delete and
            // purge the row afterwards.
            database.userListsQueries.markListDeleted(
                updated_at = PlatformTime.currentTimeMillis(),
                id = id,
            )
        }
    }

    override suspend fun addBookToList(listId: String, bookId: Int) {
        withContext(Dispatchers.Default) {
            // Only the local row is written; the backend learns of it on the next
            // pushPendingChanges.
            database.userListsQueries.insertListItem(
                list_id = listId,
                book_id = bookId.toLong(),
                added_at = PlatformTime.currentTimeMillis(),
            )
        }
    }

    override suspend fun removeBookFromList(listId: String, bookId: Int) {
        withContext(Dispatchers.Default) {
            // Marks the item rather than deleting it; the row is purged once removeListItem
            // succeeds during a push.
            database.userListsQueries.markListItemDeleted(
                list_id = listId,
                book_id = bookId.toLong(),
            )
        }
    }

    override suspend fun addBooksToList(listId: String, bookIds: List<Int>) {
        withContext(Dispatchers.Default) {
            // The transaction groups all inserts, so an exception rolls back the whole batch; an
            // empty bookIds writes nothing.
            database.transaction {
                // One timestamp for the batch, so every added_at in it is equal.
                val now = PlatformTime.currentTimeMillis()
                for (bookId in bookIds) {
                    database.userListsQueries.insertListItem(
                        list_id = listId,
                        book_id = bookId.toLong(),
                        added_at = now,
                    )
                }
            }
        }
    }

    override suspend fun pushPendingChanges() {
        withContext(Dispatchers.Default) {
            // Lists are pushed before their items.
            val pendingLists = database.userListsQueries.selectPendingSyncLists().executeAsList()
            // Each list is tried on its own: a failure is logged and the loop moves on, and the
            // row stays pending for the next call.
            for (list in pendingLists) {
                try {
                    if (list.deleted == 1L) {
                        // getOrThrow turns a failed Result into an exception, so the local purge
                        // below runs only after the backend confirms the delete.
                        bookApi.deleteList(list.id).getOrThrow()
                        // Once the remote delete succeeds, drop the list's
                        // items and then the list itself locally.
                        database.userListsQueries.purgeListItemsForList(list.id)
                        database.userListsQueries.purgeList(list.id)
                    } else {
                        // Every non-deleted pending list goes through createList with its full
                        // state, its local id sent as stringId.
                        bookApi.createList(
                            CreateUserListRequest(
                                stringId = list.id,
                                name = list.name,
                                isDefault = list.is_default == 1L,
                                createdAt = list.created_at,
                                updatedAt = list.updated_at,
                            ),
                        ).getOrThrow()
                        // Marked synced only after createList succeeded.
                        database.userListsQueries.markListSynced(list.id)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Napier.w("Failed to push list ${list.id}", e, "BookListRepositoryImpl")
                }
            }

            // Queried after the list loop, so items purged along with their deleted lists are no
            // longer returned.
            val pendingItems = database.userListsQueries.selectPendingSyncListItems().executeAsList()
            for (item in pendingItems) {
                try {
                    if (item.deleted == 1L) {
                        // book_id is stored as Long and narrowed to Int for the API.
                        bookApi.removeListItem(item.list_id, item.book_id.toInt()).getOrThrow()
                        database.userListsQueries.purgeListItem(item.list_id, item.book_id)
                    } else {
                        bookApi.addListItem(
                            item.list_id,
                            AddUserListItemRequest(
                                bookId = item.book_id.toInt(),
                                addedAt = item.added_at,
                            ),
                        ).getOrThrow()
                        // As with lists, an item is marked synced only after the server accepted
                        // it.
                        database.userListsQueries.markListItemSynced(item.list_id, item.book_id)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Napier.w("Failed to push list item ${item.list_id}/${item.book_id}", e, "BookListRepositoryImpl")
                }
            }
        }
    }

    override suspend fun pullRemote(): Boolean {
        // Returns true only when the list request and every per-list item request succeed; any
        // other exception is logged and yields false.
        return withContext(Dispatchers.Default) {
            try {
                val response = bookApi.getLists().getOrThrow()
                val remoteLists = response.lists
                val remoteListIds = remoteLists.map { it.id }.toSet()

                val localLists = database.userListsQueries.selectAllLists().executeAsList()
                val localListById = localLists.associateBy { it.id }

                // Lists with local changes that haven't been pushed yet are left alone.
                val pendingListIds = database.userListsQueries.selectPendingSyncLists()
                    .executeAsList()
                    .map { it.id }
                    .toSet()

                // Example: local A, B, C; remote A, D; pending C. B is purged, C is kept because
                // it awaits a push, D is inserted below and A may be updated.
                val removedLists = localLists.filter {
                    !remoteListIds.contains(it.id) && it.id !in pendingListIds
                }
                for (removed in removedLists) {
                    // Child items first, then the list itself.
                    database.userListsQueries.purgeListItemsForList(removed.id)
                    database.userListsQueries.purgeList(removed.id)
                }

                var allItemsSucceeded = true
                for (remote in remoteLists) {
                    // Pending lists are skipped entirely, fields and items alike, so unsent local
                    // edits are not overwritten.
                    if (remote.id in pendingListIds) continue
                    val local = localListById[remote.id]
                    if (local == null) {
                        database.userListsQueries.insertList(
                            id = remote.id,
                            name = remote.name,
                            is_default = if (remote.isDefault) 1L else 0L,
                            created_at = remote.createdAt,
                            updated_at = remote.updatedAt,
                        )
                        // A row copied from the server is marked synced at once so the next push
                        // does not send it back.
                        database.userListsQueries.markListSynced(remote.id)
                    } else if (remote.updatedAt > local.updated_at) {
                        // The server wins only when its updatedAt is strictly newer: remote 200
                        // over local 150 replaces the name, equal timestamps keep the local row.
                        // Only name and updated_at are copied, not is_default.
                        database.userListsQueries.updateListName(
                            name = remote.name,
                            updated_at = remote.updatedAt,
                            id = remote.id,
                        )
                        database.userListsQueries.markListSynced(remote.id)
                    }

                    // Items are pulled for every non-pending remote list, including lists inserted
                    // just above; a failed item request makes the result false but the other lists
                    // are still processed.
                    if (!pullRemoteItemsForList(remote.id, pendingListIds)) {
                        allItemsSucceeded = false
                    }
                }

                allItemsSucceeded
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Napier.w("Failed to pull remote lists", e, "BookListRepositoryImpl")
                false
            }
        }
    }

    /**
     * Reconcile one list's items against the backend response for that list.
     *
     * @return True when the list is still pending a push or its items were
     * reconciled, false when the request failed.
     */
    private suspend fun pullRemoteItemsForList(listId: String, pendingListIds: Set<String>): Boolean {
        // A pending list counts as success, so it never makes pullRemote return false.
        if (listId in pendingListIds) return true

        return try {
            // One request per list; on failure the catch logs it and returns false before any
            // local row is changed.
            val remoteItems = bookApi.getListItems(listId).getOrThrow().items
            val remoteBookIds = remoteItems.map { it.bookId }.toSet()

            val localItems = database.userListsQueries.selectItemsForList(listId).executeAsList()
            // Narrowed from Long to Int to compare with the server's Int book ids.
            val localBookIds = localItems.map { it.book_id.toInt() }.toSet()

            // All pending items are loaded, then filtered to this list in memory.
            val pendingItemBookIds = database.userListsQueries.selectPendingSyncListItems()
                .executeAsList()
                .filter { it.list_id == listId }
                .map { it.book_id.toInt() }
                .toSet()

            // Example: local {1, 2}, remote {2, 3}, pending {1}. Book 1 survives because it awaits
            // a push, book 2 matches, and only book 3 is inserted below.
            for (removed in localItems.filter { it.book_id.toInt() !in remoteBookIds && it.book_id.toInt() !in pendingItemBookIds }) {
                database.userListsQueries.purgeListItem(listId, removed.book_id)
            }

            for (remoteItem in remoteItems) {
                if (remoteItem.bookId in localBookIds || remoteItem.bookId in pendingItemBookIds) continue
                database.userListsQueries.insertListItem(
                    list_id = listId,
                    book_id = remoteItem.bookId.toLong(),
                    added_at = remoteItem.addedAt,
                )
                // Marked synced because the item came from the server.
                database.userListsQueries.markListItemSynced(listId, remoteItem.bookId.toLong())
            }

            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.w("Failed to pull remote items for list $listId", e, "BookListRepositoryImpl")
            false
        }
    }

    // Any is_default other than 1 maps to false.
    internal fun User_list.toDomain(): UserBookList {
        return UserBookList(
            id = id,
            name = name,
            isDefault = is_default == 1L,
            createdAt = created_at,
            updatedAt = updated_at,
        )
    }
}
