/*
 * Maps one bookmark's snake_case JSON keys onto Kotlin properties; title and note may be null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing is_auto key decodes as false instead of failing.
 */
@Serializable
data class BookmarkDto(
    @SerialName("id") val id: Int,
    @SerialName("book_id") val bookId: Int,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("title") val title: String?,
    @SerialName("note") val note: String?,
    @SerialName("is_auto") val isAuto: Boolean = false,
    @SerialName("created_at") val createdAt: String,
)
