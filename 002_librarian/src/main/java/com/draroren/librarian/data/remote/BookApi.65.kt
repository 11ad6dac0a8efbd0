package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CreateUserListRequest
import com.draroren.librarian.data.remote.dto.UserListResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {
    /**
     * Failures come back as a failed Result instead of being thrown.
     */
    suspend fun createList(request: CreateUserListRequest): Result<UserListResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val response = client.post("${ApiBaseUrl.get()}/lists") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // A non-2xx status is thrown so the body is never parsed as a list, and the error
                // ends up in the returned Result.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<UserListResponse>()
            }
        }
}
