/*
 * Serializable library reference: id is required, while name defaults to empty when absent.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import kotlinx.serialization.Serializable

@Serializable
data class AbsLibrarySummary(
    val id: String,
    val name: String = "",
)
