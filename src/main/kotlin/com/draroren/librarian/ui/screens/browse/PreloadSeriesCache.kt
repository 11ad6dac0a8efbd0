package com.draroren.librarian.ui.screens.browse

import io.github.aakira.napier.Napier

/**
 * Pre-loads the first series page into the repository cache.
 */
internal suspend fun BrowseViewModel.preloadSeriesCache() {
    try {
        // The result is discarded; a page size of 1 keeps the request minimal.
        bookRepository.getAllSeries(page = 1, perPage = 1)
        Napier.d("Series cache pre-loaded", tag = "BrowseViewModel")
    } catch (e: Exception) {
        // Failure is only logged, never rethrown.
        Napier.w("Failed to pre-load series cache: ${e.message}", tag = "BrowseViewModel")
    }
}
