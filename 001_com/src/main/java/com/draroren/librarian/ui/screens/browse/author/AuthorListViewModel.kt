package com.draroren.librarian.ui.screens.browse.author

/**
 * Debounce delay in milliseconds for search query changes.
 */
private const val SEARCH_DEBOUNCE_MS = 300L
