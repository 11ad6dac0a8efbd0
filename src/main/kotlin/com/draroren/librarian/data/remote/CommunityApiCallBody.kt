package com.draroren.librarian.data.remote

import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Executes [request] and decodes the response body as [T]. Non-success responses are
 * thrown as the exception produced by [toApiException].
 */
internal suspend inline fun <reified T> call(
    request: suspend () -> HttpResponse
): T {
    val response = request()
    // Status is checked before decoding, so an error response body is never parsed as T.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body()
}
