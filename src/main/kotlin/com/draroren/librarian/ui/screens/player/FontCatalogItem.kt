/*
 * Immutable font catalog entry; popularity defaults to 100 and sourceSkinName to null.
 */
package com.draroren.librarian.ui.screens.player

data class FontCatalogItem(
    val id: String,
    val displayName: String,
    val descriptor: String,
    val sourceType: FontSourceType,
    val category: FontCategory,
    val popularity: Int = 100,
    val sourceSkinName: String? = null
)
