/*
 * Provides the desktop dependency-injection module, whose SQLite driver singleton opens a database
 * file under the user's home directory. Before handing the driver out, it runs
 * prepareDesktopDatabase on a separate short-lived driver. That step creates or migrates the
 * schema and stamps user_version, and falls back to inferLegacyDesktopVersion when the file was
 * never stamped. The long-lived driver then opens with foreign keys on, and
 * ensureUnifiedBookSchema patches in any book columns and indexes still missing. The remaining
 * bindings map platform implementations onto shared interfaces as singletons.
 */
package com.draroren.librarian.di

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.draroren.librarian.db.LibrarianDatabase
import com.draroren.librarian.domain.auth.AppleAuthClient
import com.draroren.librarian.domain.auth.DesktopAppleAuthClient
import com.draroren.librarian.domain.auth.DesktopDiscordAuthClient
import com.draroren.librarian.domain.auth.DesktopDropboxAuthClient
import com.draroren.librarian.domain.auth.DesktopTokenManagerImpl
import com.draroren.librarian.domain.auth.DiscordAuthClient
import com.draroren.librarian.domain.auth.DropboxAuthClient
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.SkinStorageImpl
import com.draroren.librarian.domain.player2.ThemeStorage
import com.draroren.librarian.domain.player2.ThemeStorageImpl
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.DesktopSettingsManagerImpl
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.DeviceIdProviderImpl
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.NetworkStatusManagerImpl
import com.draroren.librarian.util.filesystem.FileSystemOperations
import com.draroren.librarian.util.filesystem.PlatformFileSystemOperations
import io.github.aakira.napier.Napier
import java.io.File
import java.util.Properties
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

private fun ensureUnifiedBookSchema(driver: SqlDriver) {
    fun pragmaColumns(table: String): Set<String> {
        val cols = mutableSetOf<String>()
        driver.executeQuery(null, "PRAGMA table_info($table)", { cursor ->
            while (cursor.next().value) {
                cursor.getString(1)?.let { cols.add(it) }
            }
            QueryResult.Value(Unit)
        }, 0)
        return cols
    }

    val existing = pragmaColumns("book")
    val additions = mapOf(
        "series_id" to "INTEGER",
        "position_ms" to "INTEGER NOT NULL DEFAULT 0",
        "duration_ms" to "INTEGER NOT NULL DEFAULT 0",
        "is_finished" to "INTEGER NOT NULL DEFAULT 0",
        "current_chapter_index" to "INTEGER",
        "chapters_json" to "TEXT",
        "chapters_extracted_at" to "INTEGER",
        "bookmarks_json" to "TEXT",
        "listening_history_json" to "TEXT",
        "last_played_at" to "INTEGER",
        "audio_files_json" to "TEXT",
        "status" to "TEXT NOT NULL DEFAULT 'NotStarted'",
        "last_scanned_at" to "INTEGER",
        "downloaded_at" to "INTEGER",
        "combined_from_dirs_json" to "TEXT",
        "split_from_dir" to "TEXT"
    )

    additions.forEach { (name, definition) ->
        if (name !in existing) {
            try {
                driver.execute(null, "ALTER TABLE book ADD COLUMN $name $definition", 0)
            } catch (e: Exception) {
                Napier.e("Failed to add column $name: ${e.message}", tag = "DesktopModule")
            }
        }
    }

    // IF NOT EXISTS lets these run on every start without error once the indexes exist.
    listOf(
        "CREATE INDEX IF NOT EXISTS idx_book_status ON book(status)",
        "CREATE INDEX IF NOT EXISTS idx_book_last_played ON book(last_played_at)",
        "CREATE INDEX IF NOT EXISTS idx_book_content_path ON book(content_path)"
    ).forEach { sql ->
        try {
            driver.execute(null, sql, 0)
        } catch (e: Exception) {
            Napier.e("Failed to create index: ${e.message}", tag = "DesktopModule")
        }
    }
}

/**
 * Uses its own driver, closed by use, so schema work finishes before the app's driver opens the
 * same file.
 */
fun prepareDesktopDatabase(url: String) {
    val schema = LibrarianDatabase.Schema
    val properties = Properties().apply {
        setProperty("journal_mode", "WAL")
    }
    JdbcSqliteDriver(url, properties).use { driver ->
        var currentVersion = driver.longPragma("user_version")
        // A user_version of 0 means either a brand-new file or an older database that was never
        // stamped, so the table layout decides which.
        if (currentVersion == 0L) {
            currentVersion = inferLegacyDesktopVersion(driver)
        }
        when {
            // Only a result of 0 from inference, meaning no book table, leads to a fresh create.
            currentVersion == 0L -> schema.create(driver)
            currentVersion < schema.version -> migrateDesktopDatabase(driver, currentVersion)
        }
        // Runs on every path, so a stored version higher than schema.version is overwritten with
        // the lower value.
        driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
    }
}

