/*
 * Holds one decoded page of authors together with the pagination details sent alongside it.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the JSON keys, so renaming these properties leaves the expected wire format
 * unchanged.
 */
@Serializable
data class AuthorsResponse(
    @SerialName("authors")
    val authors: List<AuthorDto>,
    @SerialName("pagination")
    val pagination: PaginationDto
)
