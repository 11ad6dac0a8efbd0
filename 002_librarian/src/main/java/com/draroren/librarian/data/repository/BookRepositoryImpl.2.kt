package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.BooksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.getOrThrowApiException
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient
) : BookRepository {

    override suspend fun getBooksByGenre(
        genreId: Int,
        page: Int,
        perPage: Int
    ): BooksResponse {
        val result = safeNetworkCall("Fetch Books by Genre") {
            // The base URL is read on every call, not fixed at construction.
            val response: HttpResponse = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("genre_id", genreId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
            }
            // A non-success status throws before decoding, so an error body is never parsed as
            // BooksResponse.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<BooksResponse>()
        }
        // filterBlocked runs outside safeNetworkCall, so anything it throws is not wrapped by that
        // call.
        return result.getOrThrowApiException().filterBlocked()
    }

}
