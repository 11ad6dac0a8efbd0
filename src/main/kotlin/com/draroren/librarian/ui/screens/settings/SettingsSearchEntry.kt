package com.draroren.librarian.ui.screens.settings

/**
 * One settings search result. entryId is the string key of its title; parentCategoryEntryId names
 * the category entry it belongs to (null for a top-level category). Equality covers all four
 * fields; keywords default to empty.
 */
data class SettingsSearchEntry(
    val entryId: String,
    val route: String,
    val parentCategoryEntryId: String? = null,
    val keywords: List<String> = emptyList(),
)
