/*
 * Row type for user_list_item: one book's membership in a user list.
 */
package com.draroren.librarian.db

data class User_list_item(
    val list_id: String,
    val book_id: Long,
    val added_at: Long,
    val sync_status: String,
    val deleted: Long,
)
