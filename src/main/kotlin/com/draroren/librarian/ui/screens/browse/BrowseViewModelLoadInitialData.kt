/*
 * Loads recent books, genres and discovery shelves concurrently in a supervisor scope, so one
 * child's failure does not cancel the others.
 */
package com.draroren.librarian.ui.screens.browse

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

internal suspend fun BrowseViewModel.loadInitialDataSupervised(recomputeDiscovery: Boolean) =
    supervisorScope {
        val discoveryShelvesJob =
            async {
                // The recompute runs before the shelf load inside the same job.
                if (recomputeDiscovery) {
                    requestDiscoveryRecompute()
                }
                loadDiscoveryShelves()
            }
        val recentBooksJob = async { loadRecentBooks() }
        val genresJob = async { loadGenres() }

        recentBooksJob.await()
        genresJob.await()
        discoveryShelvesJob.await()
    }
