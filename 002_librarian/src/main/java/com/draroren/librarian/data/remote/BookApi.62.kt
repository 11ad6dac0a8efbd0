package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.data.remote.dto.CreateTagFilterRequest
import com.draroren.librarian.data.remote.dto.TagFilterResponse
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
    // Adds a tag filter for the current user, retried on failure and wrapped in a Result.
    suspend fun addMyTagFilter(tag: String, mode: String): Result<TagFilterDto> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retry block, once per attempt.
                val response = client.post("${ApiBaseUrl.get()}/users/me/tag-filters") {
                    contentType(ContentType.Application.Json)
                    setBody(CreateTagFilterRequest(tag, mode))
                }
                // A non-2xx status is thrown so retryOnFailure treats it as a failure; runCatching
                // wraps whatever escapes as a failed Result.
                if (!response.status.isSuccess()) throw response.toApiException()
                // Only the envelope's data field is returned.
                response.body<TagFilterResponse>().data
            }
        }
}
