/*
 * Summarizes one reading period for JSON via kotlinx.serialization, mapping snake_case keys to
 * camelCase properties.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The books key may be absent from JSON because books defaults to null.
 */
@Serializable
data class ReadingPeriod(
    val period: String,
    @kotlinx.serialization.SerialName("books_finished") val booksFinished: Int,
    @kotlinx.serialization.SerialName("total_time_ms") val totalTimeMs: Long,
    val books: List<BookDto>? = null
)
