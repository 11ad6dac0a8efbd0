package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase
) : BookRepository {
    private companion object

    // Sends the favourite flag of an author to the server with retry, then updates
    // the cached author record.
    override suspend fun toggleAuthorFavorite(id: Int, isFavorite: Boolean) {
        retryOnFailure {
            httpClient.post("${ApiBaseUrl.get()}/authors/$id/favorite") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("is_favorite" to isFavorite))
            }
        }
        // Runs only once the request block returns without throwing, so the cache never shows a
        // flag the server call did not finish. An uncached author stays uncached; only the
        // matching record is rewritten.
        val dto = database.getCachedAuthors().firstOrNull { it.id == id }
        if (dto != null) database.cacheAuthors(listOf(dto.copy(isFavorite = isFavorite)))
    }

}
