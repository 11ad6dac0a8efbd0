/*
 * Wraps the decoded badge category list, using the domain BadgeCategory type directly as the
 * element type.
 */
package com.draroren.librarian.data.remote.dto

import com.draroren.librarian.domain.model.BadgeCategory
import kotlinx.serialization.Serializable

/**
 * With no SerialName here, the JSON key must match the property name exactly.
 */
@Serializable
data class BadgeCategoriesResponse(
    val categories: List<BadgeCategory>
)
