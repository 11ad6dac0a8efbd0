package com.draroren.librarian.ui.screens.settings

/**
 * Equality covers all four fields; an omitted sectionKey is null and keywords are empty.
 */
data class SettingsSearchEntry(
    val titleKey: String,
    val route: String,
    val sectionKey: String? = null,
    val keywords: List<String> = emptyList(),
)
