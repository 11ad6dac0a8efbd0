/*
 * A serializable reply pairing an identifier with a message.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val id: String,
    val message: String
)
