package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.MarkBookReadRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient
) : BookRepository {

    override suspend fun markBookRead(bookId: Int, isRead: Boolean): Result<Unit> = runCatching {
        // The base URL is read on every call, not cached in this class.
        val response = httpClient.post(ApiBaseUrl.get() + "/status/$bookId/read") {
            contentType(ContentType.Application.Json)
            setBody(MarkBookReadRequest(isRead = isRead))
        }
        // Non-2xx statuses are thrown so runCatching returns them as a failed Result, the same as
        // network errors, instead of a success.
        if (!response.status.isSuccess()) throw response.toApiException()
        Unit
    }

    private companion object
}
