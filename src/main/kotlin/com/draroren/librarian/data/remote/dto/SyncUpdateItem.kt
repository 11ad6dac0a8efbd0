/*
 * Serializable progress update: bookId, title and author default to null, and the remaining four
 * fields are required.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncUpdateItem(
    val bookId: Int? = null,
    val title: String? = null,
    val author: String? = null,
    val positionMs: Long,
    val progressPercentage: Float,
    val source: String,
    val lastUpdated: String
)
