package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.UnnotifiedBadgesResponse
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookApi(
    private val client: HttpClient
) {
    // Fetches the unnotified badges from the sync server; non-success responses become API exceptions.
    suspend fun getUnnotifiedBadges(): Result<UnnotifiedBadgesResponse> =
        runCatching {
            // Anything escaping the retry, including the exception thrown below, becomes a failed
            // Result instead of propagating to the caller.
            retryOnFailure {
                // The request is built inside the retry block, so every attempt carries its own
                // sync auth.
                client.get(syncUrl("/badges/unnotified")) { addSyncAuth() }.run {
                    if (status.isSuccess()) body<UnnotifiedBadgesResponse>() else throw toApiException()
                }
            }
        }
}
