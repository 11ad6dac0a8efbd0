package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.UploadResponse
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
    private val client: HttpClient
) {

    /**
     * Any exception, including the one left after retries, comes back as Result.failure rather
     * than being thrown.
     */
    suspend fun uploadTheme(theme: ColorTheme): Result<UploadResponse> = runCatching {
        retryOnFailure {
            val response = client.post("${ApiBaseUrl.get()}/themes/upload") {
                contentType(ContentType.Application.Json)
                setBody(theme)
            }
            // Throwing on non-2xx lets retryOnFailure see the failure and keeps an error body from
            // being parsed as UploadResponse.
            if (!response.status.isSuccess()) throw toApiException(response)
            response.body<UploadResponse>()
        }
    }
}
