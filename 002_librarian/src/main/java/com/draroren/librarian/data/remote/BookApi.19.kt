package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.NonLibraryBookRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookApi(private val client: HttpClient) {

    // Posts the non-library book status, retrying on failure; a non-success response is thrown as an API exception.
    suspend fun addNonLibraryBook(request: NonLibraryBookRequest): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so every attempt uses its current value.
            val response = client.post("${ApiBaseUrl.get()}/status/non-library/set") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Throwing here makes a non-success status end as a failed Result, like a network
            // error.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

}
