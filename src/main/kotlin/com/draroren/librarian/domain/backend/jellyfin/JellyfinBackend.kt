/*
 * Connects to a Jellyfin server over HTTP through the injected Ktor client. loginWithPassword
 * returns a token and user id but does not keep them, because every other call reads the token,
 * user id and library id from config. Every GET goes through getItems, which adds the
 * authorization header, lets the caller add query parameters and turns HTTP or transport errors
 * into user-facing messages. isConnected starts from whether config is filled in, and
 * testConnection replaces that value with the outcome of a real request. Server times in 100 ns
 * ticks are converted to milliseconds or seconds with the companion constants.
 */
package com.draroren.librarian.domain.backend.jellyfin

import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.JellyfinConfig
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Jellyfin server backend over its HTTP API: password sign-in, the user's libraries ("views"),
 * paging a library's audiobooks, the files of a book for download and played position.
 * Every request carries the `Authorization: MediaBrowser ...` header.
 */
class JellyfinBackend(
    private val config: JellyfinConfig,
    private val httpClient: HttpClient,
) : BackendSource, BrowseableBackend, ThirdPartyProgressBackend {

    override val id = config.id
    override val type = BackendType.JELLYFIN
    override val displayName = config.displayName
    override val isPrimary = config.isPrimary

    override val capabilities = setOf(
        BackendCapability.BROWSE,
        BackendCapability.DOWNLOAD,
        BackendCapability.HISTORY_SYNC,
    )

    /**
     * This is a first guess made before any request: it is true when the URL, token and user id
     * are all non-blank. testConnection (or refreshConnectionState) overwrites it with the result
     * of a real request.
     */
    private val _isConnected = MutableStateFlow(
        config.serverUrl.isNotBlank() && config.accessToken.isNotBlank() && config.userId.isNotBlank()
    )
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * ignoreUnknownKeys lets the many extra fields in server replies pass without error.
     * coerceInputValues turns a null sent for a non-nullable field that has a default into that
     * default; for example, a null "Artists" becomes an empty list instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Trailing slashes are trimmed so that a configured URL ending in '/' does not produce '//'
     * when a path such as "/Users/..." is appended.
     */
    val serverBaseUrl: String get() = config.serverUrl.trimEnd('/')

    /** The header Jellyfin reads the client and, once signed in, the token from. */
    val authHeader: Pair<String, String>
        get() = "Authorization" to buildString {
            // The client fields are always present. Token is added only when non-blank, so the
            // sign-in request made before any token is stored carries just the client identity.
            append("MediaBrowser Client=\"Librarian\", Device=\"Desktop\", DeviceId=\"librarian-desktop\", Version=\"1.0\"")
            if (config.accessToken.isNotBlank()) append(", Token=\"${config.accessToken}\"")
        }

    /**
     * This returns early without a request when the token or user id is blank. Otherwise, success
     * means the user's Views list was fetched, which needs both a valid token and a valid user id.
     * map { } discards the list.
     */
    override suspend fun testConnection(): Result<Unit> {
        if (config.accessToken.isBlank() || config.userId.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Sign in to your Jellyfin server first."))
        }
        return getLibraries().onSuccess {
            _isConnected.value = true
        }.onFailure {
            _isConnected.value = false
        }.map { }
    }

    override suspend fun refreshConnectionState() {
        testConnection()
    }

    /**
     * This posts the name and password and returns the new token and user id without storing them.
     * A thrown exception, including a failure to decode the reply, becomes the "Cannot reach
     * server" message.
     */
    suspend fun loginWithPassword(username: String, password: String): Result<JellyfinAuthentication> = try {
        val response = httpClient.post("$serverBaseUrl/Users/AuthenticateByName") {
            header(authHeader.first, authHeader.second)
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(JfAuthRequest.serializer(), JfAuthRequest(username, password)))
        }
        when {
            // 401 is checked before the general success test so that bad credentials get their own
            // message instead of the generic status text.
            response.status.value == 401 -> Result.failure(Exception("Wrong username or password."))
            !response.status.isSuccess() -> Result.failure(Exception("Server responded with ${response.status.value}. Check your server URL"))
            else -> {
                // The body is read as a String and decoded with the lenient json above, not
                // through the client's own content handling.
                val result = json.decodeFromString(JfAuthResult.serializer(), response.body<String>())
                val token = result.accessToken
                val userId = result.user?.id
                // A 2xx reply is still a failure if it lacks either the token or User.Id, because
                // later calls need both.
                if (token.isNullOrBlank() || userId.isNullOrBlank()) {
                    Result.failure(Exception("The server accepted the sign-in but returned no token."))
                } else {
                    Result.success(JellyfinAuthentication(accessToken = token, userId = userId))
                }
            }
        }
    } catch (e: Exception) {
        Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL"))
    }

    /**
     * The user's Views are the libraries. A missing Name becomes an empty string here.
     */
    suspend fun getLibraries(): Result<List<JellyfinLibrary>> =
        getItems("$serverBaseUrl/Users/${config.userId}/Views").map { items ->
            items.map { JellyfinLibrary(id = it.id, name = it.name.orEmpty()) }
        }

    /**
     * This fails before any request when no library id is configured. page is zero-based with
     * PAGE_SIZE 20, so page 2 asks for StartIndex 40 and Limit 20, which covers items 40–59 of the
     * newest-first listing.
     */
    override suspend fun browseBooks(page: Int, search: String?): Result<List<ThirdPartyBook>> {
        if (config.libraryId.isBlank()) return Result.failure(
            Exception("No library selected. Edit your Jellyfin connection in Settings → Connected Services.")
        )
        // Recursive with both AudioBook and MusicAlbum types finds books stored either way
        // anywhere under the library folder.
        return getItems("$serverBaseUrl/Users/${config.userId}/Items") {
            parameter("ParentId", config.libraryId)
            parameter("Recursive", true)
            parameter("IncludeItemTypes", "AudioBook,MusicAlbum")
            parameter("SortBy", "DateCreated")
            parameter("SortOrder", "Descending")
            parameter("Fields", "Overview")
            parameter("StartIndex", page * PAGE_SIZE)
            parameter("Limit", PAGE_SIZE)
            // A blank search adds no filter, and a non-blank one is trimmed. In the mapping below,
            // title falls back to the id, and author falls back from AlbumArtist to the first
            // artist to an empty string. The cover URL is built without checking that an image
            // exists. Duration uses integer division, so 36_005_000_000 ticks becomes 3600 s.
            if (!search.isNullOrBlank()) parameter("SearchTerm", search.trim())
        }.map { items ->
            items.map { item ->
                ThirdPartyBook(
                    id = item.id,
                    backendId = config.id,
                    title = item.name ?: item.id,
                    author = item.albumArtist ?: item.artists.firstOrNull().orEmpty(),
                    coverUrl = "$serverBaseUrl/Items/${item.id}/Images/Primary",
                    durationSeconds = (item.runTimeTicks ?: 0L) / TICKS_PER_SECOND,
                    description = item.overview,
                )
            }
        }
    }

    /**
     * The audio files of a book: its audio children when it is a folder or album, else the item
     * itself. Each is fetched through `/Items/{id}/Download`.
     */
    suspend fun getDownloadFiles(itemId: String): Result<List<JellyfinDownloadFile>> {
        // This is the first query: audio descendants of the item, sorted by disc, then track, then
        // name, so the files come in play order. A failure returns at once.
        val children = getItems("$serverBaseUrl/Users/${config.userId}/Items") {
            parameter("ParentId", itemId)
            parameter("Recursive", true)
            parameter("IncludeItemTypes", "Audio,AudioBook")
            parameter("SortBy", "ParentIndexNumber,IndexNumber,SortName")
            parameter("Fields", "Path,MediaSources")
        }.getOrElse { return Result.failure(it) }
        // The item is fetched by its own id only when it has no audio children, for example a
        // single-file book. The return inside the getOrElse block exits getDownloadFiles with the
        // failure.
        val items = children.ifEmpty {
            getItems("$serverBaseUrl/Users/${config.userId}/Items") {
                parameter("Ids", itemId)
                parameter("Fields", "Path,MediaSources")
            }.getOrElse { return Result.failure(it) }
        }
        return Result.success(
            items.map { item ->
                val source = item.mediaSources.firstOrNull()
                // The first media source's path is preferred over the item's own Path.
                val path = source?.path ?: item.path
                // Cutting after both '/' and '\' handles server paths of either style, for example
                // "D:\Books\Dune\01.m4b" becomes "01.m4b". Without a usable path, the name (or id)
                // and the container are joined with '.', for example "Chapter 1" and "mp3" give
                // "Chapter 1.mp3"; with no container the result is just the name.
                val filename = path?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() }
                    ?: listOfNotNull(item.name ?: item.id, source?.container ?: item.container).joinToString(".")
                // size is 0 when the server gives no media source size.
                JellyfinDownloadFile(
                    filename = filename,
                    size = source?.size ?: 0L,
                    downloadUrl = "$serverBaseUrl/Items/${item.id}/Download",
                )
            }
        )
    }

    /**
     * The opt-in is needed for kotlin.time.Instant, which parses LastPlayedDate.
     */
    @OptIn(ExperimentalTime::class)
    override suspend fun pullProgress(itemIds: List<String>): Result<Map<String, ThirdPartyProgress>> {
        // An empty id list returns an empty map without sending a request with an empty Ids
        // parameter.
        if (itemIds.isEmpty()) return Result.success(emptyMap())
        // All ids go in one comma-joined Ids query, so one request covers the whole batch.
        return getItems("$serverBaseUrl/Users/${config.userId}/Items") {
            parameter("Ids", itemIds.joinToString(","))
        }.map { items ->
            items.mapNotNull { item ->
                val userData = item.userData ?: return@mapNotNull null
                // Items without UserData are dropped, so a missing key in the map means no data
                // for that item. Ticks divide by 10_000, so 600_000_000 ticks becomes 60_000 ms.
                // An unparsable LastPlayedDate becomes null instead of failing the whole pull.
                item.id to ThirdPartyProgress(
                    positionMs = userData.playbackPositionTicks / TICKS_PER_MS,
                    isFinished = userData.played,
                    lastUpdatedAtEpochMs = userData.lastPlayedDate
                        ?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() },
                )
            }.toMap()
        }
    }

    /**
     * This posts the played position and played flag for the item. positionMs is converted back to
     * ticks, so 60_000 ms is sent as 600_000_000. Unlike getItems, a thrown exception is returned
     * unchanged, and a non-2xx status becomes "HTTP <code>".
     */
    override suspend fun pushProgress(
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        isFinished: Boolean,
    ): Result<Unit> = try {
        val response = httpClient.post("$serverBaseUrl/UserItems/$itemId/UserData") {
            header(authHeader.first, authHeader.second)
            parameter("userId", config.userId)
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    JfUserDataUpdate.serializer(),
                    JfUserDataUpdate(playbackPositionTicks = positionMs * TICKS_PER_MS, played = isFinished),
                )
            )
        }
        if (response.status.isSuccess()) Result.success(Unit)
        else Result.failure(Exception("HTTP ${response.status.value}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * This is the shared GET used by every read. A missing "Items" key decodes to an empty list.
     * Any exception, including a decode failure, is reported as "Cannot reach server".
     */
    private suspend fun getItems(
        url: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): Result<List<JfItem>> = try {
        val response: HttpResponse = httpClient.get(url) {
            // The header is set before block() runs, so callers only add query parameters.
            header(authHeader.first, authHeader.second)
            block()
        }
        when {
            // Both 401 and 403 are treated as an expired or revoked sign-in.
            response.status.value == 401 || response.status.value == 403 ->
                Result.failure(Exception("The Jellyfin server rejected the sign-in. Sign in again."))
            !response.status.isSuccess() ->
                Result.failure(Exception("Server responded with ${response.status.value}. Check your server URL"))
            else -> Result.success(json.decodeFromString(JfItemsResponse.serializer(), response.body<String>()).items)
        }
    } catch (e: Exception) {
        Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL"))
    }

    // ── Response models ──────────────────────────────────────

    @Serializable
    private data class JfAuthRequest(
        @SerialName("Username") val username: String,
        @SerialName("Pw") val password: String,
    )

    /**
     * Both fields are nullable with defaults so that a partial reply still decodes;
     * loginWithPassword then rejects it.
     */
    @Serializable
    private data class JfAuthResult(
        @SerialName("User") val user: JfUser? = null,
        @SerialName("AccessToken") val accessToken: String? = null,
    )

    @Serializable
    private data class JfUser(@SerialName("Id") val id: String? = null)

    @Serializable
    private data class JfItemsResponse(@SerialName("Items") val items: List<JfItem> = emptyList())

    /**
     * Id is the only required field. An item without it fails the decode of the whole response,
     * which getItems reports as a connection error.
     */
    @Serializable
    private data class JfItem(
        @SerialName("Id") val id: String,
        @SerialName("Name") val name: String? = null,
        @SerialName("AlbumArtist") val albumArtist: String? = null,
        @SerialName("Artists") val artists: List<String> = emptyList(),
        @SerialName("Overview") val overview: String? = null,
        @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
        @SerialName("Path") val path: String? = null,
        @SerialName("Container") val container: String? = null,
        @SerialName("MediaSources") val mediaSources: List<JfMediaSource> = emptyList(),
        @SerialName("UserData") val userData: JfUserData? = null,
    )

    /**
     * Size is nullable; getDownloadFiles reports 0 when it is absent.
     */
    @Serializable
    private data class JfMediaSource(
        @SerialName("Path") val path: String? = null,
        @SerialName("Container") val container: String? = null,
        @SerialName("Size") val size: Long? = null,
    )

    /**
     * The defaults mean a UserData object without these keys reads as position 0 and not played.
     */
    @Serializable
    private data class JfUserData(
        @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long = 0L,
        @SerialName("Played") val played: Boolean = false,
        @SerialName("LastPlayedDate") val lastPlayedDate: String? = null,
    )

    /**
     * Only these two fields are sent in the update body.
     */
    @Serializable
    private data class JfUserDataUpdate(
        @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long,
        @SerialName("Played") val played: Boolean,
    )

    /**
     * PAGE_SIZE sets both the Limit and the step of StartIndex, so pages never overlap.
     */
    private companion object {
        const val PAGE_SIZE = 20
        /** Jellyfin ticks are 100 ns. */
        const val TICKS_PER_MS = 10_000L
        // This equals 1000 × TICKS_PER_MS, for use when converting run times to whole seconds.
        const val TICKS_PER_SECOND = 10_000_000L
    }
}
