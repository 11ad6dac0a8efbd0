package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.BlockedEntityResponse
import com.draroren.librarian.data.remote.dto.CreateBlockedEntityRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient,
) {
    // Posts a new block to the server, retrying on failure; errors end up in the returned Result.
    suspend fun createBlock(request: CreateBlockedEntityRequest): Result<BlockedEntityResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses the current
                // value.
                val response = client.post("${ApiBaseUrl.get()}/blocks") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // A non-success status is thrown rather than parsed, so an error body is never
                // read as BlockedEntityResponse and the failure reaches runCatching as
                // Result.failure.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<BlockedEntityResponse>()
            }
        }
}
