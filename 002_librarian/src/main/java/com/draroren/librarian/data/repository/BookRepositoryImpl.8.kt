package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Only name-sorted, unfiltered author pages come from the local cache. Cold-cache fetches are
 * serialized by the injected mutex, and stale-cache refreshes are launched in repositoryScope.
 */
class BookRepositoryImpl(
    private val database: BookDatabase,
    private val repositoryScope: CoroutineScope,
    private val authorsFetchMutex: Mutex,
) : BookRepository {

    // ── Authors ───────────────────────────────────────────────────────────────

    override suspend fun getAllAuthors(page: Int, perPage: Int, sort: String, search: String?): AuthorsResponse {
        ensureBrowseCacheSource()
        // Search and non-name sort: bypass cache entirely — hit server directly.
        if (search != null || (sort != "name_asc" && sort != "name_desc")) {
            return fetchAuthorsFromNetwork(page, perPage, sort, search)
        }
        val cached = database.getCachedAuthors()
        // An empty cache counts as cold, so if nothing gets cached, every call takes the lock and
        // fetches again.
        if (cached.isEmpty()) {
            // Serialize cold-cache fetches so concurrent callers don't all hit the network.
            return authorsFetchMutex.withLock {
                // Re-check under the lock: another coroutine may have filled the cache while we waited.
                val cachedByOtherCaller = database.getCachedAuthors()
                if (cachedByOtherCaller.isNotEmpty()) {
                    // Serve from local cache — no network call needed.
                    paginateAndSortAuthors(cachedByOtherCaller, page, perPage, sort)
                } else {
                    // True cold cache: fetch and cache all authors, returning the requested page.
                    fetchAndCacheAllAuthors(requestedPage = page, requestedPerPage = perPage, sort = sort)
                }
            }
        }
        // Serve from cache; refresh in background if stale
        if (database.isCacheStale("authors")) {
            // Not awaited, so the refresh can outlive this call.
            repositoryScope.launch { refreshAuthorsInBackground() }
        }
        // Stale data is still returned; this snapshot was read before the refresh started.
        return paginateAndSortAuthors(cached, page, perPage, sort)
    }

}
