package com.draroren.librarian.ui.screens.browse

/**
 * Page size for each request of shelf books, twenty at a time.
 */
private const val PER_PAGE = 20
