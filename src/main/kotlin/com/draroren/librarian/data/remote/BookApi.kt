@file:OptIn(kotlin.time.ExperimentalTime::class)

package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.data.remote.dto.AddUserListItemRequest
import com.draroren.librarian.data.remote.dto.AllTagsResponseDto
import com.draroren.librarian.data.remote.dto.BatchBookResponse
import com.draroren.librarian.data.remote.dto.BatchRequest
import com.draroren.librarian.data.remote.dto.BlockedEntitiesResponse
import com.draroren.librarian.data.remote.dto.BlockedEntityResponse
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BookMatchDetailsResponse
import com.draroren.librarian.data.remote.dto.BookMatchSearchRequest
import com.draroren.librarian.data.remote.dto.BookMatchSearchResponse
import com.draroren.librarian.data.remote.dto.BookTagsResponseDto
import com.draroren.librarian.data.remote.dto.CreateBlockedEntityRequest
import com.draroren.librarian.data.remote.dto.CreateListeningGoalRequest
import com.draroren.librarian.data.remote.dto.CreatePlaylistRequest
import com.draroren.librarian.data.remote.dto.CreateTagFilterRequest
import com.draroren.librarian.data.remote.dto.CreateUserListRequest
import com.draroren.librarian.data.remote.dto.DailyStatsResponse
import com.draroren.librarian.data.remote.dto.DayTimelineResponse
import com.draroren.librarian.data.remote.dto.DeviceDto
import com.draroren.librarian.data.remote.dto.DevicesResponse
import com.draroren.librarian.data.remote.dto.DiscoveryShelfDto
import com.draroren.librarian.data.remote.dto.DiscoveryShelvesResponse
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.remote.dto.FeedbackRequest
import com.draroren.librarian.data.remote.dto.FeedbackResponse
import com.draroren.librarian.data.remote.dto.FileChunksResponse
import com.draroren.librarian.data.remote.dto.GenreBooksResponse
import com.draroren.librarian.data.remote.dto.GenreSeriesResponse
import com.draroren.librarian.data.remote.dto.HealthPingResponse
import com.draroren.librarian.data.remote.dto.HealthStatusResponse
import com.draroren.librarian.data.remote.dto.HistoryEventDto
import com.draroren.librarian.data.remote.dto.ListeningGoalBreakdownResponse
import com.draroren.librarian.data.remote.dto.ListeningGoalListResponse
import com.draroren.librarian.data.remote.dto.ListeningGoalResponse
import com.draroren.librarian.data.remote.dto.ListeningSessionReport
import com.draroren.librarian.data.remote.dto.MarkNotifiedRequest
import com.draroren.librarian.data.remote.dto.NonLibraryBookRequest
import com.draroren.librarian.data.remote.dto.PlaylistDetailResponse
import com.draroren.librarian.data.remote.dto.PlaylistListResponse
import com.draroren.librarian.data.remote.dto.PlaylistResponse
import com.draroren.librarian.data.remote.dto.PopularTagsResponseDto
import com.draroren.librarian.data.remote.dto.ProgressListResponse
import com.draroren.librarian.data.remote.dto.QueueItemDto
import com.draroren.librarian.data.remote.dto.ReadingGoalDto
import com.draroren.librarian.data.remote.dto.ReadingHistoryResponse
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.data.remote.dto.ReassignEventsRequest
import com.draroren.librarian.data.remote.dto.ReassignEventsResponse
import com.draroren.librarian.data.remote.dto.RemotePositionsResponse
import com.draroren.librarian.data.remote.dto.RenameDeviceRequest
import com.draroren.librarian.data.remote.dto.RenameUserListRequest
import com.draroren.librarian.data.remote.dto.ReorderPlaylistRequest
import com.draroren.librarian.data.remote.dto.SeriesBooksResponse
import com.draroren.librarian.data.remote.dto.SeriesResponse
import com.draroren.librarian.data.remote.dto.SessionReportResponse
import com.draroren.librarian.data.remote.dto.ShelfBooksResponse
import com.draroren.librarian.data.remote.dto.StatisticsOverviewResponse
import com.draroren.librarian.data.remote.dto.SurpriseBookResponse
import com.draroren.librarian.data.remote.dto.SyncBookmarksRequest
import com.draroren.librarian.data.remote.dto.SyncBookmarksResponse
import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.data.remote.dto.SyncEventsResponse
import com.draroren.librarian.data.remote.dto.SyncPositionsRequest
import com.draroren.librarian.data.remote.dto.SyncPositionsResponse
import com.draroren.librarian.data.remote.dto.SyncProgressItem
import com.draroren.librarian.data.remote.dto.SyncRequest
import com.draroren.librarian.data.remote.dto.SyncResponse
import com.draroren.librarian.data.remote.dto.TagCountDto
import com.draroren.librarian.data.remote.dto.TagFilterDto
import com.draroren.librarian.data.remote.dto.TagFilterListResponse
import com.draroren.librarian.data.remote.dto.TagFilterResponse
import com.draroren.librarian.data.remote.dto.TimelineStatsResponse
import com.draroren.librarian.data.remote.dto.UnnotifiedBadgesResponse
import com.draroren.librarian.data.remote.dto.UpdateBookTagsRequest
import com.draroren.librarian.data.remote.dto.UpdateListeningGoalRequest
import com.draroren.librarian.data.remote.dto.UpdatePlaylistRequest
import com.draroren.librarian.data.remote.dto.UpdateProgressRequest
import com.draroren.librarian.data.remote.dto.UserBookStatusDto
import com.draroren.librarian.data.remote.dto.UserListItemResponse
import com.draroren.librarian.data.remote.dto.UserListItemsResponse
import com.draroren.librarian.data.remote.dto.UserListResponse
import com.draroren.librarian.data.remote.dto.UserListsResponse
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.CustomizationUploadResponse
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.domain.player2.PaginatedThemesResponse
import com.draroren.librarian.domain.player2.RatingRequest
import com.draroren.librarian.domain.player2.SkinCustomization
import com.draroren.librarian.domain.player2.UploadResponse
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.SkinsBaseUrl
import com.draroren.librarian.util.SyncApiTarget
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlin.Result
import kotlin.collections.emptyList
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Encodes each segment alone so slashes stay separators: "a b/c" becomes "a%20b/c".
 */
fun encodeDownloadPathSegments(path: String): String =
    path.split('/').joinToString("/") { it.encodeURLPathPart() }

/**
 * HTTP client for the catalog server's book endpoints.
 *
 * Every request runs inside the `retryOnFailure` wrapper and is wrapped in a
 * [Result]. Non-2xx responses are converted with `toApiException` and thrown.
 */
