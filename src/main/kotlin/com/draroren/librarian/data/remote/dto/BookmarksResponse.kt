/*
 * Decodes a JSON object whose bookmarks key holds an array of BookmarkDto entries.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookmarksResponse(
    @SerialName("bookmarks") val bookmarks: List<BookmarkDto>,
)
