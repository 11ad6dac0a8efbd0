/*
 * Wraps three contribution endpoints of the book API in suspend functions that each return a
 * Kotlin Result. Each call builds its URL from ApiBaseUrl.get() at call time and runs the request
 * inside safeNetworkCall. A non-2xx status is turned into an exception by toApiException, so the
 * wrapper reports it as NetworkResult.Error. Errors are logged with Napier under one tag and
 * passed on as Result.failure, while successes are unwrapped into plain values.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.model.FieldChange
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.NetworkResult
import com.draroren.librarian.util.safeNetworkCall
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ContributionApi(private val httpClient: HttpClient) {

    companion object {
        private const val TAG = "ContributionApi"
    }

    /** POST /books/:bookApiId/contributions */
    suspend fun submit(
        bookApiId: Int,
        changes: Map<String, FieldChange>,
    ): Result<SubmitContributionResponse> {
        // Keys are kept as given, and each domain FieldChange is copied into the wire DTO with its
        // original and new value; an empty map yields a request with no changes.
        val dtoChanges = changes.mapValues { (_, change) ->
            FieldChangeDto(change.originalValue, change.newValue)
        }
        val request = SubmitContributionRequest(dtoChanges)

        return when (val result = safeNetworkCall("Submit Contribution") {
            val response = httpClient.post("${ApiBaseUrl.get()}/books/$bookApiId/contributions") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Throwing rather than returning lets safeNetworkCall produce the Error branch;
            // otherwise an error body would be parsed as SubmitContributionResponse.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SubmitContributionResponse>()
        }) {
            is NetworkResult.Success -> Result.success(result.data)
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                Result.failure(result.exception)
            }
        }
    }

    /** GET /contributions — returns current user's contribution statuses */
    suspend fun fetchMine(): Result<List<ContributionStatusItem>> {
        return when (val result = safeNetworkCall("Fetch My Contributions") {
            val response = httpClient.get("${ApiBaseUrl.get()}/contributions")
            if (!response.status.isSuccess()) throw response.toApiException()
            // The list endpoint wraps its items in an envelope, so success later reads
            // result.data.data to strip both the NetworkResult and that wrapper.
            response.body<ContributionListResponse>()
        }) {
            is NetworkResult.Success -> Result.success(result.data.data)
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                Result.failure(result.exception)
            }
        }
    }

    /** DELETE /contributions/:serverId — retract a contribution */
    suspend fun retract(serverId: Long): Result<Unit> {
        return when (val result = safeNetworkCall("Retract Contribution") {
            val response = httpClient.delete("${ApiBaseUrl.get()}/contributions/$serverId")
            // Only the status is checked and the body is never read, so success maps to Unit.
            if (!response.status.isSuccess()) throw response.toApiException()
        }) {
            is NetworkResult.Success -> Result.success(Unit)
            is NetworkResult.Error -> {
                Napier.e(result.logMessage, tag = TAG)
                Result.failure(result.exception)
            }
        }
    }
}
