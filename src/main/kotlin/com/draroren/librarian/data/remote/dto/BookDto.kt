/*
 * Models a book record from a remote JSON API that can send the same data in two shapes, such as
 * author names as strings or as objects. Every field except id and title defaults to null, so
 * absent keys still decode. The computed getters merge the alternatives, preferring the string
 * list or direct ID and otherwise falling back to the object list.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A non-null string list wins even when empty, so "author": [] hides any "authors" objects. For
 * author ID, objects with a null or zero id are skipped: ids [0, 7] give 7, and ids [0] give null.
 */
@Serializable
data class BookDto(
    val id: Int,
    val title: String,
    @SerialName("author") val authorStrings: List<String>? = null,
    @SerialName("authors") val authorObjects: List<EnhancedAuthorInfo>? = null,
    @SerialName("narrator") val narrator: List<String>? = null,
    @SerialName("series") val series: List<BookSeriesDto>? = null,
    @SerialName("genre") val genreStrings: List<String>? = null,
    @SerialName("genres") val genreObjects: List<GenreDto>? = null,
    @SerialName("year") val year: Int? = null,
    @SerialName("duration") val duration: String? = null,
    @SerialName("description") val description: String? = null,
    @SerialName("file_count") val fileCount: Int? = null,
    @SerialName("total_size") val totalSize: Int? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("user_data") val userData: BookUserDataDto? = null,
    @SerialName("userTags") val directUserTags: List<String>? = null,
    @SerialName("tags") val directTags: List<String>? = null,
    @SerialName("rating") val rating: Float? = null,
    @SerialName("source") val source: String? = null,
    @SerialName("author_id") val directAuthorId: Int? = null,
    @SerialName("series_id") val directSeriesId: Int? = null
) {
    // Handle the dual structure: "author" (strings) or "authors" (objects)
    val authorsList: List<String>?
        get() = authorStrings ?: authorObjects?.map { it.name }
    
    // Extract author ID from the first author object with a non-zero ID
    val authorId: Int?
        get() = directAuthorId 
            ?: authorObjects?.firstOrNull { (it.id ?: 0) != 0 }?.id
    
    // Handle the dual structure: "genre" (strings) or "genres" (objects)
    val genresList: List<String>?
        get() = genreStrings ?: genreObjects?.map { it.name }

    /**
     * Null for both a missing and an empty series list.
     */
    val firstSeries: BookSeriesDto? get() = series?.firstOrNull()
    
    // Extract series ID from series array if available
    val seriesId: Int?
        get() = directSeriesId ?: series?.firstOrNull()?.id
}
