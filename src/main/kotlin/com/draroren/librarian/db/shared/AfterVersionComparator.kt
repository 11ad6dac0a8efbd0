package com.draroren.librarian.db.shared

import app.cash.sqldelight.db.AfterVersion

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders in-app migrations by the schema version they run after.
 */
class AfterVersionComparator<T> : Comparator<T> {
  /**
   * Both arguments are cast to AfterVersion, so other types throw ClassCastException.
   */
  override fun compare(
    a: T,
    b: T,
  ): Int = compareValues((a as AfterVersion).afterVersion, (b as AfterVersion).afterVersion)
}
