/*
 * Adapts the two-Long SelectExportPendingBooks constructor to Function2, passing bookId then
 * exportId; the descriptor (JJ) lists both as non-null longs.
 */
package com.draroren.librarian.db

import kotlin.jvm.internal.FunctionReferenceImpl

private object ExportPendingBooksConstructor : FunctionReferenceImpl(
  2,
  SelectExportPendingBooks::class.java,
  "<init>",
  "<init>(JJ)V",
  0,
),
  Function2<Long, Long, SelectExportPendingBooks> {
  override fun invoke(bookId: Long, exportId: Long): SelectExportPendingBooks = SelectExportPendingBooks(bookId, exportId)
}
