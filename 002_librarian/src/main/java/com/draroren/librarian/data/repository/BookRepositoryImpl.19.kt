package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    override suspend fun getFavoriteSeries(): List<SeriesDto> = retryOnFailure {
        // The base URL is read inside the retried block, so every attempt uses its current value.
        val response = httpClient.get("${ApiBaseUrl.get()}/series") {
            parameter("favorites", true)
            // One request with page size 100; no further pages are fetched.
            parameter("per_page", 100)
        }
        // An error status is thrown as toApiException before decoding, so error bodies are never
        // parsed as SeriesResponse.
        if (!response.status.isSuccess()) {
            throw response.toApiException()
        }
        response.body<SeriesResponse>().series
    }

    override suspend fun getBookById(bookId: Int): BookDto = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/books/$bookId") {
            parameter("enhanced", true)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiException()
        }
        response.body<BookDto>()
    }

}
