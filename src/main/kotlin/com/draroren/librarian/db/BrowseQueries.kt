/*
 * Gives typed access to a local SQLite cache of browse data (authors, series, genres, book JSON)
 * and per-type sync metadata through a SQLDelight driver. Each read returns a Query whose mapper
 * turns cursor columns, taken by position, into a caller-defined value or a row class, and each
 * Query is tied to a table name. Each write runs through driver.execute with positional binding
 * and then calls notifyQueries with the table it touched, so live queries on that table run again.
 * Reads that take arguments use private inner Query subclasses that hold the argument and register
 * listeners on the table they read. The column order in every SELECT must match the cursor indices
 * in its mapper.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl over the same driver, so callers can group several inserts or clears in
 * one transaction, and the notifications from notifyQueries are handled according to that
 * transaction.
 */
public class BrowseQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Reads every author, favorites first because is_favorite DESC puts 1 before 0, then by name
     * ignoring case. For example, rows (0, "bob"), (1, "Zed"), (0, "Alice") come out as Zed,
     * Alice, bob. Cursor indices 0 to 9 follow the SELECT column order. Only biography,
     * book_count_in_genre and image_url are read without !!, so a NULL in any other column throws.
     * The leading number is the identifier the driver keys this statement by.
     */
    public fun <T : Any> selectAllAuthors(mapper: (
        id: Long,
        name: String,
        biography: String?,
        book_count: Long,
        book_count_in_genre: Long?,
        image_url: String?,
        genres_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
    ) -> T): Query<T> = Query(-934792899, arrayOf("cached_author"), driver, "Browse.sq",
            "selectAllAuthors",
            """SELECT cached_author.id, cached_author.name, cached_author.biography, cached_author.book_count, cached_author.book_count_in_genre, cached_author.image_url, cached_author.genres_json, cached_author.is_favorite, cached_author.cached_at, cached_author.updated_at FROM cached_author ORDER BY is_favorite DESC, name COLLATE NOCASE ASC""")
        { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2),
                cursor.getLong(3)!!,
                cursor.getLong(4),
                cursor.getString(5),
                cursor.getString(6)!!,
                cursor.getLong(7)!!,
                cursor.getLong(8)!!,
                cursor.getLong(9)!!
            )
        }

    /**
     * Maps each row straight into Cached_author with the columns in SELECT order, so this order
     * must follow the constructor if either one changes.
     */
    public fun selectAllAuthors(): Query<Cached_author> = selectAllAuthors { id, name, biography,
            book_count, book_count_in_genre, image_url, genres_json, is_favorite, cached_at,
            updated_at ->
        Cached_author(
            id,
            name,
            biography,
            book_count,
            book_count_in_genre,
            image_url,
            genres_json,
            is_favorite,
            cached_at,
            updated_at
        )
    }

    /**
     * Uses the same column-to-index mapping as selectAllAuthors, but runs through
     * SelectAuthorsByNameQuery, which binds query and filters by substring.
     */
    public fun <T : Any> selectAuthorsByName(query: String, mapper: (
        id: Long,
        name: String,
        biography: String?,
        book_count: Long,
        book_count_in_genre: Long?,
        image_url: String?,
        genres_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
    ) -> T): Query<T> = SelectAuthorsByNameQuery(query) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getLong(3)!!,
            cursor.getLong(4),
            cursor.getString(5),
            cursor.getString(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8)!!,
            cursor.getLong(9)!!
        )
    }

    /**
     * Builds Cached_author rows for the name search, keeping the same argument order as the row
     * class.
     */
    public fun selectAuthorsByName(query: String): Query<Cached_author> = selectAuthorsByName(query)
            { id, name, biography, book_count, book_count_in_genre, image_url, genres_json,
            is_favorite, cached_at, updated_at ->
        Cached_author(
            id,
            name,
            biography,
            book_count,
            book_count_in_genre,
            image_url,
            genres_json,
            is_favorite,
            cached_at,
            updated_at
        )
    }

    /**
     * COUNT(*) always returns exactly one row, 0 for an empty table, so the !! cannot fail. The
     * query is tied to cached_author, so it re-emits after any insertAuthor or clearAuthors.
     */
    public fun selectAuthorsCount(): Query<Long> = Query(-2096625155, arrayOf("cached_author"),
            driver, "Browse.sq", "selectAuthorsCount", """SELECT COUNT(*) FROM cached_author""") {
            cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Reads every series with the same favorites-first, case-insensitive name order as the
     * authors. All nine columns use !!, so a NULL anywhere in cached_series throws while mapping.
     * cover_urls_json is the last column here and in insertSeries, unlike the schema order it
     * follows in the other lists.
     */
    public fun <T : Any> selectAllSeries(mapper: (
        id: Long,
        name: String,
        book_count: Long,
        book_count_by_author: Long,
        authors_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
        cover_urls_json: String,
    ) -> T): Query<T> = Query(-222401822, arrayOf("cached_series"), driver, "Browse.sq",
            "selectAllSeries",
            """SELECT cached_series.id, cached_series.name, cached_series.book_count, cached_series.book_count_by_author, cached_series.authors_json, cached_series.is_favorite, cached_series.cached_at, cached_series.updated_at, cached_series.cover_urls_json FROM cached_series ORDER BY is_favorite DESC, name COLLATE NOCASE ASC""")
        { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getString(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
                cursor.getLong(7)!!,
                cursor.getString(8)!!
            )
        }

    /**
     * Passes the nine columns into Cached_series in the order they are selected.
     */
    public fun selectAllSeries(): Query<Cached_series> = selectAllSeries { id, name,
            book_count, book_count_by_author, authors_json, is_favorite, cached_at, updated_at,
            cover_urls_json ->
        Cached_series(
            id,
            name,
            book_count,
            book_count_by_author,
            authors_json,
            is_favorite,
            cached_at,
            updated_at,
            cover_urls_json
        )
    }

    /**
     * Reuses the selectAllSeries index mapping through SelectSeriesByNameQuery, which applies the
     * substring filter.
     */
    public fun <T : Any> selectSeriesByName(query: String, mapper: (
        id: Long,
        name: String,
        book_count: Long,
        book_count_by_author: Long,
        authors_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
        cover_urls_json: String,
    ) -> T): Query<T> = SelectSeriesByNameQuery(query) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getString(8)!!
        )
    }

    /**
     * Builds Cached_series rows for the name search.
     */
    public fun selectSeriesByName(query: String): Query<Cached_series> = selectSeriesByName(query) {
            id, name, book_count, book_count_by_author, authors_json, is_favorite, cached_at,
            updated_at, cover_urls_json ->
        Cached_series(
            id,
            name,
            book_count,
            book_count_by_author,
            authors_json,
            is_favorite,
            cached_at,
            updated_at,
            cover_urls_json
        )
    }

    /**
     * Returns the single COUNT(*) row for cached_series, and refreshes on any series insert or
     * clear.
     */
    public fun selectSeriesCount(): Query<Long> = Query(1836590530, arrayOf("cached_series"),
            driver, "Browse.sq", "selectSeriesCount", """SELECT COUNT(*) FROM cached_series""") {
            cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Genres sort by name alone, ignoring case, with no favorite ordering. description, book_count
     * and icon_url are read as nullable, and the other columns use !!.
     */
    public fun <T : Any> selectAllGenres(mapper: (
        id: Long,
        name: String,
        description: String?,
        book_count: Long?,
        icon_url: String?,
        cached_at: Long,
        updated_at: Long,
    ) -> T): Query<T> = Query(-566062149, arrayOf("cached_genre"), driver, "Browse.sq",
            "selectAllGenres",
            """SELECT cached_genre.id, cached_genre.name, cached_genre.description, cached_genre.book_count, cached_genre.icon_url, cached_genre.cached_at, cached_genre.updated_at FROM cached_genre ORDER BY name COLLATE NOCASE ASC""")
        { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getLong(5)!!,
                cursor.getLong(6)!!
            )
        }

    /**
     * Builds Cached_genre with its seven columns in SELECT order.
     */
    public fun selectAllGenres(): Query<Cached_genre> = selectAllGenres { id, name, description,
            book_count, icon_url, cached_at, updated_at ->
        Cached_genre(id, name, description, book_count, icon_url, cached_at, updated_at)
    }

    /**
     * Returns the single COUNT(*) row for cached_genre, 0 when the table is empty.
     */
    public fun selectGenresCount(): Query<Long> = Query(-929522551, arrayOf("cached_genre"), driver,
            "Browse.sq", "selectGenresCount", """SELECT COUNT(*) FROM cached_genre""") { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Looks up the metadata row whose cache_type equals the argument exactly. When that type has
     * never been written, the query yields no rows rather than a default.
     */
    public fun <T : Any> getCacheMetadata(cache_type: String, mapper: (
        cache_type: String,
        last_sync_timestamp: Long,
        expiration_ms: Long,
    ) -> T): Query<T> = GetCacheMetadataQuery(cache_type) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * The lambda parameter is named cache_type_ so it does not shadow the method's cache_type
     * argument, which is only the lookup key.
     */
    public fun getCacheMetadata(cache_type: String): Query<Browse_cache_metadata> =
            getCacheMetadata(cache_type) { cache_type_, last_sync_timestamp, expiration_ms ->
      Browse_cache_metadata(
        cache_type_,
        last_sync_timestamp,
        expiration_ms
      )
    }

    /**
     * Selects just last_sync_timestamp for one cache_type. It has its own query class so only that
     * column is read, while it listens on the same browse_cache_metadata table as
     * getCacheMetadata.
     */
    public fun getLastSyncTimestamp(cache_type: String): Query<Long> =
            GetLastSyncTimestampQuery(cache_type) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Fetches the cached books whose ids appear in the collection. Rows come back in whatever
     * order SQLite yields, not in the order of id, and an id with no row is simply absent.
     */
    public fun <T : Any> selectCachedBooksByIds(id: Collection<Long>, mapper: (
        id: Long,
        book_json: String,
        cached_at: Long,
    ) -> T): Query<T> = SelectCachedBooksByIdsQuery(id) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * The lambda parameter id_ avoids shadowing the id collection passed in.
     */
    public fun selectCachedBooksByIds(id: Collection<Long>): Query<Cached_book> =
            selectCachedBooksByIds(id) { id_, book_json, cached_at ->
      Cached_book(
        id_,
        book_json,
        cached_at
      )
    }

    /**
     * INSERT OR REPLACE removes any row that conflicts on a unique key and inserts the new one.
     * Every column is therefore written from these arguments, and nothing is merged with the old
     * row. The 10 passed to execute is the placeholder count and must match the VALUES list.
     */
    public fun insertAuthor(
        id: Long?,
        name: String,
        biography: String?,
        book_count: Long,
        book_count_in_genre: Long?,
        image_url: String?,
        genres_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
    ): QueryResult<Long> {
        val result = driver.execute(1239151198, """
            |INSERT OR REPLACE INTO cached_author (
            |    id, name, biography, book_count, book_count_in_genre, image_url, genres_json, is_favorite, cached_at, updated_at
            |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 10) {
              // The binder uses 0-based positions, and the post-increment walks them in the same
              // order as the column list, so reordering a bind call shifts every later value into
              // the wrong column.
              var parameterIndex = 0
              bindLong(parameterIndex++, id)
              bindString(parameterIndex++, name)
              bindString(parameterIndex++, biography)
              bindLong(parameterIndex++, book_count)
              bindLong(parameterIndex++, book_count_in_genre)
              bindString(parameterIndex++, image_url)
              bindString(parameterIndex++, genres_json)
              bindLong(parameterIndex++, is_favorite)
              bindLong(parameterIndex++, cached_at)
              bindLong(parameterIndex++, updated_at)
            }
        // Emitting cached_author wakes every Query registered on that table, here
        // selectAllAuthors, selectAuthorsByName and selectAuthorsCount.
        notifyQueries(1239151198) { emit ->
          emit("cached_author")
        }
        return result
    }

    /**
     * Deletes every author row with no filter. The returned result wraps the driver's count of
     * changed rows, 0 when the table was already empty.
     */
    public fun clearAuthors(): QueryResult<Long> {
        val result = driver.execute(329089525, """DELETE FROM cached_author""", 0)
        notifyQueries(329089525) { emit ->
          emit("cached_author")
        }
        return result
    }

    /**
     * Binds nine values in the column order of the statement, with cover_urls_json last. Like
     * insertAuthor, a conflicting row is replaced whole.
     */
    public fun insertSeries(
        id: Long?,
        name: String,
        book_count: Long,
        book_count_by_author: Long,
        authors_json: String,
        is_favorite: Long,
        cached_at: Long,
        updated_at: Long,
        cover_urls_json: String,
    ): QueryResult<Long> {
        val result = driver.execute(1739640650, """
            |INSERT OR REPLACE INTO cached_series (
            |    id, name, book_count, book_count_by_author, authors_json, is_favorite, cached_at, updated_at, cover_urls_json
            |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 9) {
              var parameterIndex = 0
              bindLong(parameterIndex++, id)
              bindString(parameterIndex++, name)
              bindLong(parameterIndex++, book_count)
              bindLong(parameterIndex++, book_count_by_author)
              bindString(parameterIndex++, authors_json)
              bindLong(parameterIndex++, is_favorite)
              bindLong(parameterIndex++, cached_at)
              bindLong(parameterIndex++, updated_at)
              bindString(parameterIndex++, cover_urls_json)
            }
        // Notifies listeners on cached_series, so the series list, name search and count queries
        // run again.
        notifyQueries(1739640650) { emit ->
          emit("cached_series")
        }
        return result
    }

    /**
     * Empties cached_series and then notifies its listeners, even when no row was deleted.
     */
    public fun clearSeries(): QueryResult<Long> {
        val result = driver.execute(-1012915414, """DELETE FROM cached_series""", 0)
        notifyQueries(-1012915414) { emit ->
          emit("cached_series")
        }
        return result
    }

    /**
     * description, book_count and icon_url may be bound as null, matching the nullable reads in
     * selectAllGenres.
     */
    public fun insertGenre(
        id: Long?,
        name: String,
        description: String?,
        book_count: Long?,
        icon_url: String?,
        cached_at: Long,
        updated_at: Long,
    ): QueryResult<Long> {
        val result = driver.execute(460673616, """
            |INSERT OR REPLACE INTO cached_genre (
            |    id, name, description, book_count, icon_url, cached_at, updated_at
            |) VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 7) {
              var parameterIndex = 0
              bindLong(parameterIndex++, id)
              bindString(parameterIndex++, name)
              bindString(parameterIndex++, description)
              bindLong(parameterIndex++, book_count)
              bindString(parameterIndex++, icon_url)
              bindLong(parameterIndex++, cached_at)
              bindLong(parameterIndex++, updated_at)
            }
        // Only cached_genre listeners are notified, so selectAllGenres and selectGenresCount
        // refresh.
        notifyQueries(460673616) { emit ->
          emit("cached_genre")
        }
        return result
    }

    /**
     * Deletes every genre row and notifies cached_genre listeners.
     */
    public fun clearGenres(): QueryResult<Long> {
        val result = driver.execute(-1356575741, """DELETE FROM cached_genre""", 0)
        notifyQueries(-1356575741) { emit ->
          emit("cached_genre")
        }
        return result
    }

    /**
     * Writes the sync time and expiration for one cache_type. OR REPLACE overwrites an earlier row
     * only where cache_type conflicts on a key of browse_cache_metadata.
     */
    public fun updateCacheMetadata(
        cache_type: String,
        last_sync_timestamp: Long,
        expiration_ms: Long,
    ): QueryResult<Long> {
        val result = driver.execute(-1685717874, """
            |INSERT OR REPLACE INTO browse_cache_metadata (cache_type, last_sync_timestamp, expiration_ms)
            |VALUES (?, ?, ?)
            """.trimMargin(), 3) {
              var parameterIndex = 0
              bindString(parameterIndex++, cache_type)
              bindLong(parameterIndex++, last_sync_timestamp)
              bindLong(parameterIndex++, expiration_ms)
            }
        // Both getCacheMetadata and getLastSyncTimestamp listen on browse_cache_metadata, so both
        // re-run after this write.
        notifyQueries(-1685717874) { emit ->
          emit("browse_cache_metadata")
        }
        return result
    }

    /**
     * Stores one book as a JSON string under its id, replacing a row that conflicts on a key.
     */
    public fun insertCachedBook(
        id: Long?,
        book_json: String,
        cached_at: Long,
    ): QueryResult<Long> {
        val result = driver.execute(-1756381570,
                """INSERT OR REPLACE INTO cached_book (id, book_json, cached_at) VALUES (?, ?, ?)""", 3) {
              var parameterIndex = 0
              bindLong(parameterIndex++, id)
              bindString(parameterIndex++, book_json)
              bindLong(parameterIndex++, cached_at)
            }
        // Notifies cached_book listeners, which re-runs any live selectCachedBooksByIds query.
        notifyQueries(-1756381570) { emit ->
          emit("cached_book")
        }
        return result
    }

    /**
     * An inner class, so it reaches the enclosing driver. It keeps the search text, which the
     * driver binds on each execute, so each re-run after a notification uses the same text.
     */
    private inner class SelectAuthorsByNameQuery<out T : Any>(
        public val query: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("cached_author", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("cached_author", listener = listener)
        }

        /**
         * '%' || ? || '%' matches the text anywhere in name. For example, "ann" matches "Joanna".
         * SQLite LIKE ignores ASCII case by default. An empty query gives '%%', which matches
         * every non-null name. A % or _ typed in the query acts as a wildcard because nothing
         * escapes it.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-591438764, """
        |SELECT cached_author.id, cached_author.name, cached_author.biography, cached_author.book_count, cached_author.book_count_in_genre, cached_author.image_url, cached_author.genres_json, cached_author.is_favorite, cached_author.cached_at, cached_author.updated_at FROM cached_author
        |WHERE name LIKE '%' || ? || '%'
        |ORDER BY is_favorite DESC, name COLLATE NOCASE ASC
        """.trimMargin(), mapper, 1) {
                var parameterIndex = 0
                bindString(parameterIndex++, query)
            }

        /**
         * The label names the source file and query and appears when the query is printed.
         */
        override fun toString(): String = "Browse.sq:selectAuthorsByName"
    }

    /**
     * Mirrors SelectAuthorsByNameQuery for cached_series and listens only on that table.
     */
    private inner class SelectSeriesByNameQuery<out T : Any>(
        public val query: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("cached_series", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("cached_series", listener = listener)
        }

        /**
         * Same substring LIKE and favorites-first ordering as the author search, applied to series
         * names.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1079163183, """
        |SELECT cached_series.id, cached_series.name, cached_series.book_count, cached_series.book_count_by_author, cached_series.authors_json, cached_series.is_favorite, cached_series.cached_at, cached_series.updated_at, cached_series.cover_urls_json FROM cached_series
        |WHERE name LIKE '%' || ? || '%'
        |ORDER BY is_favorite DESC, name COLLATE NOCASE ASC
        """.trimMargin(), mapper, 1) {
                var parameterIndex = 0
                bindString(parameterIndex++, query)
            }

        override fun toString(): String = "Browse.sq:selectSeriesByName"
    }

    /**
     * Holds the cache_type key, and its listeners cover the whole browse_cache_metadata table
     * rather than that one key.
     */
    private inner class GetCacheMetadataQuery<out T : Any>(
        public val cache_type: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("browse_cache_metadata", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("browse_cache_metadata", listener = listener)
        }

        /**
         * Uses equality, not LIKE, so the key must match exactly, including case.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1492087595,
                """SELECT browse_cache_metadata.cache_type, browse_cache_metadata.last_sync_timestamp, browse_cache_metadata.expiration_ms FROM browse_cache_metadata WHERE cache_type = ?""",
                mapper, 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, cache_type)
        }

        override fun toString(): String = "Browse.sq:getCacheMetadata"
    }

    /**
     * Listens on the same table as GetCacheMetadataQuery, so updateCacheMetadata for any
     * cache_type triggers it.
     */
    private inner class GetLastSyncTimestampQuery<out T : Any>(
        public val cache_type: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("browse_cache_metadata", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("browse_cache_metadata", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-595137591, """SELECT last_sync_timestamp FROM browse_cache_metadata WHERE cache_type = ?""",
                mapper, 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, cache_type)
        }

        override fun toString(): String = "Browse.sq:getLastSyncTimestamp"
    }

    /**
     * The number of placeholders depends on how many ids are passed, so the SQL text is built on
     * each execute.
     */
    private inner class SelectCachedBooksByIdsQuery<out T : Any>(
        public val id: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("cached_book", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("cached_book", listener = listener)
        }

        /**
         * createArguments builds one placeholder group sized to the collection. For example, three
         * ids give "(?, ?, ?)". The identifier is null because the statement text changes with the
         * count and cannot be reused under one key. Duplicate ids still match each row once.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val idIndexes = createArguments(count = id.size)
            return driver.executeQuery(null,
                    """SELECT cached_book.id, cached_book.book_json, cached_book.cached_at FROM cached_book WHERE id IN $idIndexes""",
                    mapper, id.size) {
              // forEachIndexed supplies the 0-based position, so the ids are bound in the
              // collection's iteration order, one per placeholder.
              id.forEachIndexed { index, i ->
                bindLong(index, i)
              }
            }
        }

        /**
         * The label used when this query is printed, the same for every size of id list.
         */
        override fun toString(): String = "Browse.sq:selectCachedBooksByIds"
    }
}
