package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Skin search and skin download calls, which retry on failure and wrap their
 * outcome in a Result.
 */
class BookApi(private val client: HttpClient) {

    suspend fun searchSkins(
        query: String,
        page: Int = 1,
        pageSize: Int = 20
    ): Result<PaginatedSkinsResponse> = runCatching {
        retryOnFailure {
            // The base URL is read on every attempt.
            client.request("${SkinsBaseUrl.get()}/skins/search") {
                method = HttpMethod.Get
                parameter("q", query)
                parameter("page", page)
                parameter("page_size", pageSize)
            }.body()
        }
    }

    /**
     * Any exception left after retryOnFailure gives up becomes Result.failure instead of
     * propagating.
     */
    suspend fun downloadSkin(skinId: String): Result<ByteArray> = runCatching {
        retryOnFailure {
            val response: HttpResponse = client.request {
                url("${SkinsBaseUrl.get()}/skins/$skinId/download")
                method = HttpMethod.Get
            }
            // A non-success status becomes an exception so the retry and the Result treat it as a
            // failure, rather than returning an error body as skin bytes.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<ByteArray>()
        }
    }
}
