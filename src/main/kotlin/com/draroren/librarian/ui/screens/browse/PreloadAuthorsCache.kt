/*
 * Requests a single author, sorted by name ascending, and logs a failure as a warning instead of
 * throwing, so callers can run this warm-up without handling errors.
 */
package com.draroren.librarian.ui.screens.browse

import io.github.aakira.napier.Napier

/** Pre-loads the first authors page into the repository cache. */
internal suspend fun BrowseViewModel.preloadAuthorsCache() {
    try {
        bookRepository.getAllAuthors(page = 1, perPage = 1, sort = "name_asc")
        Napier.d("Authors cache pre-loaded", tag = "BrowseViewModel")
    } catch (e: Exception) {
        Napier.w("Failed to pre-load authors cache: ${e.message}", tag = "BrowseViewModel")
    }
}
