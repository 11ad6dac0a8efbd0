/*
 * Holds one book as reported by an external backend, with optional cover and description.
 */
package com.draroren.librarian.domain.backend

data class ThirdPartyBook(
    val id: String,
    val backendId: String,
    val title: String,
    val author: String,
    val coverUrl: String?,
    val durationSeconds: Long = 0,
    val description: String? = null
)
