/*
 * Row record mapping an old numeric id to a current book id.
 */
package com.draroren.librarian.db

data class Book_alias(
    val old_id: kotlin.Long,
    val book_id: kotlin.Long
)
