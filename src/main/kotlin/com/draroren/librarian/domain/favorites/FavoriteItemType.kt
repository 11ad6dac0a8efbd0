/*
 * Tells whether a favorite change concerns an author or a series.
 */
package com.draroren.librarian.domain.favorites

enum class FavoriteItemType {
    AUTHOR,
    SERIES,
}
