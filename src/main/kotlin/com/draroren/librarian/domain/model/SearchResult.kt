package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * A search result with download status.
 */
@Serializable
data class SearchResult(
    val book: Book,
    val relevanceScore: Float? = null,
    val downloadStatus: DownloadStatus = DownloadStatus.QUEUED,
    val matchedFields: List<String> = emptyList()
)
