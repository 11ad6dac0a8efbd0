/*
 * Carries one favorite toggle: the item's kind, its id and its new favorite state.
 */
package com.draroren.librarian.domain.favorites

data class FavoriteChangedEvent(
    val type: FavoriteItemType,
    val id: Int,
    val isFavorite: Boolean,
)
