/*
 * Serializable pairing of an identifier's type label with its value.
 */
package com.draroren.librarian.domain.metadata

import kotlinx.serialization.Serializable

@Serializable
internal data class IndustryIdentifier(
    val type: String,
    val identifier: String,
)
