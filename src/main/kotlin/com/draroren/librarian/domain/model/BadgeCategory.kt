/*
 * Serializable group of badges under one category, carrying its display name and totals, with
 * three fields mapped to snake_case JSON keys.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BadgeCategory(
    val category: String,
    @SerialName("category_name")
    val categoryName: String,
    val badges: List<Badge>,
    @SerialName("total_in_category")
    val totalInCategory: Int,
    @SerialName("earned_in_category")
    val earnedInCategory: Int
)
