/*
 * Pairs a matched BookNote with its book's title and optional author.
 */
package com.draroren.librarian.domain.model

data class NoteSearchResult(
    val note: BookNote,
    val bookTitle: String,
    val bookAuthor: String?,
)
