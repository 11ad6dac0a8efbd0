/*
 * Connects the app to an Audiobookshelf server over HTTP for connection checks, password sign-in,
 * library browsing, audio-file lookup, progress sync and listening stats. The sign-in call sends
 * no token. Every other request is built from the configured server URL and API token, and each
 * method turns a non-success status or a thrown exception into a failed Result instead of
 * throwing. Response bodies are read as text and decoded by one lenient Json instance into the
 * private models nested in the class. The only mutable state is the connected flag, and the
 * interface-facing progress methods convert between seconds and milliseconds.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendListeningStat
import com.draroren.librarian.domain.backend.BackendListeningStatMetric
import com.draroren.librarian.domain.backend.BackendListeningStats
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import com.draroren.librarian.util.AuthenticationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AudiobookshelfBackend(
    private val config: AudiobookshelfConfig,
    private val httpClient: HttpClient
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    override val id = config.id
    override val type = BackendType.AUDIOBOOKSHELF
    override val displayName = config.displayName
    override val isPrimary = config.isPrimary
    /**
     * Copied from config for callers to read; no method in this class checks it, so pushProgress
     * sends even when sync is disabled.
     */
    override val isProgressSyncEnabled = config.enableSync

    override val capabilities = setOf(
        BackendCapability.BROWSE,
        BackendCapability.DOWNLOAD,
        BackendCapability.HISTORY_SYNC,
        BackendCapability.STATS
    )

    /**
     * Starts as a guess made without any request: true only when both URL and token are non-blank.
     * Only testConnection, and refreshConnectionState through it, later updates it from a real
     * request.
     */
    private val _isConnected = MutableStateFlow(
        config.serverUrl.isNotBlank() && config.apiToken.isNotBlank()
    )
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * ignoreUnknownKeys lets the models declare only the fields they read. coerceInputValues turns
     * a JSON null for a non-null field with a default into that default, so a null title in
     * metadata becomes "".
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * A blank token fails at once without a network call and marks the backend disconnected.
     * Otherwise getLibraries serves as the probe, and the trailing map discards the library list,
     * leaving only success or failure.
     */
    override suspend fun testConnection(): Result<Unit> {
        if (config.apiToken.isBlank()) {
                _isConnected.value = false
            return Result.failure(Exception("Enter the API token from your Audiobookshelf user settings."))
        }

        return getLibraries().onSuccess {
            _isConnected.value = true
        }.onFailure {
            _isConnected.value = false
        }.map { }
    }

    /**
     * Posts the credentials as JSON with no Authorization header and returns the token on success.
     * It does not store the token or touch the connected flag. Any exception, including a decoding
     * failure, ends in the "Cannot reach server" message.
     */
    suspend fun loginWithPassword(username: String, password: String): Result<String> {
        return try {
            val response: HttpResponse = httpClient.post("$serverBaseUrl/login") {
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        AbsLoginRequest.serializer(),
                        AbsLoginRequest(username = username, password = password)
                    )
                )
            }

            if (!response.status.isSuccess()) {
                when (response.status.value) {
                    // 401 becomes an AuthenticationException carrying the status, so callers can
                    // tell bad credentials from other failures by type.
                    401 -> Result.failure(AuthenticationException(response.status, "Wrong username or password. Use the account's own username, not a display name."))
                    404 -> Result.failure(Exception("The server URL does not point at an Audiobookshelf server. Check the address, including any subpath like /audiobookshelf."))
                    else -> Result.failure(Exception("Server responded with ${response.status.value}. Check your server URL and credentials"))
                }
            } else {
                val responseText = response.body<String>()
                val parsed = json.decodeFromString(
                    AbsLoginResponse.serializer(),
                    responseText
                )
                // A missing user object, a missing token and a blank token all lead to the same
                // "no token" failure.
                val token = parsed.user?.token

                if (token.isNullOrBlank()) {
                    Result.failure(Exception("The server accepted the sign-in but returned no token."))
                } else {
                    Result.success(token)
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL"))
        }
    }

    suspend fun getLibraries(): Result<List<AbsLibrarySummary>> =
        try {
            val response = httpClient.get("$serverBaseUrl/api/libraries") {
                authHeader.let { (name, value) -> header(name, value) }
            }

            // 401 and 403 are treated alike as a rejected token; 404 points at a wrong base URL or
            // subpath.
            if (!response.status.isSuccess()) {
                // Map common status codes to actionable messages for the user.
                when (response.status.value) {
                    401, 403 -> Result.failure(
                        Exception("The server rejected that API token. Copy a fresh one from your user's settings in Audiobookshelf."),
                    )
                    404 -> Result.failure(
                        Exception("The server URL does not point at an Audiobookshelf API. Check the address, including any subpath like /audiobookshelf."),
                    )
                    else -> Result.failure(
                        Exception("Server responded with ${response.status.value}. Check your server URL and API token"),
                    )
                }
            } else {
                val bodyText = response.body<String>()
                // A body without a "libraries" key decodes to the empty default, so success can
                // carry an empty list.
                Result.success(json.decodeFromString<AbsLibrariesResponse>(bodyText).libraries)
            }
        } catch (e: Exception) {
            Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL and API token"))
        }

    override suspend fun refreshConnectionState() {
        testConnection()
    }

    /**
     * Trims every trailing slash, so a configured "host/abs//" becomes "host/abs" and paths joined
     * with "/" never get a double slash.
     */
    val serverBaseUrl: String get() = config.serverUrl.trimEnd('/')

    /**
     * Rebuilt from the config on every access, giving the pair ("Authorization", "Bearer " +
     * token).
     */
    val authHeader: Pair<String, String>
        get() = "Authorization" to "Bearer ${config.apiToken}"

    /**
     * Reads the item with the query parameter expanded=1 and returns its media's audio-file list.
     * A missing media object or file list gives an empty list rather than a failure.
     */
    suspend fun getAudioFiles(itemId: String): Result<List<AbsAudioFileInfo>> =
        try {
            val response = httpClient.get("$serverBaseUrl/api/items/$itemId") {
                authHeader.let { (name, value) -> header(name, value) }
                parameter("expanded", 1)
            }

            if (!response.status.isSuccess()) {
                Result.failure(
                    Exception("Failed to load Audiobookshelf item details: ${response.status.value}"),
                )
            } else {
                val bodyText = response.body<String>()
                val item = json.decodeFromString<AbsExpandedItem>(bodyText)
                // Only accept items from the configured library, when one is set.
                val configuredLibraryId = config.libraryId.takeIf { it.isNotBlank() }
                // The library check runs only when a non-blank libraryId is configured. With
                // "lib1" configured, an item in "lib2" fails as outside the library, and an item
                // reporting no libraryId fails as unverifiable. With no libraryId configured,
                // every item is accepted.
                if (configuredLibraryId != null && item.libraryId != configuredLibraryId) {
                    Result.failure(
                        if (item.libraryId == null) {
                            Exception("Cannot verify Audiobookshelf item library")
                        } else {
                            Exception("Audiobookshelf item is outside the configured library")
                        },
                    )
                } else {
                    Result.success(item.media?.audioFiles ?: emptyList())
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to load Audiobookshelf item details: ${e.message}"))
        }

    /** Sends the playback position (in seconds) of one library item to the server. */
    suspend fun pushProgress(
        itemId: String,
        currentTimeSeconds: Double,
        durationSeconds: Double,
        isFinished: Boolean,
    ): Result<Unit> = try {
        // PATCH to the per-item progress path with a JSON body of currentTime, duration and
        // isFinished. Unlike the connection methods, a thrown exception is returned unchanged
        // rather than wrapped in a user-facing message.
        val response = httpClient.patch(
            "$serverBaseUrl/api/me/progress/$itemId"
        ) {
            header(authHeader.first, authHeader.second); contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    AbsProgressUpdate(
                        currentTime = currentTimeSeconds,
                        duration = durationSeconds,
                        isFinished = isFinished,
                    )
                )
            )
        }
        if (response.status.isSuccess()) {
            Result.success(Unit)
        } else {
            Result.failure(Exception("HTTP ${response.status.value}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Fetches the user's progress entries, keyed by library item id; entries without an id are skipped. */
    internal suspend fun pullAllProgress(): Result<Map<String, AbsMediaProgress>> = try {
        // The URL and method are set inside the request builder rather than passed as arguments.
        // The request ends the same way as the other GET calls.
        val response = httpClient.get {
            url("$serverBaseUrl/api/me")
            header(authHeader.first, authHeader.second); method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            Result.failure(Exception("HTTP ${response.status.value}"))
        } else {
            // The user document decodes to an empty progress list when mediaProgress is absent. If
            // two entries share a libraryItemId, toMap keeps the later one.
            val body: AbsUserResponse = json.decodeFromString(response.body<String>())
            Result.success(
                body.mediaProgress.mapNotNull { progress ->
                    progress.libraryItemId?.let { it to progress }
                }.toMap()
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Fetches all server progress and keeps only the requested items, converted to milliseconds.
    override suspend fun pullProgress(itemIds: List<String>): Result<Map<String, ThirdPartyProgress>> =
        pullAllProgress().map { allProgress ->
            allProgress
                .filterKeys { it in itemIds }
                .mapValues { (_, p) ->
                    ThirdPartyProgress(
                        positionMs = (p.currentTime * 1000).toLong(),
                        isFinished = p.isFinished,
                        lastUpdatedAtEpochMs = p.lastUpdateEpochMs,
                    )
                }
        }

    /**
     * Converts milliseconds to fractional seconds before delegating: 90500 ms is sent as 90.5.
     * pullProgress multiplies by 1000 and truncates, so 90.5 comes back as 90500 ms.
     */
    override suspend fun pushProgress(
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        isFinished: Boolean,
    ): Result<Unit> = pushProgress(
        itemId = itemId,
        currentTimeSeconds = positionMs / 1000.0,
        durationSeconds = durationMs / 1000.0,
        isFinished = isFinished,
    )

    suspend fun getListeningStats(): Result<AbsListeningStatsSummary> {
        return try {
            val response =
                httpClient.get {
                    url("$serverBaseUrl/api/me/listening-stats")
                    header(authHeader.first, authHeader.second)
                }

            if (!response.status.isSuccess()) {
                // The early return inside try still yields a Result; only exceptions reach the
                // catch.
                return Result.failure(Exception("HTTP ${response.status.value}"))
            }

            Result.success(json.decodeFromString<AbsListeningStatsSummary>(response.body()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Both summary values are multiplied by 1000 and truncated toward zero, so 3600.25 becomes
     * 3600250. A decoding or HTTP failure from getListeningStats passes through map unchanged.
     */
    override suspend fun getBackendListeningStats(): Result<BackendListeningStats> =
        getListeningStats().map { summary ->
            BackendListeningStats(
                listOf(
                    BackendListeningStat(
                        metric = BackendListeningStatMetric.TOTAL_LISTENING_TIME,
                        value = (summary.totalTime * 1000).toLong(),
                    ),
                    BackendListeningStat(
                        metric = BackendListeningStatMetric.TODAY_LISTENING_TIME,
                        value = (summary.today * 1000).toLong(),
                    ),
                ),
            )
        }

    /**
     * Needs a selected library and returns one page of 20 items, most recently added first. The
     * page number is passed as given. A blank or null search sends no search parameter, and any
     * other search is trimmed first.
     */
    override suspend fun browseBooks(page: Int, search: String?): Result<List<ThirdPartyBook>> {
        val libraryId = config.libraryId
        if (libraryId.isEmpty()) return Result.failure(
            Exception("No library selected. Edit your Audiobookshelf connection in Settings → Connected Services.")
        )
        return try {
            // Trims trailing slashes the same way serverBaseUrl does, and the result is reused for
            // the cover URLs.
            val baseUrl = config.serverUrl.trimEnd('/')
            val response = httpClient.get("$baseUrl/api/libraries/$libraryId/items") {
                header(HttpHeaders.Authorization, "Bearer ${config.apiToken}")
                parameter("sort", "addedAt")
                parameter("desc", "1")
                parameter("limit", 20)
                parameter("page", page)
                if (!search.isNullOrBlank()) parameter("search", search.trim())
            }
            if (!response.status.isSuccess()) {
                return Result.failure(Exception("Browse failed: ${response.status.value}"))
            }
            // Because AbsLibraryItem.id has no default, one result without an id fails the whole
            // decode. That surfaces as "Failed to browse library".
            val body = json.decodeFromString<AbsLibraryItemsResponse>(response.body())
            val books = body.results.map { item ->
                val meta = item.media?.metadata
                // The title falls back to the item id only when metadata is missing. Metadata with
                // no title yields "" through the model default.
                ThirdPartyBook(
                    id = item.id,
                    backendId = config.id,
                    title = meta?.title ?: item.id,
                    author = meta?.authorName ?: "",
                    coverUrl = if (item.media?.coverPath != null)
                        "$baseUrl/api/items/${item.id}/cover?token=${config.apiToken}"
                    else null,
                    durationSeconds = (item.media?.duration ?: 0.0).toLong(),
                    description = meta?.description,
                )
            }
            Result.success(books)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to browse library: ${e.message}"))
        }
    }

    // ── Private serialisation models ─────────────────────────────────────────

    @Serializable private data class AbsLibraryItemsResponse(
        val results: List<AbsLibraryItem> = emptyList(),
    )

    /**
     * Each browse result maps to one ThirdPartyBook. A missing media object leaves the book with
     * no cover, an empty author and zero duration.
     */
    @Serializable
    private data class AbsLibraryItem(
        val id: String,
        val media: AbsMedia? = null,
    )

/**
 * coverPath decides only whether a cover URL is built; its value is never used. Duration is
 * truncated to whole seconds when mapped.
 */
@Serializable
    private data class AbsMedia(
        val metadata: AbsMetadata? = null,
        val coverPath: String? = null,
        val duration: Double? = null,
    )

    // ── Response models ──────────────────────────────────────

    @Serializable
    private data class AbsMetadata(
        val title: String = "",
        @SerialName("authorName")
        val authorName: String? = null,
        val description: String? = null
    )

    /**
     * libraryId stays nullable so a missing value can be told apart from a mismatch in
     * getAudioFiles.
     */
    @Serializable
    private data class AbsExpandedItem(
        val libraryId: String? = null,
        val media: AbsExpandedMedia? = null
    )

    /**
     * The property names become the JSON keys of the progress PATCH body.
     */
    @Serializable
    private data class AbsProgressUpdate(
        val currentTime: Double,
        val duration: Double,
        val isFinished: Boolean
    )

    /**
     * Decoded from the user document in pullAllProgress; every other field of that document is
     * ignored.
     */
    @Suppress("unused")
    @Serializable
    private data class AbsUserResponse(
        val mediaProgress: List<AbsMediaProgress> = emptyList()
    )

    /**
     * The nested media object of an expanded item, defaulting to no audio files.
     */
    @Suppress("unused")
    @Serializable
    private data class AbsExpandedMedia(
        val audioFiles: List<AbsAudioFileInfo> = emptyList()
    )

    /**
     * Wraps the library list that getLibraries returns.
     */
    @Serializable
    private data class AbsLibrariesResponse(
        val libraries: List<AbsLibrarySummary> = emptyList(),
    )

    /**
     * The JSON body of the password sign-in request.
     */
    @Serializable
    private data class AbsLoginRequest(
        val username: String,
        val password: String,
    )

    /**
     * Only the user object is read, and a missing one leads to the "no token" failure.
     */
    @Serializable
    private data class AbsLoginResponse(
        val user: AbsLoginUser? = null,
    )

    // User part of the login response, holding the optional token.
    @Serializable
    private data class AbsLoginUser(
        val token: String? = null
    )
}