@Suppress("TooManyFunctions")
class BookApi(
    private val httpClient: HttpClient,
    private val deviceIdProvider: DeviceIdProvider? = null,
    // Holds the gallery sign-in token that the skin gallery calls send.
    internal val settingsManager: SettingsManager? = null,
) {
    internal val client: HttpClient = httpClient

    private fun getDeviceId(): String {
        // Without a provider, every request carries the same fixed placeholder ID.
        return deviceIdProvider?.getDeviceId() ?: "unknown_device"
    }

    private fun getDeviceName(): String {
        return deviceIdProvider?.getDeviceName() ?: "Unknown"
    }

    internal fun HttpRequestBuilder.addDeviceHeaders() {
        header("X-Device-ID", getDeviceId())
        header("X-Device-Name", getDeviceName())
    }

    /** Sync base URL: prefer server-provided URL, else local config ([ApiBaseUrl]). */
    internal fun syncUrl(path: String, baseUrlOverride: String? = null): String {
        // An explicit override wins, then the server-provided base, then local config. The path
        // is appended as-is, so any separator slash must come from one side only.
        val base = baseUrlOverride ?: SyncApiTarget.baseUrl ?: ApiBaseUrl.get()
        return base + path
    }

    /** Adds Bearer auth for sync API. */
    internal fun HttpRequestBuilder.addSyncAuth(authTokenOverride: String? = null) {
        // A null or blank token sends no Authorization header at all, rather than an empty "Bearer
        // ".
        (authTokenOverride ?: SyncApiTarget.authToken)?.takeIf { it.isNotBlank() }?.let { token ->
            header(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    /** Get list of all registered devices. */
    suspend fun getDevices(): Result<List<DeviceDto>> {
        return runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/devices")) {
                    addSyncAuth()
                    addDeviceHeaders()
                }

                // Throwing inside retryOnFailure hands non-2xx replies to its failure handling.
                // runCatching then turns the last failure into Result.failure.
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }

                val devicesResponse: DevicesResponse = response.body()
                devicesResponse.devices
            }
        }
    }

    /** Renames a device on the sync server. */
    suspend fun renameDevice(deviceId: String, name: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.put(syncUrl("/devices/$deviceId")) {
                addSyncAuth(); addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(RenameDeviceRequest(name))
            }
            // A non-success status must throw; otherwise runCatching would report a rejected
            // rename as success.
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }

    /** Deletes a device from the sync server. */
    suspend fun deleteDevice(deviceId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete(syncUrl("/devices/$deviceId")) {
                addSyncAuth(); addDeviceHeaders()
            }
            // A non-success status must throw, as in renameDevice, to be reported as a failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }

    // Fetches reading positions from the sync server, optionally only those changed since a given point.
    suspend fun getPositions(since: String? = null): Result<RemotePositionsResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/sync/positions")) {
                addSyncAuth()
                addDeviceHeaders()
                // With no since value the parameter is left off and every position is requested.
                if (since != null) {
                    parameter("since", since)
                }
            }
            // A non-2xx status is thrown rather than parsed, so it reaches retryOnFailure and ends
            // up as a failed Result instead of a body.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<RemotePositionsResponse>()
        }
    }

    /**
     * Any failure, including that thrown API exception, is returned as Result.failure instead of
     * propagating.
     */
    suspend fun pushPositions(request: SyncPositionsRequest): Result<SyncPositionsResponse> = runCatching {
        retryOnFailure {
            // A non-2xx status throws inside retryOnFailure before body() runs, so an error
            // payload is never parsed as SyncPositionsResponse.
            client.post(syncUrl("/sync/positions")) {
                addSyncAuth()
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }.also { if (!it.status.isSuccess()) throw it.toApiException() }
                .body<SyncPositionsResponse>()
        }
    }

    suspend fun getSyncBookmarks(since: String? = null): Result<SyncBookmarksResponse> = runCatching {
        retryOnFailure {
            val httpResponse: HttpResponse = client.get(syncUrl("/sync/bookmarks")) {
                addSyncAuth()
                addDeviceHeaders()
                // A null since leaves the parameter out of the query.
                since?.let { parameter("since", it) }
            }
            // A non-2xx status is thrown instead of being parsed as a body, so runCatching returns
            // it as a failed Result.
            if (!httpResponse.status.isSuccess()) throw httpResponse.toApiException()
            httpResponse.body<SyncBookmarksResponse>()
        }
    }

    // Uploads the bookmark sync request with sync auth and device headers, retrying on failure.
    suspend fun pushSyncBookmarks(request: SyncBookmarksRequest): Result<SyncBookmarksResponse> = runCatching {
        // Whatever escapes the retry, including the API errors thrown below, becomes a failed
        // Result instead of reaching the caller.
        retryOnFailure {
            // Each attempt builds and sends a new POST with the same body.
            val response: HttpResponse = client.post(syncUrl("/sync/bookmarks")) {
                addSyncAuth()
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            when {
                // Only 2xx responses are decoded; any other status is thrown as a failure.
                response.status.isSuccess() -> response.body<SyncBookmarksResponse>()
                else -> throw response.toApiException()
            }
        }
    }

    // Sends reading progress to the sync endpoint when a sync target is configured,
    // otherwise to the book's progress endpoint; a non-success status is thrown as an API exception.
    suspend fun updateReadingProgress(
        bookId: Int,
        positionMs: Long,
        progress: Int,
        currentChapter: Int? = null,
        currentChapterName: String? = null,
        title: String? = null,
        author: String? = null,
        apiId: Int? = null
    ): Result<Unit> = runCatching {
        retryOnFailure {
            val response: HttpResponse =
                if (SyncApiTarget.baseUrl != null) {
                    // One timestamp serves as both the request timestamp and the item's
                    // lastPlayed, so the two always match. Instant.toString gives an ISO-8601 UTC
                    // string.
                    val ts = Instant.fromEpochMilliseconds(
                        PlatformTime.currentTimeMillis()
                    ).toString()
                    client.post(syncUrl("/sync/progress")) {
                        addSyncAuth()
                        addDeviceHeaders()
                        contentType(ContentType.Application.Json)
                        // The item falls back to the local bookId when apiId is null. Chapter
                        // fields are dropped on this path, and title and author are sent only
                        // here.
                        setBody(
                            SyncRequest(
                                clientTimestamp = ts,
                                progress = listOf(
                                    SyncProgressItem(
                                        bookId = apiId ?: bookId,
                                        title = title,
                                        author = author,
                                        positionMs = positionMs,
                                        progressPercentage = progress.toFloat(),
                                        lastUpdated = ts
                                    )
                                )
                            )
                        )
                    }
                } else {
                    client.put("${ApiBaseUrl.get()}/books/$bookId/progress") {
                        contentType(ContentType.Application.Json)
                        // position_seconds truncates toward zero, so 90_999 ms becomes 90. Title,
                        // author and apiId are not sent on this path.
                        setBody(
                            UpdateProgressRequest(
                                deviceId = getDeviceId(),
                                currentPositionSeconds = (positionMs / 1000).toInt(),
                                currentChapter = currentChapter,
                                currentChapterName = currentChapterName
                            )
                        )
                    }
                }
            // Only 2xx counts as success. The throw happens inside retryOnFailure, and runCatching
            // turns whatever escapes into Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // Sync calls that post progress and events to the server, retrying on failure and
    // wrapping the outcome in a Result.

    /**
     * Any exception, including the one left once retries stop, comes back as Result.failure
     * instead of reaching the caller.
     */
    suspend fun syncProgress(request: SyncRequest): Result<SyncResponse> = runCatching {
        retryOnFailure {
            val response =
                client.post(syncUrl("/sync/progress")) {
                    addSyncAuth()
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            if (!response.status.isSuccess()) {
                // Throwing inside the retried block makes an error status count as a failed
                // attempt, rather than being decoded as a response body.
                throw response.toApiException()
            }
            response.body()
        }
    }

    /**
     * The overrides go only to syncUrl and addSyncAuth for this call; the body is sent the same
     * either way.
     */
    suspend fun syncEvents(
        request: SyncEventsRequest,
        baseUrlOverride: String? = null,
        authTokenOverride: String? = null,
    ): Result<SyncEventsResponse> = runCatching {
        retryOnFailure {
            val response =
                client.post(syncUrl("/sync/events", baseUrlOverride)) {
                    addSyncAuth(authTokenOverride)
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body()
        }
    }

    // Posts the batch request with retries; failures, including non-success
    // statuses turned into API exceptions, end up in the returned Result.
    suspend fun batchBooks(request: BatchRequest): Result<List<BatchBookResponse>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses the current
            // value.
            val response = client.post("${ApiBaseUrl.get()}/books/batch") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Checking the status before body() keeps an error payload from being parsed as a book
            // list; the exception then goes to retryOnFailure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<List<BatchBookResponse>>()
        }
    }

    /**
     * Exceptions left after retryOnFailure come back as Result.failure, not thrown to the caller.
     */
    suspend fun acknowledgeRecommendation(recommendationId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post(ApiBaseUrl.get() + "/recommendations/$recommendationId/acknowledge")
            // Throwing here hands a non-2xx status to retryOnFailure like any other error.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
        }
        Unit
    }

    suspend fun getStatisticsOverview(period: String): Result<StatisticsOverviewResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/statistics/overview")) {
                addSyncAuth()
                addDeviceHeaders()
                parameter("period", period)
            }
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            // Decoded only after the status check, so error bodies are never read as an overview.
            response.body<StatisticsOverviewResponse>()
        }
    }

    /**
     * Failures, including a non-success status, come back as a failed Result instead of being
     * thrown.
     */
    suspend fun getDailyStats(
        startDate: String? = null,
        endDate: String? = null,
        limit: Int = 30
    ): Result<DailyStatsResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/statistics/daily")) {
                addSyncAuth()
                addDeviceHeaders()
                // A null date leaves its parameter off the request entirely.
                startDate?.let { parameter("start_date", it) }
                endDate?.let { parameter("end_date", it) }
                parameter("limit", limit)
            }
            // Checked before parsing so an error response is never read as statistics.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<DailyStatsResponse>()
        }
    }

    /**
     * Errors come back as Result.failure instead of being thrown.
     */
    suspend fun getAllReadingProgress(): Result<List<ReadingProgressDto>> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/progress")
            // A non-success status is thrown rather than parsed, so it fails the attempt instead
            // of reading an error body as progress.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<ProgressListResponse>().progress
        }
    }

    // Loads the reading queue and maps each status entry with a known book id to a QueueItemDto.
    suspend fun getQueue(): Result<List<QueueItemDto>> = runCatching {
        retryOnFailure {
            val response = client.prepareGet("${ApiBaseUrl.get()}/status/list/queue").execute()
            // Any status other than 200, including other 2xx codes, is logged and thrown as an
            // error.
            if (response.status != HttpStatusCode.OK) {
                Napier.e("Queue Endpoint Error: ${response.status} at status/list/queue", tag = "BookApi")
                throw response.toApiException()
            }
            val statuses: List<UserBookStatusDto> = response.body()
            statuses.mapNotNull { status ->
                val bId = status.bookId ?: status.book?.id ?: return@mapNotNull null
                // A status without its own id takes the book id. Missing title, authors or target
                // date get display placeholders instead of null.
                QueueItemDto(
                    id = status.id ?: bId,
                    bookId = bId,
                    bookTitle = status.book?.title ?: "Unknown Book",
                    author = status.book?.authorsList?.joinToString(", ") ?: "Unknown Author",
                    coverUrl = status.book?.coverUrl,
                    order = status.order,
                    startDate = status.targetDate ?: "Soon",
                    addedAt = status.updatedAt
                )
            }
        }
    }

    // Puts a book into the reading queue, retried on failure and checked against the response status.
    suspend fun addToQueue(bookId: Int, startDate: String? = null): Result<Unit> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val response: HttpResponse = client.post("${ApiBaseUrl.get()}/status/$bookId/set") {
                    contentType(ContentType.Application.Json)
                    setBody(mapOf("status" to "queue", "target_date" to startDate))
                }
                // Ktor returns non-2xx responses without throwing by default, so the status is
                // checked here; the thrown exception reaches runCatching as a failed Result.
                if (!response.status.isSuccess()) throw response.toApiException()
            }
        }

    // Taking a book off the queue resets its status to "not_started".
    suspend fun removeFromQueue(bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post("${ApiBaseUrl.get()}/status/$bookId/set") {
                contentType(ContentType.Application.Json)
                setBody(mapOf("status" to "not_started"))
            }
            // Without this throw, a rejected request would return normally and be reported as
            // success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    /**
     * Any exception that escapes retryOnFailure comes back as a failed Result instead of being
     * thrown to the caller.
     */
    suspend fun reorderQueue(queueItems: List<QueueItemDto>): Result<Unit> = runCatching {
        retryOnFailure { reorderQueueAttempt(queueItems) }
    }

    // Fetches the reading goals from the status endpoint, retries on failure, and wraps the outcome in a Result.
    suspend fun getReadingGoals(
    ): Result<List<ReadingGoalDto>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val response = client.get(
                "${ApiBaseUrl.get()}/status/goals"
            )
            // Only 200 counts as success; any other status, even another 2xx, is logged and
            // thrown, ending as a failed Result.
            if (response.status != HttpStatusCode.OK) {
                Napier.e(
                    "Reading Goals Endpoint Error: ${response.status} at status/goals",
                    tag = "BookApi"
                )
                throw response.toApiException()
            }
            // Decoded only after the status check, so error bodies are never parsed as goals.
            response.body<List<ReadingGoalDto>>()
        }
    }

    /** Fetch reading history timeline data. */
    suspend fun getReadingHistory(
        groupBy: String = "month",
        year: Int? = null,
        limit: Int = 12,
    ): Result<ReadingHistoryResponse> = runCatching {
        retryOnFailure {
            client.get {
                url(syncUrl("/statistics/reading-history"))
                addSyncAuth()
                parameter("group_by", groupBy)
                // A null year leaves the year parameter out entirely instead of sending an empty
                // value.
                year?.let { parameter("year", it) }
                parameter("limit", limit)
            }.let { response ->
                if (response.status != HttpStatusCode.OK) {
                    Napier.e(
                        "Reading History Endpoint Error: ${response.status} at statistics/reading-history",
                        tag = "BookApi"
                    )
                    // Throwing here sends non-OK statuses down the same failure path as network
                    // errors. Whatever escapes retryOnFailure becomes a Result.failure through
                    // runCatching.
                    throw response.toApiException()
                }
                // The target type comes from the function's return type, ReadingHistoryResponse.
                response.body()
            }
        }
    }

    /** Fetch paginated activity history. */
    suspend fun getHistory(page: Int = 1): Result<List<HistoryEventDto>> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/history")) {
                addSyncAuth()
                url {
                    // The page is sent unchecked; values below 1 still reach the server.
                    parameters.append("page", page.toString())
                }
            }
            if (response.status != HttpStatusCode.OK) {
                Napier.e("Get History Endpoint Error: ${response.status} at history", tag = "BookApi")
                throw response.toApiException()
            }
            response.body()
        }
    }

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

    // Fetches the reading progress list for one device, with retries and error mapping.
    suspend fun getProgressByDevice(deviceId: String): Result<List<ReadingProgressDto>> =
        runCatching {
            // Any exception leaving this block, including the mapped API error, becomes a failed
            // Result instead of propagating.
            retryOnFailure {
                val response = client.get("${ApiBaseUrl.get()}/progress/device/$deviceId")
                // Only 2xx responses are decoded; other statuses throw, so error bodies are never
                // parsed as progress.
                if (response.status.isSuccess()) {
                    response.body<ProgressListResponse>().progress
                } else throw response.toApiException()
            }
        }

    /** Downloads the cover image as raw bytes. Failures are returned as a failed Result. */
    suspend fun getCoverImage(bookId: Int): Result<ByteArray> = runCatching {
        retryOnFailure {
            // The base URL is read on every attempt, so retries pick up its current value.
            val response = client.get("${ApiBaseUrl.get()}/books/$bookId/cover")
            if (!response.status.isSuccess()) {
                // Throwing makes a non-success status a failure retryOnFailure sees; otherwise an
                // error body would come back as image bytes.
                throw response.toApiException()
            }
            response.body()
        }
    }

    /** Downloads a single audio file as raw bytes, retrying on failure. */
    suspend fun downloadAudioFile(bookId: Int, filename: String): Result<ByteArray> = runCatching {
        retryOnFailure {
            downloadAudioFileAttempt(filename, bookId)
        }
    }

    // Remote calls that return a Result: the manifest download and the file chunk listing,
    // each run through a retry wrapper.

    suspend fun getStandardManifest(bookId: Int): Result<DownloadManifestResponse> =
        runCatching {
            // Whatever still fails after retryOnFailure becomes a failed Result instead of being
            // thrown.
            retryOnFailure {
                // The base URL is read inside the retried block, so every attempt uses its current
                // value.
                val response = client.get("${ApiBaseUrl.get()}/books/$bookId/download-manifest")
                // A non-success status is thrown so retryOnFailure handles it like a network
                // failure, not parsing an error body.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<DownloadManifestResponse>()
            }
        }

    suspend fun getFileChunks(bookId: Int, filename: String): Result<FileChunksResponse> =
        runCatching {
            retryOnFailure {
                val response: HttpResponse = client.get("${ApiBaseUrl.get()}/books/$bookId/files/${encodeDownloadPathSegments(filename)}/chunks")
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<FileChunksResponse>()
            }
        }

    /** Ping the health endpoint. Returns success if the sync server is reachable. */
    suspend fun pingHealth(): Result<HealthPingResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${syncUrl("/health/ping")}")
            // Throws on a non-2xx status so the Result fails instead of parsing an error body.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<HealthPingResponse>()
        }
    }

    /**
     * Test a server URL by pinging its /health/ping endpoint.
     * No base URL requirement.
     */
    suspend fun testServerUrl(url: String): Boolean {
        return try {
            val trimmed = url.trimEnd('/')
            val response = client.get("$trimmed/health/ping")
            response.status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Errors left after retries become a failed Result, whereas getBookById throws them.
     */
    suspend fun getSystemHealth(): Result<HealthStatusResponse> = runCatching {
        retryOnFailure {
            val response = client.get(syncUrl("/health"))
            // Throwing hands non-success statuses to retryOnFailure instead of decoding an error
            // body.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<HealthStatusResponse>()
        }
    }

    suspend fun getBookById(bookId: Int): BookDto = retryOnFailure {
        val response = client.get("${ApiBaseUrl.get()}/books/$bookId") {
            parameter("enhanced", true)
        }
        if (!response.status.isSuccess()) throw response.toApiException()
        decodeBookResponse(response)
    }

    // The book may be wrapped in a "data" or "book" envelope, or be the root itself.
    private suspend fun decodeBookResponse(response: HttpResponse): BookDto {
        // Read as text so the envelope can be inspected before decoding.
        val text = response.bodyAsText()
        val root = json.parseToJsonElement(text)
        // "data" wins over "book", even when "data" holds a JSON null; a non-object root is
        // decoded directly.
        val bookElement = (root as? JsonObject)?.let { obj ->
            obj["data"] ?: obj["book"]
        } ?: root
        return json.decodeFromJsonElement(BookDto.serializer(), bookElement)
    }

    /**
     * Update the tags of a book on the catalog server.
     */
    suspend fun updateBookTags(
        bookId: Int?,
        title: String,
        author: String?,
        scope: String,
        groupId: Int?,
        tags: List<String>,
    ): Result<Unit> = runCatching {
        retryOnFailure {
            // Built inside the retry block, so each attempt sends the same request rebuilt from
            // the arguments.
            val request = UpdateBookTagsRequest(
                scope = scope,
                groupId = groupId,
                title = title,
                author = author,
                tags = tags,
                bookId = bookId,
            )
            val response = client.put(syncUrl("/tags/book")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                // Thrown inside the retry block, so `retryOnFailure` sees the failure first;
                // whatever it finally rethrows is turned into a failed Result by `runCatching`.
                throw response.toApiException()
            }
        }
    }

    /**
     * Fetch book tags for a single book by ID or title/author.
     * Returns the raw DTO.
     */
    suspend fun getBookTags(
        bookId: Int?,
        title: String,
        author: String?,
    ): Result<com.draroren.librarian.data.remote.dto.BookTagsResponseDto> =
        runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/tags/book")) {
                    addSyncAuth()
                    // book_id is sent only when known; title is always sent so the server can
                    // still match by title and author.
                    if (bookId != null) {
                        parameter("book_id", bookId)
                    }
                    parameter("title", title)
                    // Ktor adds no query parameter for a null value, so a null author is simply
                    // omitted.
                    parameter("author", author)
                }
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Decoded only after the status check, so error bodies are never parsed as this
                // DTO.
                response.body<BookTagsResponseDto>()
            }
        }

    /**
     * Fetch popular tags from the catalog server.
     */
    suspend fun getPopularTags(limit: Int = 20): Result<List<String>> =
        runCatching {
            retryOnFailure {
                val response = client.get(syncUrl("/tags/popular")) {
                    addSyncAuth()
                    parameter("limit", limit)
                }
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Only the tag list is returned; other fields of the response are dropped.
                response.body<PopularTagsResponseDto>().tags
            }
        }

    // ── Skins ─────────────────────────────────────────────────────────────────

    /**
     * Fetches a page of popular skins.
     *
     * @param page 1-based page number.
     * @param pageSize Number of skins per page.
     * @return [Result] wrapping a [PaginatedSkinsResponse].
     */
    suspend fun getPopularSkins(page: Int = 1, pageSize: Int = 20): Result<PaginatedSkinsResponse> =
        runCatching { retryOnFailure { popularSkinsRequest(page, pageSize) } }

    /**
     * Fetches a page of recent skins.
     *
     * @param page 1-based page number.
     * @param pageSize Number of skins per page.
     * @return [Result] wrapping a [PaginatedSkinsResponse].
     */
    suspend fun getRecentSkins(page: Int = 1, pageSize: Int = 20): Result<PaginatedSkinsResponse> =
        runCatching { retryOnFailure { recentSkinsRequest(page, pageSize) } }

    // ── Tags ──────────────────────────────────────────────────────────────────

    suspend fun getAllTags(): Result<List<TagCountDto>> = runCatching {
        // Whatever escapes the retry block, whether a network error, an error status or a parse
        // failure, becomes a failed Result instead of propagating to the caller.
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses the current
            // value.
            val response = client.get("${ApiBaseUrl.get()}/tags/all")
            // Throw before decoding so an error body is never parsed as tags and the retry wrapper
            // sees the failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<AllTagsResponseDto>().tags
        }
    }

    // Skin search and skin download calls, which retry on failure and wrap their
    // outcome in a Result.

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

    /**
     * Submits a rating, with an optional review, for a skin.
     * POST {skins base url}/skins/{skinId}/rate
     */
    suspend fun rateSkin(skinId: String, rating: Int, review: String? = null): Result<Unit> = runCatching {
        // The whole request is rebuilt on each attempt, and any exception left after retrying is
        // returned as a failed Result instead of being thrown.
        retryOnFailure {
            // The base URL is read again on every attempt, not once per call.
            val response = client.post("${SkinsBaseUrl.get()}/skins/$skinId/rate") {
                withGalleryToken(settingsManager)
                contentType(ContentType.Application.Json)
                setBody(RatingRequest(rating = rating, review = review))
            }
            // A refused rating is a failure; the body itself is not needed.
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }

    /**
     * Gets one page of the current user's skins.
     *
     * @param page page number (default: 1)
     * @param pageSize items per page (default: 20)
     */
    suspend fun getMySkins(
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<PaginatedSkinsResponse> = runCatching {
        retryOnFailure {
            fetchMySkins(
                page = page,
                pageSize = pageSize,
            )
        }
    }

    /**
     * Any exception, including the last one left after retries, comes back as a failed Result
     * instead of being thrown.
     */
    suspend fun forkSkin(skinId: String, name: String, description: String? = null): Result<GallerySkin> = runCatching {
        retryOnFailure {
            val response = client.post("${SkinsBaseUrl.get()}/skins/$skinId/fork") {
                withGalleryToken(settingsManager)
                contentType(ContentType.Application.Json)
                setBody(mapOf("name" to name, "description" to description))
            }
            // A non-success status is thrown so retryOnFailure sees it as a failure, not a
            // response to decode.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }

    /**
     * If all three optional arguments are null, an empty JSON object is sent.
     */
    suspend fun updateSkinMetadata(
        skinId: String,
        name: String? = null,
        description: String? = null,
        isPublic: Boolean? = null,
    ): Result<GallerySkin> = runCatching {
        retryOnFailure {
            // Only the fields that were given are sent in the PATCH body.
            // A JSON object, as the text and true/false values cannot share one map serializer.
            val body = buildJsonObject {
                name?.let { put("name", it) }
                description?.let { put("description", it) }
                isPublic?.let { put("is_public", it) }
            }
            // The base URL is read again on every attempt.
            val response = client.patch("${SkinsBaseUrl.get()}/skins/$skinId") {
                withGalleryToken(settingsManager)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-success status is thrown rather than returned, so it reaches retryOnFailure,
            // and anything it rethrows ends up as a failed Result from runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }

    /** Deletes a skin from the skins service, retrying on failure. */
    suspend fun deleteSkinFromServer(skinId: String): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so it is read again on every attempt.
            val response = client.delete("${SkinsBaseUrl.get()}/skins/$skinId") { withGalleryToken(settingsManager) }
            if (!response.status.isSuccess()) throw response.toApiException()
            Unit
        }
    }

    /** Fetches a skin's details from the skins service, retrying on failure. */
    suspend fun getSkinDetails(skinId: String): Result<GallerySkin> = runCatching {
        retryOnFailure {
            val response = client.get("${SkinsBaseUrl.get()}/skins/$skinId")
            // A non-2xx status is thrown rather than decoded as a skin, so it reaches
            // retryOnFailure and, if still thrown, becomes a failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GallerySkin>()
        }
    }

    // Each call wraps a retried network request in runCatching and returns its outcome as a Result.

    suspend fun uploadCustomization(
        skinId: String,
        type: String,
        visibility: String,
        value: String? = null,
        imageBytes: ByteArray? = null
    ): Result<CustomizationUploadResponse> = runCatching {
        retryOnFailure {
            performUploadCustomization(type, imageBytes, skinId, visibility, value)
        }
    }

    suspend fun getSkinCustomizations(skinId: String): Result<List<SkinCustomization>> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses the current
            // value from SkinsBaseUrl.
            val response: HttpResponse = client.get("${SkinsBaseUrl.get()}/skins/$skinId/customizations")
            // Non-2xx responses are turned into an API exception instead of being parsed.
            if (!response.status.isSuccess()) throw response.toApiException()
            // A body that cannot be parsed as a list throws, and runCatching turns that into a
            // failed Result.
            response.body<List<SkinCustomization>>()
        }
    }

    /**
     * Defaults ask for page 1 with 20 themes per page.
     */
    suspend fun getPopularThemes(page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> = runCatching {
        retryOnFailure { performGetPopularThemes(page, pageSize) }
    }

    // Each call returns a Result instead of throwing. A failure surfaces only after retryOnFailure has
    // given up.

    /**
     * Get recent themes
     * @param page Page number (1-indexed)
     * @param pageSize Number of items per page
     */
    suspend fun getRecentThemes(page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> {
        return runCatching {
            // The base URL is read inside the retried block, so every attempt reads ApiBaseUrl
            // again.
            retryOnFailure {
                client.get("${ApiBaseUrl.get()}/themes/recent") {
                    parameter("page", page)
                    // Page and page size are sent as given, with no range check in this method.
                    parameter("page_size", pageSize)
                }.body<PaginatedThemesResponse>()
            }
        }
    }

    /**
     * Search themes
     * @param query Search term
     * @param page Page number (1-indexed)
     * @param pageSize Number of items per page
     */
    suspend fun searchThemes(query: String, page: Int = 1, pageSize: Int = 20): Result<PaginatedThemesResponse> {
        return runCatching {
            retryOnFailure {
                client.get("${ApiBaseUrl.get()}/themes/search") {
                    parameter("q", query)
                    parameter("page", page)
                    parameter("page_size", pageSize)
                }.body<PaginatedThemesResponse>()
            }
        }
    }

    /**
     * Rate a theme, with an optional review
     */
    suspend fun rateTheme(themeId: String, rating: Int, review: String? = null): Result<Unit> {
        return runCatching {
            retryOnFailure {
                val response = client.post("${ApiBaseUrl.get()}/themes/$themeId/rate") {
                    contentType(ContentType.Application.Json)
                    setBody(RatingRequest(rating = rating, review = review))
                }
                // The response body is never read. Success means the post completed with a 2xx
                // status.
                if (!response.status.isSuccess()) throw response.toApiException()
                Unit
            }
        }
    }

    // API client for interacting with the Library API.

    suspend fun reportListeningSession(
        session: ListeningSessionReport
    ): Result<SessionReportResponse> = runCatching {
        retryOnFailure {
            // Built inside the retry block so each attempt sends a fresh request and reapplies
            // addSyncAuth.
            val response = client.post {
                url(syncUrl("/statistics/report"))
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(session)
            }
            // Throwing rather than returning hands non-success statuses to retryOnFailure and, if
            // that rethrows, to runCatching, so callers get them as Result failures.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SessionReportResponse>()
        }
    }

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

    /**
     * Mark badge ids as notified on the sync server, retried per [retryOnFailure].
     */
    suspend fun markBadgesNotified(badgeIds: List<Int>): Result<Unit> = runCatching {
        retryOnFailure {
            // Each attempt rebuilds the whole request, so auth and body are set again on every
            // retry.
            val response = client.post(syncUrl("/badges/mark-notified")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(MarkNotifiedRequest(badgeIds))
            }
            // Throwing makes a non-success status count as a failure for retryOnFailure, and
            // runCatching returns the final one as Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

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
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<UploadResponse>()
        }
    }

    /**
     * An empty weekdays list adds no weekdays[] parameter.
     */
    suspend fun getTimelineStats(
        from: String? = null,
        to: String? = null,
        groupBy: String = "day",
        dayFilter: String? = null,
        weekdays: List<Int> = emptyList(),
        detailPeriodType: String? = null,
        detailPeriod: String? = null,
    ): Result<TimelineStatsResponse> = runCatching {
        retryOnFailure {
            // The request is built inside the retried block, so each attempt sets its headers and
            // parameters again.
            val response: HttpResponse = client.get {
                url(syncUrl("/statistics/timeline"))
                addSyncAuth()
                addDeviceHeaders()
                // Null filters are left out of the query entirely, while group_by is always sent.
                from?.let { parameter("from", it) }
                to?.let { parameter("to", it) }
                parameter("group_by", groupBy)
                dayFilter?.let { parameter("day_filter", it) }
                // Each weekday is sent as its own "weekdays[]" query parameter
                weekdays.forEach { d ->
                    parameter("weekdays[]", d)
                }
                detailPeriodType?.let { parameter("detail_period_type", it) }
                detailPeriod?.let { parameter("detail_period", it) }
            }
            // A non-success status is thrown here so it reaches retryOnFailure as an exception;
            // anything still thrown after that becomes a failed Result through runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<TimelineStatsResponse>()
        }
    }

    // ---------------------------------------------------------------------
    // Day timeline
    // ---------------------------------------------------------------------

    /**
     * GET /statistics/timeline/day?date={date}&timezone={timezone}
     * @param date Calendar date sent as the "date" query parameter.
     * @param timezone Time zone sent as the "timezone" query parameter.
     */
    suspend fun getDayTimeline(date: String, timezone: String): Result<DayTimelineResponse> =
        runCatching {
            // Whatever retryOnFailure finally throws is caught by runCatching, so callers receive
            // Result.failure instead of an exception.
            retryOnFailure {
                val response = client.get(syncUrl("/statistics/timeline/day")) {
                    addSyncAuth()
                    addDeviceHeaders()
                    parameter("date", date)
                    parameter("timezone", timezone)
                }
                // Non-2xx responses are mapped to an API exception and thrown.
                if (!response.status.isSuccess()) {
                    // Thrown inside the retry block, so retryOnFailure treats a non-2xx status as
                    // a failed attempt.
                    throw response.toApiException()
                }
                // The body type is inferred from DayTimelineResponse; a parse failure is also
                // thrown within the retry block.
                response.body()
            }
        }

    // Fetches the playlist list; a non-success status is turned into an API exception,
    // and the whole retried request is wrapped in a Result.
    suspend fun getPlaylists(): Result<PlaylistListResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val path = "${ApiBaseUrl.get()}/playlists"
            val response = client.get(path)
            // Throwing here hands a bad status to retryOnFailure as a failure rather than a body.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body()
        }
    }

    // Posts a request to the playlists endpoint, retries on failure, and wraps the result.
    suspend fun createPlaylist(request: CreatePlaylistRequest): Result<PlaylistResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retry block, so each attempt calls ApiBaseUrl.get()
            // again.
            val response = client.post("${ApiBaseUrl.get()}/playlists") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // A non-success status throws instead of parsing an error body as PlaylistResponse;
            // runCatching then returns it as a failed Result.
            if (response.status.isSuccess()) response.body() else throw response.toApiException()
        }
    }

    // Fetches one playlist by id, retrying on failure, and wraps the outcome in a Result.
    suspend fun getPlaylist(playlistId: Int): Result<PlaylistDetailResponse> = runCatching {
        retryOnFailure {
            // The base URL is resolved on each request, not fixed when the client is built.
            val response = client.get("${ApiBaseUrl.get()}/playlists/$playlistId")
            // A non-success status throws instead of decoding the error body, so the caller
            // receives a failed Result.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body<PlaylistDetailResponse>()
        }
    }

    /**
     * Sends the playlist update with retries; any failure, including a non-success
     * response, is returned as a failed Result.
     */
    suspend fun updatePlaylist(playlistId: Int, request: UpdatePlaylistRequest): Result<PlaylistResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so each attempt uses its current value.
            val response = client.put("${ApiBaseUrl.get()}/playlists/$playlistId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Throwing turns a non-success status into a failed attempt, so retryOnFailure sees it
            // and a final failure becomes the failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            // A body that cannot be read as PlaylistResponse also fails the Result.
            response.body()
        }
    }

    // Each call is retried on failure; errors end up in the returned Result.
    suspend fun deletePlaylist(playlistId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete(ApiBaseUrl.get() + "/playlists/" + playlistId)
            // A non-success status is thrown rather than returned, so the retry treats it as a
            // failure and the Result carries it. Without the throw, an error response would come
            // back as success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun addBookToPlaylist(
        playlistId: Int,
        request: AddBookToPlaylistRequest,
    ): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post(ApiBaseUrl.get() + "/playlists/" + playlistId + "/books") {
                // Ktor uses this content type to pick a JSON serializer for the request object
                // passed to setBody.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // ===============================
    // Playlist item management
    // ===============================

    suspend fun removeBookFromPlaylist(playlistId: Int, bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt builds its URL
            // afresh.
            val response = client.delete("${ApiBaseUrl.get()}/playlists/$playlistId/books/$bookId")
            // Throwing on a non-2xx status makes the retried block fail, so the caller gets a
            // failed Result rather than Unit.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun reorderPlaylist(playlistId: Int, request: ReorderPlaylistRequest): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.post("${ApiBaseUrl.get()}/playlists/$playlistId/reorder") {
                // The JSON content type tells the client to serialize the request as JSON.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // Network interface for the book/sync REST API, built on Ktor Client.

    /**
     * GET /goals/listening → listening goals. The request is retried on failure;
     * a non-success status is thrown as an API exception.
     */
    suspend fun getListeningGoals(): Result<ListeningGoalListResponse> = runCatching {
        // The status check runs inside the retry block, so an error status throws where
        // retryOnFailure sees it; runCatching turns whatever escapes into a failed Result.
        retryOnFailure {
            client.get(syncUrl("/goals/listening")) {
                addSyncAuth()
                addDeviceHeaders()
            }.let { response ->
                if (!response.status.isSuccess()) throw response.toApiException()
                // Reached only on success, so error bodies are never parsed as this type.
                response.body<ListeningGoalListResponse>()
            }
        }
    }

    // Fetches the listening-goal history from the sync service, retrying on failure
    // and turning non-success responses into API exceptions.
    suspend fun getListeningGoalHistory(): Result<ListeningGoalListResponse> = runCatching {
        // Anything that escapes retryOnFailure, including the API exception below, is caught by
        // runCatching and returned as a failed Result rather than thrown to the caller.
        retryOnFailure {
            client.get {
                url(syncUrl("/goals/listening/history"))
                addSyncAuth()
                addDeviceHeaders()
            }.let { response ->
                if (!response.status.isSuccess()) {
                    throw response.toApiException()
                }
                // Decoding happens only after the status check, so error payloads are never parsed
                // as a goal list.
                response.body<ListeningGoalListResponse>()
            }
        }
    }

    // Posts the request to the sync endpoint and reads back the created goal, retrying on failure.
    suspend fun createListeningGoal(
        request: CreateListeningGoalRequest
    ): Result<ListeningGoalResponse> = runCatching {
        retryOnFailure {
            // The request is built inside the retried block, so each attempt posts afresh and adds
            // its own auth.
            val response = client.post(syncUrl("/goals/listening")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // A non-success status is thrown rather than returned, so retryOnFailure sees it as a
            // failure and, once retries stop, runCatching turns it into a failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<ListeningGoalResponse>()
        }
    }

    // Sends the updated goal to the sync server; retried on failure, errors are returned as a failed Result.
    suspend fun updateListeningGoal(
        goalId: Int,
        request: UpdateListeningGoalRequest,
    ): Result<ListeningGoalResponse> = runCatching {
        retryOnFailure {
            // Built inside the retry block so each attempt rebuilds the request, auth headers
            // included.
            val response = client.put(syncUrl("/goals/listening/$goalId")) {
                addSyncAuth()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Non-success statuses must throw so retryOnFailure counts them as failures; otherwise
            // body() would try decoding the error payload as a ListeningGoalResponse.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }
            response.body()
        }
    }

    // ── Listening goal lifecycle ──────────────────────────────────────────────

    /** Delete a listening goal from the server.  Returns success once the record is removed. */
    suspend fun deleteListeningGoal(goalId: Int): Result<Unit> =
        runCatching {
            // runCatching wraps the retry, so only what escapes retryOnFailure becomes the failed
            // Result.
            retryOnFailure {
                val response =
                    client.delete(syncUrl("/goals/listening/$goalId")) {
                        addSyncAuth()
                    }
                // A non-success status is thrown so it propagates out of the retry block like a
                // network error, and the caller gets a failed Result instead of success.
                if (!response.status.isSuccess()) throw response.toApiException()
            }
        }

    /** GET /goals/listening/{goalId}/breakdown -- the breakdown of a listening goal. */
    suspend fun getListeningGoalBreakdown(goalId: Int): Result<ListeningGoalBreakdownResponse> =
        runCatching {
            retryOnFailure {
                val response =
                    client.get(syncUrl("/goals/listening/$goalId/breakdown")) {
                        addSyncAuth()
                        addDeviceHeaders()
                    }
                if (!response.status.isSuccess()) throw response.toApiException()
                // The body is read only after the status check, so an error payload is never
                // parsed as a breakdown.
                response.body<ListeningGoalBreakdownResponse>()
            }
        }

    // Posts the request as JSON with retries, checks the response status and decodes the body.
    suspend fun searchForMatch(request: BookMatchSearchRequest): Result<BookMatchSearchResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val httpResponse = client.post("${ApiBaseUrl.get()}/books/match/search") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // Throwing inside the retried block makes a non-2xx status fail the attempt just
                // as a network error does. runCatching turns whatever escapes into Result.failure.
                if (!httpResponse.status.isSuccess()) {
                    throw httpResponse.toApiException()
                }
                httpResponse.body()
            }
        }

    /**
     * Fetch the full match details for a book, retrying on failure.
     * A non-success status is turned into an API exception and returned as a failed Result.
     */
    suspend fun getMatchDetails(bookId: Int): Result<BookMatchDetailsResponse> = runCatching {
        // The throw stays inside retryOnFailure, so a non-success status counts as a failure there
        // too. runCatching only wraps whatever escapes.
        retryOnFailure {
            // The status is checked before body(), so an error response is never parsed as
            // BookMatchDetailsResponse.
            client.get("${ApiBaseUrl.get()}/books/match/$bookId/details").also { response ->
                if (!response.status.isSuccess()) throw response.toApiException()
            }.body<BookMatchDetailsResponse>()
        }
    }

    /**
     * Reassign progress events from one book to another.
     *
     * Posts the request, checks the status, decodes the reply, and wraps the outcome
     * in a Result, retrying on failure.
     */
    suspend fun reassignEvents(request: ReassignEventsRequest): Result<ReassignEventsResponse> =
        runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so each attempt uses its current
            // value.
            val response = client.post("${ApiBaseUrl.get()}/books/match/reassign-events") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // A non-success status is thrown rather than decoded, so an error body is never read
            // as a response and the attempt counts as failed.
            if (!response.status.isSuccess()) {
                throw response.toApiException()
            }

            // A decoding error also throws and ends in the failed Result.
            response.body<ReassignEventsResponse>()
        }
    }

    // Discovery shelf calls: fetch the shelves and ask the server to refresh them.

    suspend fun getDiscoveryShelves(perPage: Int = 10): Result<List<DiscoveryShelfDto>> =
        runCatching {
            retryOnFailure {
                val response = client.get("${ApiBaseUrl.get()}/discovery/shelves") {
                    parameter("per_page", perPage)
                }
                // A non-success status is thrown rather than returned, so retryOnFailure treats it
                // as a failure, and runCatching turns whatever finally escapes into
                // Result.failure.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<DiscoveryShelvesResponse>().data
            }
        }

    suspend fun refreshDiscoveryShelves(): Result<Unit> = runCatching {
        // Unlike the shelf fetch, this POST is sent once, with no retry wrapper.
        val response = client.post("${ApiBaseUrl.get()}/discovery/refresh")
        if (!response.status.isSuccess()) throw response.toApiException()
    }

    /**
     * runCatching turns non-2xx statuses and client errors into a failed Result instead of
     * throwing.
     */
    suspend fun dismissDiscoveryShelf(shelfKey: String): Result<Unit> = runCatching {
        // Path-encoding keeps a key containing slashes or spaces as one URL segment.
        val response = client.delete("${ApiBaseUrl.get()}/discovery/shelves/${shelfKey.encodeURLPathPart()}")
        if (response.status.isSuccess()) Unit else throw response.toApiException()
    }

    suspend fun getShelfBooks(
        shelfKey: String,
        page: Int,
        perPage: Int,
        tagSpecs: List<String> = emptyList(),
    ): Result<ShelfBooksResponse> = runCatching {
        // Only this read is retried; the delete is sent once.
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/discovery/shelves/${shelfKey.encodeURLPathPart()}/books") {
                parameter("page", page)
                parameter("per_page", perPage)
                // Each tag becomes its own repeated tags[] parameter; an empty list sends none.
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            if (response.status.isSuccess()) response.body<ShelfBooksResponse>()
            else throw response.toApiException()
        }
    }

    // Fetches one random book from the discovery endpoint, retrying on failure,
    // and wraps the outcome in a Result.
    suspend fun getSurpriseBook(): Result<BookDto?> = runCatching {
        retryOnFailure {
            // The base URL is read inside the block, so each attempt uses its current value.
            val response = client.get("${ApiBaseUrl.get()}/discovery/surprise")
            // Non-success statuses are thrown rather than parsed, so they surface as a failed
            // Result instead of a body decoding error.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SurpriseBookResponse>().data
        }
    }

    // Genre books lookup: requests a page of books for a genre and retries failed calls.

    suspend fun getGenreBooks(
        genre: String,
        sort: String = "recent",
        page: Int = 1,
        perPage: Int = 24,
        tagSpecs: List<String> = emptyList(),
    ): Result<GenreBooksResponse> = runCatching {
        retryOnFailure {
            // Path-part encoding keeps a genre containing slashes or spaces inside one path
            // segment.
            val response = client.get("${ApiBaseUrl.get()}/genres/${genre.encodeURLPathPart()}/books") {
                parameter("sort", sort)
                parameter("page", page)
                parameter("per_page", perPage)

                // Each spec becomes its own repeated tags[] parameter; an empty list adds none.
                tagSpecs.forEach { spec ->
                    parameter("tags[]", spec)
                }
            }

            // Throwing on a non-2xx status lets retryOnFailure and runCatching see the failure,
            // rather than decoding an error body as GenreBooksResponse.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<GenreBooksResponse>()
        }
    }

    // Fetches one page of series for a genre; failures are retried and then wrapped in the Result.
    suspend fun getGenreSeries(genre: String, sort: String = "alpha", page: Int = 1, perPage: Int = 24, tagSpecs: List<String> = emptyList()): Result<GenreSeriesResponse> {
        return runCatching {
            retryOnFailure {
                val response = client.get {
                    // The genre is percent-encoded as one path segment, so a slash or space in it
                    // cannot change the route.
                    url("${ApiBaseUrl.get()}/genres/${genre.encodeURLPathPart()}/series")
                    parameter("sort", sort)
                    parameter("page", page)
                    parameter("per_page", perPage)
                    // Each tag adds its own repeated "tags[]" parameter; an empty list sends none.
                    tagSpecs.forEach { parameter("tags[]", it) }
                }
                if (response.status.isSuccess()) {
                    response.body<GenreSeriesResponse>()
                } else {
                    // Throwing here lets retryOnFailure see non-success statuses as failures, not
                    // just transport errors.
                    throw response.toApiException()
                }
            }
        }
    }

    /**
     * Fetches the series list with paging, an optional favorites filter and tag filters,
     * retried on failure.
     */
    suspend fun getSeries(
        page: Int = 1,
        perPage: Int = 50,
        favorites: Boolean = false,
        tagSpecs: List<String> = emptyList(),
    ): Result<SeriesResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/series") {
                parameter("page", page)
                parameter("per_page", perPage)
                // False omits the parameter entirely.
                if (favorites) parameter("favorites", true)
                // Each tag is sent as a repeated "tags[]" parameter; an empty list sends none.
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            // A non-success status becomes an exception so retryOnFailure sees it; a failure that
            // still escapes ends up as Result.failure via runCatching.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    // Fetches one page of a series' books, optionally filtered by genre ids and tag specs
    suspend fun getSeriesBooks(
        seriesId: Int,
        genreIds: List<Int> = emptyList(),
        tagSpecs: List<String> = emptyList(),
        page: Int = 1,
        perPage: Int = 100
    ): Result<SeriesBooksResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/series/$seriesId/books") {
                parameter("page", page)
                parameter("per_page", perPage)
                // Each id becomes its own "genre_ids[]" parameter, so the key repeats once per id;
                // an empty list adds none.
                genreIds.forEach { parameter("genre_ids[]", it) }
                tagSpecs.forEach { parameter("tags[]", it) }
            }
            // Throwing inside retryOnFailure sends a non-2xx status down the same path as a
            // network error, and runCatching turns the last failure into Result.failure.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<SeriesBooksResponse>()
        }
    }

    // ─── User ─────────────────────────────────────────────────────────────────

    // Loads the current user's tag filters, retrying the request on failure.
    suspend fun getMyTagFilters(): Result<List<TagFilterDto>> = runCatching {
        // Any exception escaping this block is caught by runCatching, so callers get a failed
        // Result, never a throw.
        retryOnFailure {
            val resp = client.get("${ApiBaseUrl.get()}/users/me/tag-filters")
            // Throwing on a non-2xx status keeps error bodies from being parsed as
            // TagFilterListResponse.
            if (!resp.status.isSuccess()) throw resp.toApiException()
            val body: TagFilterListResponse = resp.body()
            body.data
        }
    }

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

    // Each call returns a Result rather than throwing, so transport errors and error statuses both
    // come back as failures.

    suspend fun deleteMyTagFilter(filterId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/users/me/tag-filters/$filterId")
            // A non-success status must throw, because runCatching only turns exceptions into a
            // failed Result.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    suspend fun submitFeedback(request: FeedbackRequest): Result<FeedbackResponse> =
        runCatching {
            val response = client.post("${ApiBaseUrl.get()}/feedback") {
                addDeviceHeaders()
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw response.toApiException()
            // The body is read only after the status check, so an error payload is never decoded
            // as FeedbackResponse.
            response.body()
        }

    /**
     * Load the user's lists via `GET /lists`, retrying on failure and
     * wrapping the outcome in a [Result].
     */
    suspend fun getLists(): Result<UserListsResponse> = runCatching {
        retryOnFailure {
            val response = client.get {
                // The base URL is read inside the retried block, so every attempt uses its current
                // value.
                url("${ApiBaseUrl.get()}/lists")
                method = HttpMethod.Get
            }
            // Non-success statuses are thrown rather than returned, so they reach retryOnFailure
            // as failures and finally become a failed Result via runCatching.
            if (response.status.isSuccess()) {
                response.body<UserListsResponse>()
            } else {
                throw response.toApiException()
            }
        }
    }

    /**
     * Failures come back as a failed Result instead of being thrown.
     */
    suspend fun createList(request: CreateUserListRequest): Result<UserListResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses its current
                // value.
                val response = client.post("${ApiBaseUrl.get()}/lists") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // A non-2xx status is thrown so the body is never parsed as a list, and the error
                // ends up in the returned Result.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<UserListResponse>()
            }
        }

    // Renames a user list: sends a PATCH request for the list, retries on failure,
    // and wraps the outcome in a Result.
    suspend fun renameList(
        listId: String,
        request: RenameUserListRequest,
    ): Result<UserListResponse> = runCatching {
        retryOnFailure {
            // The base URL is read inside the retried block, so every attempt uses its current
            // value.
            val response = client.patch("${ApiBaseUrl.get()}/lists/$listId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Non-2xx statuses are thrown here, so they end up as a failed Result instead of being
            // decoded as a UserListResponse.
            if (!response.status.isSuccess()) throw response.toApiException()
            // The decoded type comes from the declared return type.
            response.body()
        }
    }

    // List deletion and list item retrieval calls.
    // Both run their HTTP request through a retry wrapper and convert
    // unsuccessful responses into API exceptions.

    /**
     * Any exception escaping retryOnFailure becomes a failed Result instead of being thrown to the
     * caller.
     */
    suspend fun getListItems(listId: String): Result<UserListItemsResponse> = runCatching {
        retryOnFailure {
            val response = client.get("${ApiBaseUrl.get()}/lists/$listId/items")
            // Throwing inside the retry block makes a non-2xx status a failure that retryOnFailure
            // sees, rather than a body to decode.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body()
        }
    }

    suspend fun deleteList(listId: String): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/lists/$listId")
            // Any 2xx status counts as success; the body is never read.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // Client for the remote API. [addListItem] adds an item to a user's list,
    // with retries and error handling.

    suspend fun addListItem(
        listId: String,
        request: AddUserListItemRequest,
    ): Result<UserListItemResponse> = runCatching {
        retryOnFailure {
            // The URL is built inside the retried block, so each attempt re-reads ApiBaseUrl.
            val response: HttpResponse = client.post("${ApiBaseUrl.get()}/lists/$listId/items") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                response.body<UserListItemResponse>()
            } else {
                // Non-success statuses are thrown rather than returned, so they reach
                // retryOnFailure and, if they escape it, become a failed Result.
                throw response.toApiException()
            }
        }
    }

    // --- Lists ---

    suspend fun removeListItem(listId: String, bookId: Int): Result<Unit> = runCatching {
        retryOnFailure {
            val response = client.delete("${ApiBaseUrl.get()}/lists/$listId/items/$bookId")
            // A non-2xx status is thrown inside the retried block, so it fails the attempt and
            // surfaces as Result.failure instead of a Unit success.
            if (!response.status.isSuccess()) throw response.toApiException()
        }
    }

    // --- Blocking ---

    suspend fun getBlocks(): Result<BlockedEntitiesResponse> = runCatching {
        retryOnFailure {
            // The base URL is read on each attempt, not once per call.
            val response = client.get("${ApiBaseUrl.get()}/blocks")
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<BlockedEntitiesResponse>()
        }
    }

    // Posts a new block to the server, retrying on failure; errors end up in the returned Result.
    suspend fun createBlock(request: CreateBlockedEntityRequest): Result<BlockedEntityResponse> =
        runCatching {
            retryOnFailure {
                // The base URL is read inside the retried block, so each attempt uses the current
                // value.
                val response = client.post("${ApiBaseUrl.get()}/blocks") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                // A non-success status is thrown rather than parsed, so an error body is never
                // read as BlockedEntityResponse and the failure reaches runCatching as
                // Result.failure.
                if (!response.status.isSuccess()) throw response.toApiException()
                response.body<BlockedEntityResponse>()
            }
        }

    // Tolerant parser for backend responses.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Delete a single block by id.
     */
    suspend fun deleteBlock(blockId: String): Result<Unit> = runCatching {
        retryOnFailure {
            // The base URL is read on each attempt.
            val response = client.delete("${ApiBaseUrl.get()}/blocks/$blockId")
            if (!response.status.isSuccess()) {
                // Non-2xx statuses throw, so retryOnFailure sees them and runCatching turns the
                // final error into a failed Result.
                throw response.toApiException()
            }
        }
    }
}
