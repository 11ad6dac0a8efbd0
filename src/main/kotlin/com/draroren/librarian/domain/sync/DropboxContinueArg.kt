/*
 * Serializable one-field body carrying a cursor string to continue a listing.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
data class DropboxContinueArg(
    val cursor: String,
)
