package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.UserListsResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    /**
     * Load the user's lists via `GET /lists`, retrying on failure and
     * wrapping the outcome in a [Result].
     */
    suspend fun getLists(): Result<UserListsResponse> = runCatching {
        retryOnFailure {
            val response = client.get {
                // The base URL is read inside the retried block, so every attempt uses its current
                // value.
                url("${ApiBaseUrl.get()}/lists")
                method = HttpMethod.Get
            }
            // Non-success statuses are thrown rather than returned, so they reach retryOnFailure
            // as failures and finally become a failed Result via runCatching.
            if (response.status.isSuccess()) {
                response.body<UserListsResponse>()
            } else {
                throw response.toApiException()
            }
        }
    }
}