fun migrateDesktopDatabase(driver: SqlDriver, fromVersion: Long) {
    // Running migrate inside a transaction rolls back partial steps on failure; the exception then
    // skips the user_version stamp.
    LibrarianDatabase(driver).transaction {
        LibrarianDatabase.Schema.migrate(
            driver = driver,
            oldVersion = fromVersion,
            newVersion = LibrarianDatabase.Schema.version
        )
    }
}

// Guesses the schema version from existing tables and columns when user_version is unset.
fun inferLegacyDesktopVersion(driver: SqlDriver): Long {
    val tables = driver.stringColumn("SELECT name FROM sqlite_master WHERE type = 'table'", 0).toSet()
    if ("book" !in tables) return 0L

    val bookColumns = driver.tableInfo("book")

    // Markers are checked from newest to oldest, so the first match wins; for example, a database
    // with a book table and a note_type column in book_note, but no manifest_fingerprint table,
    // yields 28.
    return when {
        "manifest_fingerprint" in tables -> 29L
        "note_type" in driver.tableInfo("book_note") -> 28L
        "cached_book" in tables -> 27L
        "user_list" in tables -> 26L
        // A missing column gives null rather than false, so this matches only when playback_speed
        // exists and is nullable.
        bookColumns["playback_speed"] == false -> 25L
        "event_origin" in driver.tableInfo("listening_event") -> 24L
        "daily_listening_stats" in tables -> 23L
        "cover_urls_json" in driver.tableInfo("cached_series") -> 22L
        else -> 21L
    }
}

/**
 * Reads column 0 of the first row, returning 0 when there is no row or the value is null.
 */
private fun SqlDriver.longPragma(name: String): Long =
    executeQuery(null, "PRAGMA $name", { cursor ->
        QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
    }, 0).value

private fun SqlDriver.stringColumn(sql: String, index: Int): List<String> =
    executeQuery(null, sql, { cursor ->
        val values = mutableListOf<String>()
        while (cursor.next().value) {
            cursor.getString(index)?.let(values::add)
        }
        QueryResult.Value(values)
    }, 0).value

// Maps column name to whether the column is declared NOT NULL.
private fun SqlDriver.tableInfo(table: String): Map<String, Boolean> =
    executeQuery(null, "PRAGMA table_info($table)", { cursor ->
        val values = mutableMapOf<String, Boolean>()
        while (cursor.next().value) {
            cursor.getString(1)?.let {
                // Column 3 of a table_info row is the notnull flag, where 1 means NOT NULL.
                values[it] = (cursor.getLong(3) ?: 0L) == 1L
            }
        }
        QueryResult.Value(values)
    }, 0).value

val desktopSharedModule = module {
    single<SqlDriver> {
        val userHome = System.getProperty("user.home")
        // The directory must exist before SQLite can create the file inside it.
        val dbDir = File(userHome, ".librarian/database").apply { mkdirs() }
        val dbFile = File(dbDir, "librarian.db")
        val url = "jdbc:sqlite:${dbFile.absolutePath}"
        prepareDesktopDatabase(url)
        // Unlike the preparation driver, this one also enables foreign_keys.
        JdbcSqliteDriver(url, Properties().apply {
            setProperty("journal_mode", "WAL")
            setProperty("foreign_keys", "true")
        }).also { driver ->
            // Manual migration for unified book schema
            ensureUnifiedBookSchema(driver)
        }
    }
    // Reuses the driver singleton above, so the database only sees a prepared, patched schema.
    single { LibrarianDatabase(get()) }

    singleOf(::DesktopTokenManagerImpl) bind TokenManager::class
    singleOf(::DesktopSettingsManagerImpl) bind SettingsManager::class
    singleOf(::NetworkStatusManagerImpl) bind NetworkStatusManager::class
    single { DeviceIdProviderImpl() } bind DeviceIdProvider::class

    single<FileSystemOperations> { PlatformFileSystemOperations() }

    // Auth clients
    single<AppleAuthClient> { DesktopAppleAuthClient() }
    single<DiscordAuthClient> { DesktopDiscordAuthClient() }
    // Koin resolves this constructor argument from whatever binding matches its type.
    single<DropboxAuthClient> { DesktopDropboxAuthClient(get()) }

    single<SkinStorage> { SkinStorageImpl() }
    single<ThemeStorage> { ThemeStorageImpl() }
    single { ZipUtils() }
}
