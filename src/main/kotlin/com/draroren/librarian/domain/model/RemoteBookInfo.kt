/*
 * Serializable record holding one book's id, title, optional author, cover link and note.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; isUserNote then becomes false.
 */
@Serializable
data class RemoteBookInfo(
    val apiBookId: Int,
    val title: String,
    val author: String? = null,
    val coverUrl: String? = null,
    val isUserNote: Boolean = false,
    val note: String? = null
)
