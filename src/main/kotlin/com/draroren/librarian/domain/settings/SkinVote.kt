/*
 * Serializable pairing of a skin id with an integer weight that defaults to zero.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
data class SkinVote(
    val skinId: String,
    val weight: Int = 0,
)
