/*
 * Serializable response holding a list of badges not yet notified plus a separately supplied
 * count.
 */
package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.Badge
import kotlinx.serialization.Serializable

@Serializable
data class UnnotifiedBadgesResponse(
    val badges: List<Badge>,
    val count: Int,
)
