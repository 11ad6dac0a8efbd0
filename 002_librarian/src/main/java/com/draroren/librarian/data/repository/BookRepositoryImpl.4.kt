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
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient
) : BookRepository {

    override suspend fun getBooksByAuthorAndGenre(
        authorId: Int,
        genreId: Int,
        page: Int,
        perPage: Int
    ): BooksResponse {
        val response = safeNetworkCall(operation = "Fetch Books by Author and Genre") {
            val httpResponse = httpClient.get("${ApiBaseUrl.get()}/books") {
                addDefaultLanguageFilter()
                parameter("author_id", authorId)
                parameter("genre_id", genreId)
                parameter("enhanced", true)
                parameter("page", page)
                parameter("per_page", perPage)
            }
            // Non-success statuses are thrown here so that body() never tries to parse an error
            // payload as BooksResponse.
            if (!httpResponse.status.isSuccess()) {
                throw httpResponse.toApiException()
            }
            httpResponse.body<BooksResponse>()
        }.getOrThrowApiException()
        
        // Runs after the page is fetched, so a returned page may hold fewer than perPage books.
        return response.filterBlocked()
    }

}
