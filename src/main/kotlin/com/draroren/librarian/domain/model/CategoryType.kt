/*
 * Serializable set of category kinds that BrowseCategory uses as its type.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class CategoryType {
    GENRE,
    AUTHOR,
    SERIES,
    RECENT,
    POPULAR
}
