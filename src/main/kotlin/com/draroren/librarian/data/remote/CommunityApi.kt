/*
 * Wraps the community and notification HTTP endpoints of the server at the address returned by
 * `baseUrl`, which is read again on every request. `getNotifications` and `getCommunityPeople`
 * throw when the status is not a success. All the other public functions go through `call`, which
 * runs the request through `retryOnFailure` and hands back a `Result`. Reads pass `idempotent =
 * true` to `call`, while writes keep the default `false`. Write bodies are attached through
 * `json`, which marks them as JSON and sets them with their real type.
 */
package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.CommunityCapabilitiesDto
import com.draroren.librarian.data.remote.dto.CommunityPeopleDto
import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.data.remote.dto.CommunitySettingsDto
import com.draroren.librarian.data.remote.dto.MarkNotificationsReadRequestDto
import com.draroren.librarian.data.remote.dto.MarkNotificationsReadResponseDto
import com.draroren.librarian.data.remote.dto.NotificationPageDto
import com.draroren.librarian.data.remote.dto.NotificationPreferencesDto
import com.draroren.librarian.data.remote.dto.SendRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.SendRecommendationResponseDto
import com.draroren.librarian.data.remote.dto.UpdateCommunitySettingsRequestDto
import com.draroren.librarian.data.remote.dto.UpdateRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.UpdateRecommendationResponseDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * HTTP client for the community/notifications endpoints.
 */
class CommunityApi(
    internal val httpClient: HttpClient,
    internal val baseUrl: () -> String = { ApiBaseUrl.get() },
) {
    // Sends `since` and `limit` as query parameters. Unlike the `Result`-based functions, failures
    // are thrown to the caller and nothing is retried here.
    suspend fun getNotifications(since: Long, limit: Int): NotificationPageDto {
        val response = httpClient.get("${baseUrl()}/notifications") {
            parameter("since", since)
            parameter("limit", limit)
        }
        // The status is checked before decoding, so an error response never reaches `body` as a
        // `NotificationPageDto`.
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body<NotificationPageDto>()
    }

    // The path has no `/api/v1` prefix, unlike `getPeople`, and this function throws instead of
    // returning a `Result`.
    suspend fun getCommunityPeople(): CommunityPeopleDto {
        val response = httpClient.get("${baseUrl()}/community/people")
        if (!response.status.isSuccess()) throw response.toApiException()
        return response.body<CommunityPeopleDto>()
    }

    // Ktor client wrapper for the community endpoints. Every public suspend function returns a
    // `Result`; reads are retried as idempotent, writes are not.

    /** Fetches the community capabilities. */
    suspend fun getCapabilities(): Result<CommunityCapabilitiesDto> =
        call(idempotent = true) { httpClient.get("${baseUrl()}/api/v1/community/capabilities") }

    /** Fetches the people the caller can share with. */
    suspend fun getPeople(): Result<CommunityPeopleDto> =
        call(idempotent = true) { httpClient.get("${baseUrl()}/api/v1/community/people") }

    /** Sends a recommendation for the given book. */
    suspend fun sendRecommendation(serverBookId: Int, request: SendRecommendationRequestDto):
            Result<SendRecommendationResponseDto> =
        call {
            // `serverBookId` goes into the path. `call` keeps its default `idempotent = false`, so
            // `retryOnFailure` is told this is a non-idempotent write.
            httpClient.post("${baseUrl()}/api/v1/community/books/${serverBookId}/recommendations") {
                json(request)
            }
        }

    /**
     * Recommendations addressed to the caller. [includeResolved] also returns the resolved ones.
     */
    suspend fun getInbox(includeResolved: Boolean = false): Result<List<CommunityRecommendationDto>> =
        call(idempotent = true) {
            httpClient.get("${baseUrl()}/api/v1/community/recommendations/inbox") {
                // Ktor renders the Boolean as `true` or `false` in the query string, and the
                // parameter is sent even when it keeps its default of `false`.
                parameter("include_resolved", includeResolved)
            }
        }

    /** The caller's own sent recommendations. */
    suspend fun getSent(): Result<List<CommunityRecommendationDto>> =
        call(idempotent = true) { httpClient.get("${baseUrl()}/api/v1/community/recommendations/sent") }

    /** Updates (resolves) a recommendation. */
    suspend fun updateRecommendation(recommendationId: Int, request: UpdateRecommendationRequestDto):
            Result<UpdateRecommendationResponseDto> =
        call {
            // A PATCH with `idempotent` left `false`, the same as the other write calls.
            httpClient.patch("${baseUrl()}/api/v1/community/recommendations/${recommendationId}") { json(request) }
        }

    /** Get the caller's community settings. */
    suspend fun getSettings(): Result<CommunitySettingsDto> =
        call(idempotent = true) { httpClient.get("${baseUrl()}/api/v1/community/settings") }

    /** Update community settings. */
    suspend fun updateSettings(request: UpdateCommunitySettingsRequestDto): Result<CommunitySettingsDto> =
        call { httpClient.patch("${baseUrl()}/api/v1/community/settings") { json(request) } }

    /** Marks notifications as read. */
    suspend fun markNotificationsRead(request: MarkNotificationsReadRequestDto): Result<MarkNotificationsReadResponseDto> =
        call { httpClient.post("${baseUrl()}/api/v1/community/notifications/read") { json(request) } }

    /** GET the delivery preferences. */
    suspend fun getNotificationPreferences(): Result<NotificationPreferencesDto> =
        call(idempotent = true) { httpClient.get("${baseUrl()}/api/v1/community/notifications/preferences") }

    /** Update delivery preferences. */
    suspend fun updateNotificationPreferences(request: NotificationPreferencesDto): Result<NotificationPreferencesDto> =
        call { httpClient.patch("${baseUrl()}/api/v1/community/notifications/preferences") { json(request) } }

    // `T` is reified and the function is inline, so `setBody` records the real DTO type, such as
    // `SendRecommendationRequestDto`, for serialization instead of an erased `Any`.
    private inline fun <reified T> HttpRequestBuilder.json(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Runs [request] through [retryOnFailure] and wraps the decoded body in a `Result`.
     * Cancellation is rethrown unwrapped; any other exception becomes a failure.
     */
    private suspend inline fun <reified T> call(idempotent: Boolean = false, crossinline request: suspend () -> HttpResponse):
            Result<T> = try {
        // `T` must be reified so that `body<T>()` can decode generic results such as
        // `List<CommunityRecommendationDto>` for `getInbox` and `getSent`.
        Result.success(retryOnFailure(idempotent) {
            // The lambda runs again on each attempt that `retryOnFailure` makes, so `baseUrl()`
            // and the request are rebuilt each time rather than reused.
            val response = request()
            // Throwing inside the retried block means a non-success status reaches
            // `retryOnFailure` as an exception, just like a network error.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<T>()
        })
    } catch (e: CancellationException) {
        // A cancelled request is not a failure.
        throw e
    } catch (e: Exception) {
        // This catch must stay after the `CancellationException` catch: that exception is itself
        // an `Exception` and would otherwise be wrapped as a failure. Any API, I/O or decoding
        // error ends up here.
        Result.failure(e)
    }
}
