package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import com.draroren.librarian.util.retryOnFailure
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase
) : BookRepository {

    private companion object

    /**
     * The cache is updated only after the request call returns, and only for a series already
     * cached. Uncached series stay uncached.
     */
    override suspend fun toggleSeriesFavorite(id: Int, isFavorite: Boolean) {
        retryOnFailure {
            httpClient.post(ApiBaseUrl.get() + "/series/$id/favorite") {
                contentType(ContentType.Application.Json)
                // Sent as the JSON object {"is_favorite": true} or false.
                setBody(mapOf("is_favorite" to isFavorite))
            }
        }
        // Atualiza cache para que a próxima leitura reflita o toggle
        database.getCachedSeries()
            .firstOrNull { it.id == id }
            ?.let { series ->
                database.cacheSeries(listOf(series.copy(isFavorite = isFavorite)))
            }
    }

    override suspend fun getFavoriteAuthors(): List<AuthorDto> = retryOnFailure {
        val response = httpClient.get(ApiBaseUrl.get() + "/authors") {
            parameter("favorites", true)
            // This is a single request, so at most one page of up to 100 favorite authors is
            // returned.
            parameter("per_page", 100)
        }
        // A non-success status throws before decoding, so an error body is never parsed as
        // AuthorsResponse.
        if (!response.status.isSuccess()) throw response.toApiException()
        val body: AuthorsResponse = response.body()
        body.authors
    }
}
