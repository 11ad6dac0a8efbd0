package com.draroren.librarian.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.draroren.librarian.db.LibrarianDatabase

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema via LibrarianDatabase::class without naming the Impl.
 */
internal val KClass<LibrarianDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LibrarianDatabaseImpl.Schema

/**
 * Each call builds a new instance over the given driver.
 */
internal fun KClass<LibrarianDatabase>.newInstance(driver: SqlDriver): LibrarianDatabase =
    LibrarianDatabaseImpl(
    driver = driver,
)
