/*
 * Pairs a book id with its export_seq value for one result row.
 */
package com.draroren.librarian.db

data class SelectExportPendingBooks (
  val id: Long,
  val export_seq: Long
)
