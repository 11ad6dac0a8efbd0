/*
 * Wraps one TagFilterDto under a top-level "data" JSON key.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TagFilterResponse(
    val data: TagFilterDto
)
