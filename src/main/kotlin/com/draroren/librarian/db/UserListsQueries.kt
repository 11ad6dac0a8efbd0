/*
 * Runs SQL against three SQLite tables through a SQLDelight SqlDriver: user lists, the books in
 * each list, and blocked entities. Reads return Query objects that map each cursor row through a
 * caller's lambda or a row-class constructor, and they re-run for observers when their table is
 * reported changed. Every write runs one statement and then calls notifyQueries with the single
 * table it touched, which is what wakes those observers. Rows carry a deleted flag and a
 * sync_status of 'PENDING_SYNC' or 'SYNCED': local edits set the first, the mark…Synced methods
 * set the second, and the purge methods remove rows outright.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these writes
 * into one transaction, such as purgeListItemsForList followed by purgeList. The driver passed in
 * is shared by every query and write below.
 */
public class UserListsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns live lists only (deleted = 0). The default list comes first because is_default DESC
   * puts 1 before 0, and the rest sort by name ignoring case: rows ("b",0), ("A",0), ("Z",1) come
   * back as Z, A, b. Columns are read by position 0..6 in SELECT order, and !! throws if any of
   * them is NULL.
   */
  public fun <T : Any> selectAllLists(mapper: (
    id: String,
    name: String,
    is_default: Long,
    created_at: Long,
    updated_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(-74152314, arrayOf("user_list"), driver, "UserLists.sq", "selectAllLists",
      "SELECT user_list.id, user_list.name, user_list.is_default, user_list.created_at, user_list.updated_at, user_list.sync_status, user_list.deleted FROM user_list WHERE deleted = 0 ORDER BY is_default DESC, name COLLATE NOCASE ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Runs the same query and builds each row with the User_list constructor, whose parameters take
   * the seven columns in the mapper's order.
   */
  public fun selectAllLists(): Query<User_list> = selectAllLists(::User_list)

  /**
   * Binds id through SelectListByIdQuery, which also filters deleted = 0, so a soft-deleted list
   * yields no row even though it stays in the table until purgeList.
   */
  public fun <T : Any> selectListById(id: String, mapper: (
    id: String,
    name: String,
    is_default: Long,
    created_at: Long,
    updated_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = SelectListByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectListById(id: String): Query<User_list> = selectListById(id, ::User_list)

  /**
   * LIMIT 1 caps the result at one row; an empty result means no live list is flagged with
   * is_default = 1.
   */
  public fun <T : Any> selectDefaultList(mapper: (
    id: String,
    name: String,
    is_default: Long,
    created_at: Long,
    updated_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(879063341, arrayOf("user_list"), driver, "UserLists.sq",
      "selectDefaultList",
      "SELECT user_list.id, user_list.name, user_list.is_default, user_list.created_at, user_list.updated_at, user_list.sync_status, user_list.deleted FROM user_list WHERE is_default = 1 AND deleted = 0 LIMIT 1")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectDefaultList(): Query<User_list> = selectDefaultList(::User_list)

  /**
   * Unlike the other list reads, this one has no deleted filter, so soft-deleted lists waiting to
   * be synced are returned alongside new and renamed ones. A row leaves this set once
   * markListSynced sets its sync_status to 'SYNCED'.
   */
  public fun <T : Any> selectPendingSyncLists(mapper: (
    id: String,
    name: String,
    is_default: Long,
    created_at: Long,
    updated_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(553431029, arrayOf("user_list"), driver, "UserLists.sq",
      "selectPendingSyncLists",
      "SELECT user_list.id, user_list.name, user_list.is_default, user_list.created_at, user_list.updated_at, user_list.sync_status, user_list.deleted FROM user_list WHERE sync_status = 'PENDING_SYNC'")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectPendingSyncLists(): Query<User_list> = selectPendingSyncLists(::User_list)

  /**
   * Returns the list's live items newest first, because SelectItemsForListQuery orders by added_at
   * DESC: added_at values 100, 300, 200 come back as 300, 200, 100. It does not check whether the
   * list itself is deleted.
   */
  public fun <T : Any> selectItemsForList(list_id: String, mapper: (
    list_id: String,
    book_id: Long,
    added_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = SelectItemsForListQuery(list_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectItemsForList(list_id: String): Query<User_list_item> =
      selectItemsForList(list_id, ::User_list_item)

  /**
   * Maps only column 0 (list_id), so the result is a plain Query<String>. Only items with deleted
   * = 0 count, and the deleted flag on the lists themselves is not consulted.
   */
  public fun selectListIdsForBook(book_id: Long): Query<String> = SelectListIdsForBookQuery(book_id)
      { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up one item by both keys with no deleted filter, so it also finds soft-deleted items;
   * the mapper's last argument, deleted, tells them apart.
   */
  public fun <T : Any> selectListItem(
    list_id: String,
    book_id: Long,
    mapper: (
      list_id: String,
      book_id: Long,
      added_at: Long,
      sync_status: String,
      deleted: Long,
    ) -> T,
  ): Query<T> = SelectListItemQuery(list_id, book_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectListItem(list_id: String, book_id: Long): Query<User_list_item> =
      selectListItem(list_id, book_id, ::User_list_item)

  /**
   * Returns soft-deleted items as well as new ones, so both additions and removals appear here
   * until markListItemSynced updates each row.
   */
  public fun <T : Any> selectPendingSyncListItems(mapper: (
    list_id: String,
    book_id: Long,
    added_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(-261089758, arrayOf("user_list_item"), driver, "UserLists.sq",
      "selectPendingSyncListItems",
      "SELECT user_list_item.list_id, user_list_item.book_id, user_list_item.added_at, user_list_item.sync_status, user_list_item.deleted FROM user_list_item WHERE sync_status = 'PENDING_SYNC'")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectPendingSyncListItems(): Query<User_list_item> =
      selectPendingSyncListItems(::User_list_item)

  /**
   * entity_ref_id is the one nullable column: getLong(2) is passed through without !!, matching
   * the Long? parameter. Rows sort by entity_type using the default binary collation, then by
   * entity_label ignoring case, so the labels "beta" and "Alpha" of one type come back as Alpha,
   * beta.
   */
  public fun <T : Any> selectAllBlocked(mapper: (
    id: String,
    entity_type: String,
    entity_ref_id: Long?,
    entity_value: String,
    entity_label: String,
    created_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(1550650525, arrayOf("blocked_entity"), driver, "UserLists.sq",
      "selectAllBlocked",
      "SELECT blocked_entity.id, blocked_entity.entity_type, blocked_entity.entity_ref_id, blocked_entity.entity_value, blocked_entity.entity_label, blocked_entity.created_at, blocked_entity.sync_status, blocked_entity.deleted FROM blocked_entity WHERE deleted = 0 ORDER BY entity_type ASC, entity_label COLLATE NOCASE ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAllBlocked(): Query<Blocked_entity> = selectAllBlocked(::Blocked_entity)

  /**
   * SelectBlockedByIdQuery has no deleted filter, so this also returns soft-deleted rows, unlike
   * selectListById.
   */
  public fun <T : Any> selectBlockedById(id: String, mapper: (
    id: String,
    entity_type: String,
    entity_ref_id: Long?,
    entity_value: String,
    entity_label: String,
    created_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = SelectBlockedByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectBlockedById(id: String): Query<Blocked_entity> = selectBlockedById(id,
      ::Blocked_entity)

  /**
   * Matches on entity_type and entity_value with deleted = 0. An empty result means there is no
   * live block for that pair, though a soft-deleted one may still exist.
   */
  public fun <T : Any> selectBlockedByTypeAndValue(
    entity_type: String,
    entity_value: String,
    mapper: (
      id: String,
      entity_type: String,
      entity_ref_id: Long?,
      entity_value: String,
      entity_label: String,
      created_at: Long,
      sync_status: String,
      deleted: Long,
    ) -> T,
  ): Query<T> = SelectBlockedByTypeAndValueQuery(entity_type, entity_value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectBlockedByTypeAndValue(entity_type: String, entity_value: String):
      Query<Blocked_entity> = selectBlockedByTypeAndValue(entity_type, entity_value,
      ::Blocked_entity)

  /**
   * Runs the same match with no deleted filter, so it also finds a soft-deleted row. That row's id
   * can be passed to reviveBlocked to restore it in place.
   */
  public fun <T : Any> selectBlockedByTypeAndValueAnyDeleted(
    entity_type: String,
    entity_value: String,
    mapper: (
      id: String,
      entity_type: String,
      entity_ref_id: Long?,
      entity_value: String,
      entity_label: String,
      created_at: Long,
      sync_status: String,
      deleted: Long,
    ) -> T,
  ): Query<T> = SelectBlockedByTypeAndValueAnyDeletedQuery(entity_type, entity_value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectBlockedByTypeAndValueAnyDeleted(entity_type: String, entity_value: String):
      Query<Blocked_entity> = selectBlockedByTypeAndValueAnyDeleted(entity_type, entity_value,
      ::Blocked_entity)

  /**
   * Includes deleted rows, so unblocks that have not yet been synced are returned too.
   */
  public fun <T : Any> selectPendingSyncBlocked(mapper: (
    id: String,
    entity_type: String,
    entity_ref_id: Long?,
    entity_value: String,
    entity_label: String,
    created_at: Long,
    sync_status: String,
    deleted: Long,
  ) -> T): Query<T> = Query(-932145588, arrayOf("blocked_entity"), driver, "UserLists.sq",
      "selectPendingSyncBlocked",
      "SELECT blocked_entity.id, blocked_entity.entity_type, blocked_entity.entity_ref_id, blocked_entity.entity_value, blocked_entity.entity_label, blocked_entity.created_at, blocked_entity.sync_status, blocked_entity.deleted FROM blocked_entity WHERE sync_status = 'PENDING_SYNC'")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectPendingSyncBlocked(): Query<Blocked_entity> =
      selectPendingSyncBlocked(::Blocked_entity)

  /**
   * Only five values are bound: the SQL fixes sync_status to 'PENDING_SYNC' and deleted to 0, so
   * every new list starts live and queued for sync. The returned QueryResult carries the row count
   * the driver reports for the statement.
   */
  public fun insertList(
    id: String,
    name: String,
    is_default: Long,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // The trailing 5 is the bound-parameter count and must match the number of ? placeholders in
    // the statement.
    val result = driver.execute(878813421, """
        |INSERT INTO user_list (id, name, is_default, created_at, updated_at, sync_status, deleted)
        |VALUES (?, ?, ?, ?, ?, 'PENDING_SYNC', 0)
        """.trimMargin(), 5) {
          // Indices start at 0 and rise in the order the ? placeholders appear, so the bind calls
          // must follow the column list: id, name, is_default, created_at, updated_at.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, is_default)
          bindLong(parameterIndex++, created_at)
          bindLong(parameterIndex++, updated_at)
        }
    // Emitting 'user_list' after the write makes every query listening on that table, such as
    // selectAllLists, re-run. Without it, observers would keep showing the rows from before the
    // insert.
    notifyQueries(878813421) { emit ->
      emit("user_list")
    }
    return result
  }

  /**
   * Parameters follow placeholder order rather than putting the key first: name and updated_at
   * fill the SET clause, and id fills the WHERE clause. A rename re-queues the list for sync; an
   * unknown id updates zero rows.
   */
  public fun updateListName(
    name: String,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-591218904, """
        |UPDATE user_list SET name = ?, updated_at = ?, sync_status = 'PENDING_SYNC' WHERE id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, updated_at)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-591218904) { emit ->
      emit("user_list")
    }
    return result
  }

  /**
   * Performs a soft delete: the row stays, flagged deleted = 1 and 'PENDING_SYNC', so reads that
   * filter on deleted = 0 drop it while selectPendingSyncLists still reports it. The list's rows
   * in user_list_item are not touched here.
   */
  public fun markListDeleted(updated_at: Long, id: String): QueryResult<Long> {
    val result = driver.execute(-719084456, """
        |UPDATE user_list SET deleted = 1, sync_status = 'PENDING_SYNC', updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, updated_at)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-719084456) { emit ->
      emit("user_list")
    }
    return result
  }

  /**
   * Removes the row outright, so the pending-sync read no longer sees it. Items belonging to the
   * list are handled separately by purgeListItemsForList.
   */
  public fun purgeList(id: String): QueryResult<Long> {
    val result = driver.execute(1641919283, """DELETE FROM user_list WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1641919283) { emit ->
      emit("user_list")
    }
    return result
  }

  /**
   * Changes only sync_status and leaves updated_at and deleted as they are, so a synced
   * soft-deleted list stays hidden but drops out of the pending set.
   */
  public fun markListSynced(id: String): QueryResult<Long> {
    val result = driver.execute(424768603, """
        |UPDATE user_list SET sync_status = 'SYNCED' WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(424768603) { emit ->
      emit("user_list")
    }
    return result
  }

  /**
   * Uses INSERT OR REPLACE: when the new row collides with an existing one on a unique key, the
   * old row is removed and this one is written. Re-adding a soft-deleted item therefore brings it
   * back with deleted = 0, a fresh added_at and 'PENDING_SYNC'.
   */
  public fun insertListItem(
    list_id: String,
    book_id: Long,
    added_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-138391136, """
        |INSERT OR REPLACE INTO user_list_item (list_id, book_id, added_at, sync_status, deleted)
        |VALUES (?, ?, ?, 'PENDING_SYNC', 0)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, list_id)
          bindLong(parameterIndex++, book_id)
          bindLong(parameterIndex++, added_at)
        }
    notifyQueries(-138391136) { emit ->
      emit("user_list_item")
    }
    return result
  }

  /**
   * Soft-deletes one item identified by its list_id and book_id pair. Unlike markListDeleted, no
   * timestamp changes, so added_at keeps the original add time.
   */
  public fun markListItemDeleted(list_id: String, book_id: Long): QueryResult<Long> {
    val result = driver.execute(384728645, """
        |UPDATE user_list_item SET deleted = 1, sync_status = 'PENDING_SYNC' WHERE list_id = ? AND book_id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, list_id)
          bindLong(parameterIndex++, book_id)
        }
    notifyQueries(384728645) { emit ->
      emit("user_list_item")
    }
    return result
  }

  /**
   * Hard-deletes a single item; zero rows are affected if the pair does not exist.
   */
  public fun purgeListItem(list_id: String, book_id: Long): QueryResult<Long> {
    val result = driver.execute(146657510, """DELETE FROM user_list_item WHERE list_id = ? AND book_id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, list_id)
          bindLong(parameterIndex++, book_id)
        }
    notifyQueries(146657510) { emit ->
      emit("user_list_item")
    }
    return result
  }

  /**
   * Deletes every item of the list in one statement, whatever its deleted flag or sync_status,
   * including items still pending sync.
   */
  public fun purgeListItemsForList(list_id: String): QueryResult<Long> {
    val result = driver.execute(-1336315910, """DELETE FROM user_list_item WHERE list_id = ?""", 1) {
          bindString(0, list_id)
        }
    notifyQueries(-1336315910) { emit ->
      emit("user_list_item")
    }
    return result
  }

  /**
   * Only sync_status changes, so selectPendingSyncListItems stops returning the item while its
   * deleted flag stays as it was.
   */
  public fun markListItemSynced(list_id: String, book_id: Long): QueryResult<Long> {
    val result = driver.execute(1291659470, """
        |UPDATE user_list_item SET sync_status = 'SYNCED' WHERE list_id = ? AND book_id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, list_id)
          bindLong(parameterIndex++, book_id)
        }
    notifyQueries(1291659470) { emit ->
      emit("user_list_item")
    }
    return result
  }

  /**
   * Uses INSERT OR IGNORE: on a constraint conflict nothing is written and the existing row,
   * including its deleted flag, is left as it is, so the reported row count is zero. entity_ref_id
   * may be null.
   */
  public fun insertBlocked(
    id: String,
    entity_type: String,
    entity_ref_id: Long?,
    entity_value: String,
    entity_label: String,
    created_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1593320643, """
        |INSERT OR IGNORE INTO blocked_entity (id, entity_type, entity_ref_id, entity_value, entity_label, created_at, sync_status, deleted)
        |VALUES (?, ?, ?, ?, ?, ?, 'PENDING_SYNC', 0)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, entity_type)
          // bindLong takes a nullable Long, so a null entity_ref_id is stored as SQL NULL.
          bindLong(parameterIndex++, entity_ref_id)
          bindString(parameterIndex++, entity_value)
          bindString(parameterIndex++, entity_label)
          bindLong(parameterIndex++, created_at)
        }
    notifyQueries(-1593320643) { emit ->
      emit("blocked_entity")
    }
    return result
  }

  /**
   * Restores a row in place by id: deleted goes back to 0 and sync_status to 'PENDING_SYNC', and
   * the ref id, label and created_at are overwritten. entity_type and entity_value stay unchanged.
   */
  public fun reviveBlocked(
    entity_ref_id: Long?,
    entity_label: String,
    created_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1994900191, """
        |UPDATE blocked_entity
        |SET entity_ref_id = ?, entity_label = ?, created_at = ?, sync_status = 'PENDING_SYNC', deleted = 0
        |WHERE id = ?
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, entity_ref_id)
          bindString(parameterIndex++, entity_label)
          bindLong(parameterIndex++, created_at)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1994900191) { emit ->
      emit("blocked_entity")
    }
    return result
  }

  /**
   * Performs a soft delete with no timestamp change; selectPendingSyncBlocked keeps reporting the
   * row until markBlockedSynced runs.
   */
  public fun markBlockedDeleted(id: String): QueryResult<Long> {
    val result = driver.execute(1121973424, """UPDATE blocked_entity SET deleted = 1, sync_status = 'PENDING_SYNC' WHERE id = ?""",
        1) {
          bindString(0, id)
        }
    notifyQueries(1121973424) { emit ->
      emit("blocked_entity")
    }
    return result
  }

  /**
   * Removes the row physically, so no deleted flag or sync status remains afterwards.
   */
  public fun purgeBlocked(id: String): QueryResult<Long> {
    val result = driver.execute(-1168483529, """DELETE FROM blocked_entity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1168483529) { emit ->
      emit("blocked_entity")
    }
    return result
  }

  /**
   * Sets only sync_status to 'SYNCED', which takes the row out of selectPendingSyncBlocked's
   * result.
   */
  public fun markBlockedSynced(id: String): QueryResult<Long> {
    val result = driver.execute(622704899, """UPDATE blocked_entity SET sync_status = 'SYNCED' WHERE id = ?""",
        1) {
          bindString(0, id)
        }
    notifyQueries(622704899) { emit ->
      emit("blocked_entity")
    }
    return result
  }

  /**
   * Parameterised reads need their own Query subclass because they hold bind values. The id is
   * stored here and bound only when execute runs, so each re-run after a notification uses the
   * same id. Listeners attach to the driver under 'user_list', the table name that the list writes
   * emit.
   */
  private inner class SelectListByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("user_list", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("user_list", listener = listener)
    }

    /**
     * The 1 is the parameter count, and bindString at index 0 fills the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-509431390,
        """SELECT user_list.id, user_list.name, user_list.is_default, user_list.created_at, user_list.updated_at, user_list.sync_status, user_list.deleted FROM user_list WHERE id = ? AND deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * toString combines the source file name and the query label.
     */
    override fun toString(): String = "UserLists.sq:selectListById"
  }

  /**
   * Listens on 'user_list_item', so it re-runs after item writes but not after list writes such as
   * markListDeleted.
   */
  private inner class SelectItemsForListQuery<out T : Any>(
    public val list_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("user_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("user_list_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2035944391,
        """SELECT user_list_item.list_id, user_list_item.book_id, user_list_item.added_at, user_list_item.sync_status, user_list_item.deleted FROM user_list_item WHERE list_id = ? AND deleted = 0 ORDER BY added_at DESC""",
        mapper, 1) {
      bindString(0, list_id)
    }

    override fun toString(): String = "UserLists.sq:selectItemsForList"
  }

  /**
   * Binds book_id as a Long into the only placeholder; the caller's mapper reads list_id from
   * column 0.
   */
  private inner class SelectListIdsForBookQuery<out T : Any>(
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("user_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("user_list_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1761012554, """SELECT list_id FROM user_list_item WHERE book_id = ? AND deleted = 0""",
        mapper, 1) {
      bindLong(0, book_id)
    }

    override fun toString(): String = "UserLists.sq:selectListIdsForBook"
  }

  /**
   * Binds two placeholders in WHERE order: list_id at index 0 and book_id at index 1.
   */
  private inner class SelectListItemQuery<out T : Any>(
    public val list_id: String,
    public val book_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("user_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("user_list_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-509226781,
        """SELECT user_list_item.list_id, user_list_item.book_id, user_list_item.added_at, user_list_item.sync_status, user_list_item.deleted FROM user_list_item WHERE list_id = ? AND book_id = ?""",
        mapper, 2) {
      bindString(0, list_id)
      bindLong(1, book_id)
    }

    override fun toString(): String = "UserLists.sq:selectListItem"
  }

  /**
   * Registers on 'blocked_entity', the table that every blocked write emits.
   */
  private inner class SelectBlockedByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("blocked_entity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("blocked_entity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1594729844,
        """SELECT blocked_entity.id, blocked_entity.entity_type, blocked_entity.entity_ref_id, blocked_entity.entity_value, blocked_entity.entity_label, blocked_entity.created_at, blocked_entity.sync_status, blocked_entity.deleted FROM blocked_entity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "UserLists.sq:selectBlockedById"
  }

  /**
   * entity_type binds at index 0 and entity_value at index 1, matching their order in the WHERE
   * clause.
   */
  private inner class SelectBlockedByTypeAndValueQuery<out T : Any>(
    public val entity_type: String,
    public val entity_value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("blocked_entity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("blocked_entity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(596231013,
        """SELECT blocked_entity.id, blocked_entity.entity_type, blocked_entity.entity_ref_id, blocked_entity.entity_value, blocked_entity.entity_label, blocked_entity.created_at, blocked_entity.sync_status, blocked_entity.deleted FROM blocked_entity WHERE entity_type = ? AND entity_value = ? AND deleted = 0""",
        mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_value)
    }

    override fun toString(): String = "UserLists.sq:selectBlockedByTypeAndValue"
  }

  /**
   * Behaves like SelectBlockedByTypeAndValueQuery, except its SQL has no deleted = 0 condition.
   */
  private inner class SelectBlockedByTypeAndValueAnyDeletedQuery<out T : Any>(
    public val entity_type: String,
    public val entity_value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("blocked_entity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("blocked_entity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1815416366,
        """SELECT blocked_entity.id, blocked_entity.entity_type, blocked_entity.entity_ref_id, blocked_entity.entity_value, blocked_entity.entity_label, blocked_entity.created_at, blocked_entity.sync_status, blocked_entity.deleted FROM blocked_entity WHERE entity_type = ? AND entity_value = ?""",
        mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_value)
    }

    override fun toString(): String = "UserLists.sq:selectBlockedByTypeAndValueAnyDeleted"
  }
}
