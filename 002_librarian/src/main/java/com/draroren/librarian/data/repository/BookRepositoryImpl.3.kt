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
import javax.inject.Inject

class BookRepositoryImpl @Inject constructor(
    private val httpClient: HttpClient,
) : BookRepository {

    /**
     * filterBlocked runs only on a successful result; failures surface as an exception instead.
     */
    override suspend fun getBooksByAuthor(
        authorId: Int,
        page: Int,
        perPage: Int,
        sort: String?,
        order: String?,
    ): BooksResponse = safeNetworkCall("Fetch Books by Author") {
        val response = httpClient.get("${ApiBaseUrl.get()}/books") {
            addDefaultLanguageFilter()
            parameter("author_id", authorId)
            parameter("enhanced", true)
            parameter("page", page)
            parameter("per_page", perPage)
            // A null sort or order is left out of the query entirely rather than sent empty.
            if (sort != null) parameter("sort", sort)
            if (order != null) parameter("order", order)
        }
        // Non-success statuses throw here, so an error payload is never decoded as BooksResponse.
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<BooksResponse>()
    }.getOrThrowApiException().filterBlocked()

}
