/*
 * Holds one list row, with is_default and deleted stored as Long rather than Boolean.
 */
package com.draroren.librarian.db

data class User_list(
  val id: String,
  val name: String,
  val is_default: Long,
  val created_at: Long,
  val updated_at: Long,
  val sync_status: String,
  val deleted: Long
)
