/*
 * Serializable record of one browse category's kind, title, icon and count.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BrowseCategory(
    val type: CategoryType,
    val title: String,
    val icon: String,
    val count: Int
)
