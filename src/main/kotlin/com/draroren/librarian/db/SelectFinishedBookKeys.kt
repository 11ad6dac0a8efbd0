/*
 * Carries one row's id together with an api_id that may be null.
 */
package com.draroren.librarian.db

data class SelectFinishedBookKeys(
  val id: Long,
  val api_id: Long?
)
