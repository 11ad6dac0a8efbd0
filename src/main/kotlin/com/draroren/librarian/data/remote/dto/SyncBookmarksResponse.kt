/*
 * Serializable sync response; missing synced or remote lists decode as empty, while the
 * server_timestamp field has no default and must be present.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncBookmarksResponse(
    val synced: List<SyncBookmarkItem> = emptyList(),
    val remote: List<SyncBookmarkItem> = emptyList(),
    @SerialName("server_timestamp") val serverTimestamp: String
)
