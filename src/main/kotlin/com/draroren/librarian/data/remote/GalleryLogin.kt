package com.draroren.librarian.data.remote

import kotlinx.serialization.Serializable

/**
 * Serializable email and password pair, internal, so only code in this module can construct it.
 */
@Serializable
internal data class GalleryLogin(
    val email: String,
    val password: String,
)
