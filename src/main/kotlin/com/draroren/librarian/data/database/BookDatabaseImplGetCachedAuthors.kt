/*
 * Loads every author row from selectAllAuthors and maps each one to an AuthorDto, narrowing Long
 * columns to Int and decoding genres_json through the shared impl.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.data.remote.dto.AuthorDto

internal class BookDatabaseImplGetCachedAuthors(private val impl: BookDatabaseImpl) {
    suspend operator fun invoke(): List<AuthorDto> = impl.database.browseQueries
        .selectAllAuthors()
        .executeAsList()
        .map {
            // Only an is_favorite value equal to 1 reads as true, and a null genre count stays
            // null.
            AuthorDto(
                id = it.id.toInt(),
                name = it.name,
                biography = it.biography,
                bookCount = it.book_count.toInt(),
                bookCountInGenre = it.book_count_in_genre?.toInt(),
                imageUrl = it.image_url,
                genres = impl.decodeStringList(it.genres_json),
                isFavorite = it.is_favorite == 1L
            )
        }
}
