/*
 * Serializable pairing of an integer id with a name.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenreRefDto(
    val id: Int,
    val name: String,
)
