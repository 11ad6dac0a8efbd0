/*
 * Serializable request body carrying a book's title, author and status as required strings, with
 * optional isbn and notes.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NonLibraryBookRequest(
    @SerialName("title")
    val title: String,
    @SerialName("author")
    val author: String,
    @SerialName("status")
    val status: String,
    @SerialName("isbn")
    val isbn: String? = null,
    @SerialName("notes")
    val notes: String? = null
)
