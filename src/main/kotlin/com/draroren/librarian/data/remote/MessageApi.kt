/*
 * Wraps a Ktor HttpClient with suspend calls to fetch server capabilities and message history,
 * send messages and acknowledge them. Each call runs inside retryOnFailure and turns a non-success
 * status into the exception from toApiException. Results come back as a Result rather than a
 * thrown error, except that coroutine cancellation is rethrown. The base URL lambda is called on
 * every request, so a changed URL applies from the next call.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.MessageHistoryResponseDto
import com.draroren.librarian.data.remote.dto.SendMessageRequestDto
import com.draroren.librarian.data.remote.dto.SendMessageResponseDto
import com.draroren.librarian.data.remote.dto.ServerCapabilityTokensDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

class MessageApi(
    private val httpClient: HttpClient,
    private val baseUrl: () -> String = { ApiBaseUrl.get() },
) {
    suspend fun getCapabilities(): Result<ServerCapabilityTokensDto> = call(idempotent = true) {
        httpClient.get("${baseUrl()}/health/capabilities")
    }

    suspend fun getHistory(
        box: MessageBox,
        page: Int = 1,
        perPage: Int = 50,
    ): Result<MessageHistoryResponseDto> = call(idempotent = true) {
        httpClient.get("${baseUrl()}/messages/history") {
            parameter("box", box.wireValue)
            parameter("page", page)
            parameter("per_page", perPage)
        }
    }

    // Passes idempotent = false to retryOnFailure, unlike the two GET calls.
    suspend fun sendMessage(request: SendMessageRequestDto): Result<SendMessageResponseDto> = call(idempotent = false) {
        httpClient.post("${baseUrl()}/messages") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }

    // Follows the same flow as call but decodes no body, and leaves retryOnFailure at its default
    // idempotent setting.
    suspend fun acknowledgeMessage(messageId: Int): Result<Unit> = try {
        Result.success(retryOnFailure {
            val response = httpClient.post("${baseUrl()}/messages/$messageId/acknowledge")
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
        })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Runs the request with retries, turns a non-success status into its API exception and decodes the body as T.
    private suspend inline fun <reified T> call(
        idempotent: Boolean = false,
        crossinline request: suspend () -> HttpResponse,
    ): Result<T> = try {
        Result.success(retryOnFailure(idempotent = idempotent) {
            val response = request()
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            // Decoding happens inside the retry block, so a deserialization failure also reaches
            // retryOnFailure.
            response.body<T>()
        })
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch: CancellationException is itself an
        // Exception and would otherwise become a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
