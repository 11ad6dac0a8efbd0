package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.getOrThrowApiException
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
    private val bookApi: BookApi,
    private val deviceIdProvider: DeviceIdProvider,
    private val blockRepository: BlockRepository,
) : BookRepository {
    private companion object {
        const val DOWNLOAD_MANIFEST_TIMEOUT_MS = 180_000L
        const val CACHE_TYPE_BROWSE_SOURCE = "browse_source"
        const val DEFAULT_LANGUAGE = "English"
    }

    private val repositoryScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val authorsFetchMutex = Mutex()
    private val seriesFetchMutex = Mutex()
    private var browseCacheOwnerId: String = ""

    private suspend fun filterBlocked(response: BooksResponse): BooksResponse {
        // Takes one snapshot of the blocked list; first() suspends until the flow emits.
        val blocked = blockRepository.observeBlocked().first()
        return response.withBlockedRemoved(blocked)
    }

    private fun HttpRequestBuilder.addDeviceHeaders() {
        header("X-Device-ID", deviceIdProvider.getDeviceId())
        header("X-Device-Name", deviceIdProvider.getDeviceName())
    }

    private fun HttpRequestBuilder.addDefaultLanguageFilter() {
        parameter("language", DEFAULT_LANGUAGE)
    }

    // Clears the browse caches whenever the API source, language or cache owner changes.
    private suspend fun ensureBrowseCacheSource() {
        // Fingerprint of API base URL, language, a schema tag and cache owner, stored in the
        // sync-timestamp slot. Changing any part, including the "v3" tag, gives a new value and
        // forces a clear.
        val current = (ApiBaseUrl.get() + "|" + DEFAULT_LANGUAGE + "|v3|" + browseCacheOwnerId).hashCode().toLong()
        val existing = database.getLastSyncTimestamp(CACHE_TYPE_BROWSE_SOURCE)
        if (existing == current) return
        database.clearAuthorCache()
        database.clearSeriesCache()
        database.clearGenreCache()
        // The new fingerprint is written only after all three caches are cleared, so a failure
        // partway leaves the old value and the clear runs again next time.
        database.updateLastSyncTimestamp(CACHE_TYPE_BROWSE_SOURCE, current)
    }

    override suspend fun setBrowseCacheOwner(userId: String) {
        // No clearing here; the next ensureBrowseCacheSource call sees the changed fingerprint.
        browseCacheOwnerId = userId
    }

    override suspend fun getRecentBooks(
        page: Int,
        perPage: Int,
    ): BooksResponse {
        val result =
            safeNetworkCall("Fetch Recent Books") {
                val response =
                    httpClient.get("${ApiBaseUrl.get()}/books") {
                        addDefaultLanguageFilter()
                        parameter("sort", "created_at")
                        parameter("order", "desc")
                        parameter("enhanced", true)
                        parameter("page", page)
                        parameter("per_page", perPage)
                    }
                if (response.status.isSuccess()) {
                    response.body<BooksResponse>()
                } else {
                    Napier.e("Fetch recent books failed: ${response.status.value}", tag = "BookRepo")
                    // Non-2xx statuses become API exceptions, surfaced through
                    // getOrThrowApiException.
                    throw response.toApiException()
                }
            }

        // Blocked entries are removed after paging, so a page may hold fewer than perPage books.
        return filterBlocked(result.getOrThrowApiException())
    }

}
