/*
 * Defines the database entry point as a Transacter that exposes one query group per data area. Its
 * companion supplies the schema and builds instances from a SqlDriver, delegating both to
 * extensions on the interface's class.
 */
package com.draroren.librarian.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.draroren.librarian.db.shared.newInstance
import com.draroren.librarian.db.shared.schema

public interface LibrarianDatabase : Transacter {
  public val integrityQueries: IntegrityQueries

  public val noteQueries: NoteQueries

  public val bookQueries: BookQueries

  public val dailyListeningStatsQueries: DailyListeningStatsQueries

  public val communityHistoryQueries: CommunityHistoryQueries

  public val listeningEventQueries: ListeningEventQueries

  public val preferencesQueries: PreferencesQueries

  public val browseQueries: BrowseQueries

  public val userListsQueries: UserListsQueries

  public companion object {
    /**
     * The getter runs on each access. The QueryResult.Value type marks a synchronous schema.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = LibrarianDatabase::class.schema

    /**
     * Lets callers write LibrarianDatabase(driver).
     */
    public operator fun invoke(driver: SqlDriver): LibrarianDatabase =
        LibrarianDatabase::class.newInstance(driver)
  }
}
