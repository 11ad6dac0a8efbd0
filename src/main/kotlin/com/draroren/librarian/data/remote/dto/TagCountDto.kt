/*
 * Serializable tag name with its count, which defaults to zero when absent.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TagCountDto(
    val name: String,
    val count: Int = 0
)
