package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    // Fetches one page of authors; failed attempts are retried by retryOnFailure.
    private suspend fun fetchAuthorsFromNetwork(
        page: Int,
        perPage: Int,
        sort: String,
        search: String?,
    ): AuthorsResponse = retryOnFailure {
        // Inside the retried block, so each attempt calls ApiBaseUrl.get() again.
        val response = httpClient.get(ApiBaseUrl.get() + "/authors") {
            addDefaultLanguageFilter()
            parameter("page", page)
            parameter("per_page", perPage)
            parameter("sort", sort)
            // A null search omits the parameter entirely instead of sending an empty value.
            if (search != null) parameter("search", search)
        }
        // Throwing here passes the failure to retryOnFailure; otherwise an error body would be
        // parsed as AuthorsResponse.
        if (!response.status.isSuccess()) {
            Napier.e("Fetch authors failed: ${response.status.value} ${response.status.description}", tag = "BookRepo")
            throw response.toApiException()
        }
        response.body<AuthorsResponse>()
    }
}
