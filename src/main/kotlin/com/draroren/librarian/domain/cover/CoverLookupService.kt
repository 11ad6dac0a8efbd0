package com.draroren.librarian.domain.cover

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches book cover images from the application's own backend API
 * and provides fallback URL-based search options for manual download.
 *
 * The primary flow uses [BookApi.getCoverImage] (bytes endpoint) or [BookApi.getBookById]
 * (returns a book DTO with a `coverUrl`).
 */
class CoverLookupService(internal val bookApi: BookApi, private val httpClient: HttpClient) {

    companion object {
        private const val TAG = "CoverLookupService"
    }

    /**
     * Attempt to fetch a cover image from the API for the given [book].
     *
     * Requires the book to have a non-null [Book.apiId]. Tries two strategies in order:
     * 1. Direct bytes fetch from the cover image endpoint (`getCoverImage(apiId)`).
     * 2. If that fails or returns no bytes, fetch the book DTO via `getBookById(apiId)` and download
     * the `coverUrl` from the response.
     *
     * Returns the [CoverResult] with the downloaded image bytes, or `null` if
     * the API has no cover for this book or the fetch fails.
     */
    suspend fun fetchCoverFromApi(book: Book): CoverResult? = withContext(Dispatchers.Default) {
        val apiId = book.apiId
        if (apiId == null) {
            Napier.d("No apiId for book ${book.id}, skipping API cover fetch", tag = TAG)
            return@withContext null
        }

        try {
            // Strategy 1: Direct bytes from the cover image endpoint
            val bytesResult = bookApi.getCoverImage(apiId)
            // A failed Result turns into null here rather than throwing, so an endpoint error also
            // falls through to the second strategy.
            val bytes = bytesResult.getOrNull()
            // An empty byte array counts as no cover, so it falls through to the book DTO lookup
            // instead of returning an empty image.
            if (bytes != null && bytes.isNotEmpty()) {
                Napier.i("Downloaded ${bytes.size} bytes from API cover endpoint for apiId=$apiId", tag = TAG)
                // A null sourceUrl marks bytes that came from the cover endpoint rather than from
                // a downloaded URL.
                return@withContext CoverResult(bytes = bytes, sourceUrl = null)
            }

            // Strategy 2: Fetch the book DTO (which may contain a coverUrl) and download the URL
            val bookDto = bookApi.getBookById(apiId)
            val coverUrl = bookDto.coverUrl

            if (coverUrl.isNullOrBlank()) {
                Napier.d("No cover available from API for apiId=$apiId", tag = TAG)
                return@withContext null
            }

            Napier.i("Fetching cover from API coverUrl: $coverUrl", tag = TAG)
            downloadFromUrl(coverUrl)
        } catch (e: Exception) {
            Napier.w("Failed to fetch cover from API for apiId=$apiId: ${e.message}", tag = TAG)
            null
        }
    }

    /**
     * Download a cover image from the given [imageUrl].
     *
     * Returns a [CoverResult] with the image bytes, or `null` on failure or an empty body.
     */
    suspend fun downloadFromUrl(imageUrl: String): CoverResult? = withContext(
        Dispatchers.Default,
    ) {
        try {
            val response = httpClient.get(imageUrl)
            if (!response.status.isSuccess()) {
                Napier.w("HTTP ${response.status} fetching cover from $imageUrl", tag = TAG)
                return@withContext null
            }
            val bytes = response.body<ByteArray>()
            if (bytes.isEmpty()) {
                Napier.w("Empty response body from $imageUrl", tag = TAG)
                return@withContext null
            }
            Napier.i("Downloaded ${bytes.size} bytes from $imageUrl", tag = TAG)
            CoverResult(bytes = bytes, sourceUrl = imageUrl)
        } catch (e: Exception) {
            Napier.e("Failed to download cover from $imageUrl: ${e.message}", e, TAG)
            null
        }
    }

    /** Returns `true` if the book still needs a cover image. */
    fun needsCover(book: Book): Boolean {
        // A non-blank coverUrl counts as having a cover even when no local file exists; both must
        // be blank to need one.
        return book.localCoverPath.isNullOrBlank() && book.coverUrl.isBlank()
    }

    // -- URL-based cover search fallback (manual) --------------------------

    fun buildSearchUrls(book: Book): List<CoverSearchOption> {
        val searchQuery = buildSearchQuery(book)
        val encoded = urlEncode(searchQuery)
        // Only the Google Images query gets the extra keywords; Amazon and Audible use the plain
        // title and author.
        val coverEncoded = urlEncode(searchQuery + " audiobook cover")

        return listOf(
            CoverSearchOption(
                "Google Images",
                "https://www.google.com/search?tbm=isch&q=$coverEncoded",
                "google",
            ),
            CoverSearchOption(
                "Amazon",
                "https://www.amazon.com/s?k=$encoded&i=audible",
                "amazon",
            ),
            CoverSearchOption(
                "Audible",
                "https://www.audible.com/search?keywords=$encoded",
                "audible",
            ),
        )
    }

    private fun buildSearchQuery(book: Book): String {
        // The title always comes first. The author is added only when non-blank, e.g. "Dune Frank
        // Herbert".
        val parts = mutableListOf(book.title)
        book.author?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        return parts.joinToString(" ")
    }

    /**
     * Percent-encodes every reserved or non-ASCII character as UTF-8, and spaces become "+",
     * e.g. "Dune & Co" becomes "Dune+%26+Co".
     */
    private fun urlEncode(value: String): String = value
        .encodeURLParameter(spaceToPlus = true)
}
