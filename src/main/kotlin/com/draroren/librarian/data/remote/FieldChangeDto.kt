package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

/** One metadata field's original and new values. */
@Serializable
data class FieldChangeDto(
    val original: String?,
    val new: String?,
)
