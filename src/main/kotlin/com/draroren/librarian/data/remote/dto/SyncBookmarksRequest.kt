/*
 * Serializable request body holding the bookmark items sent for syncing.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncBookmarksRequest(
    val bookmarks: List<SyncBookmarkItem>
)
