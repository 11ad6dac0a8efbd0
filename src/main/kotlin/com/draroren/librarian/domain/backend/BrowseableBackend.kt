package com.draroren.librarian.domain.backend

/**
 * Backend that can list browsable audiobooks page by page.
 */
interface BrowseableBackend : BackendSource {
    /**
     * search may be null. Failures come back inside the Result.
     */
    suspend fun browseBooks(page: Int, search: String?): Result<List<ThirdPartyBook>>
}
