package com.draroren.librarian.domain.metadata

/**
 * One Google Books volume, reduced to the fields the enrich screen applies to a book.
 */
data class GoogleBooksResult(
    val googleBooksId: String,
    val title: String,
    val authors: List<String>,
    val description: String?,
    val coverUrl: String?,
    val publicationDate: String?,
    val isbn13: String?,
)
