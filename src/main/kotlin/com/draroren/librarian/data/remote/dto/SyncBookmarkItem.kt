/*
 * Carries one bookmark in sync payloads, mapping snake_case JSON keys onto Kotlin properties
 * through kotlinx.serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when stringId, bookId, positionMs or createdAt is missing, since they have no
 * defaults; the other properties take their defaults when absent, so deleted and isAuto become
 * false.
 */
@Serializable
data class SyncBookmarkItem(
    @SerialName("string_id") val stringId: String,
    @SerialName("book_id") val bookId: Int,
    @SerialName("position_ms") val positionMs: Long,
    val title: String? = null,
    val note: String? = null,
    @SerialName("is_auto") val isAuto: Boolean = false,
    @SerialName("chapter_number") val chapterNumber: Int? = null,
    @SerialName("chapter_title") val chapterTitle: String? = null,
    @SerialName("created_at") val createdAt: String,
    val deleted: Boolean = false
)
