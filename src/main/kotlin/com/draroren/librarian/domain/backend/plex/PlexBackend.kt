/*
 * Reads and writes a Plex Media Server over HTTP through the injected Ktor client, using the
 * server URL, token and section key from config. Every read goes through getMetadata, which adds
 * the Plex headers and token and returns the container's Metadata and Directory entries as one
 * list. isConnected starts from whether the URL and token are set, and testConnection replaces it
 * with the outcome of listing the sections. Progress is read from item metadata fields and written
 * with GETs to the scrobble and progress endpoints.
 */
package com.draroren.librarian.domain.backend.plex

import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.PlexConfig
import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Plex Media Server backend: pages the chosen music/audiobook section by album, lists an album's
 * media parts for download and reads/writes the played position. The server URL and token come
 * from the plex.tv sign-in of the config screen.
 */
class PlexBackend(
    private val config: PlexConfig,
    private val httpClient: HttpClient,
) : BackendSource, BrowseableBackend, ThirdPartyProgressBackend {

    override val id = config.id
    override val type = BackendType.PLEX
    override val displayName = config.displayName
    override val isPrimary = config.isPrimary

    override val capabilities = setOf(
        BackendCapability.BROWSE,
        BackendCapability.DOWNLOAD,
        BackendCapability.HISTORY_SYNC,
    )

    /**
     * This is a first guess from config only; testConnection overwrites it with the result of a
     * real request.
     */
    private val _isConnected = MutableStateFlow(config.serverUrl.isNotBlank() && config.plexToken.isNotBlank())
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * This matches the Jellyfin parser: unknown keys are ignored, and nulls for non-nullable
     * fields with defaults become those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    val serverBaseUrl: String get() = config.serverUrl.trimEnd('/')

    val plexToken: String get() = config.plexToken

    /**
     * Only the token is checked before the request. Success means the section list was fetched,
     * and map { } discards the entries.
     */
    override suspend fun testConnection(): Result<Unit> {
        if (config.plexToken.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Sign in with Plex first."))
        }
        return getMetadata("/library/sections").onSuccess {
            _isConnected.value = true
        }.onFailure {
            _isConnected.value = false
        }.map { }
    }

    override suspend fun refreshConnectionState() {
        testConnection()
    }

    /**
     * This fails before any request when no section is configured. page is zero-based with
     * PAGE_SIZE 20, so page 3 sends Container-Start 60 and Container-Size 20.
     */
    override suspend fun browseBooks(page: Int, search: String?): Result<List<ThirdPartyBook>> {
        if (config.libraryKey.isBlank()) return Result.failure(
            Exception("No library selected. Edit your Plex connection in Settings → Connected Services.")
        )
        return getMetadata("/library/sections/${config.libraryKey}/all") {
            // Type 9 is an album: one audiobook per album.
            parameter("type", 9)
            // Results are sorted newest-added first.
            parameter("sort", "addedAt:desc")
            parameter("X-Plex-Container-Start", page * PAGE_SIZE)
            parameter("X-Plex-Container-Size", PAGE_SIZE)
            // A blank search adds no filter. In the mapping below, title falls back to ratingKey
            // and author is the album's parentTitle. thumb is a server-relative path, so it is
            // joined to the base URL with the token appended as a query, which lets the image load
            // without headers; a missing thumb gives no cover. Duration is in ms and is divided by
            // 1000 with truncation.
            if (!search.isNullOrBlank()) parameter("title", search.trim())
        }.map { items ->
            items.map { item ->
                ThirdPartyBook(
                    id = item.ratingKey,
                    backendId = config.id,
                    title = item.title ?: item.ratingKey,
                    author = item.parentTitle.orEmpty(),
                    coverUrl = item.thumb?.let { "$serverBaseUrl$it?X-Plex-Token=${config.plexToken}" },
                    durationSeconds = (item.duration ?: 0L) / 1000,
                    description = item.summary,
                )
            }
        }
    }

    /** The media parts (files) of an album's tracks, or of the item itself when it is a track. */
    suspend fun getMediaParts(ratingKey: String): Result<List<PlexPartInfo>> {
        // A failure here is treated as no leaves and falls back to fetching the item itself. Only
        // a failure of that second request is returned.
        val leaves = getMetadata("/library/metadata/$ratingKey/allLeaves").getOrElse { emptyList() }
        val items = leaves.ifEmpty {
            getMetadata("/library/metadata/$ratingKey").getOrElse { return Result.failure(it) }
        }
        // Parts are flattened in order across each item's Media entries. Items without Media
        // contribute nothing.
        return Result.success(items.flatMap { item -> item.media.flatMap { it.parts } })
    }

    /**
     * All keys are joined into one metadata path, so one request covers the batch. An empty list
     * returns early without a request.
     */
    override suspend fun pullProgress(itemIds: List<String>): Result<Map<String, ThirdPartyProgress>> {
        if (itemIds.isEmpty()) return Result.success(emptyMap())
        return getMetadata("/library/metadata/${itemIds.joinToString(",")}").map { items ->
            items.associate { item ->
                val state = PlexViewState(
                    viewOffsetMs = item.viewOffset ?: 0L,
                    isFinished = (item.viewCount ?: 0) > 0,
                    lastViewedAtEpochSeconds = item.lastViewedAt ?: 0L,
                )
                // A missing viewOffset becomes 0. The item is finished once viewCount is above 0.
                // lastViewedAt is in seconds, so 1_234 becomes 1_234_000 ms, and a value of 0 or a
                // missing value becomes null. associate keeps the last entry if a key repeats.
                item.ratingKey to ThirdPartyProgress(
                    positionMs = state.viewOffsetMs,
                    isFinished = state.isFinished,
                    lastUpdatedAtEpochMs = state.lastViewedAtEpochSeconds.takeIf { it > 0 }?.let { it * 1000 },
                )
            }
        }
    }

    override suspend fun pushProgress(
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        isFinished: Boolean,
    ): Result<Unit> = try {
        // A finished item is scrobbled with no time. Otherwise the progress endpoint gets the
        // position in ms with state "stopped". Both are GET requests, and a thrown exception is
        // returned unchanged.
        val response = httpClient.get("$serverBaseUrl/${if (isFinished) ":/scrobble" else ":/progress"}") {
            plexHeaders()
            parameter("key", itemId)
            parameter("identifier", "com.plexapp.plugins.library")
            if (!isFinished) {
                parameter("time", positionMs)
                parameter("state", "stopped")
            }
        }
        if (response.status.isSuccess()) Result.success(Unit)
        else Result.failure(Exception("HTTP ${response.status.value}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The token goes in a header here. The Accept header asks for the JSON that getMetadata
     * decodes.
     */
    private fun HttpRequestBuilder.plexHeaders() {
        header("X-Plex-Token", config.plexToken)
        header("X-Plex-Client-Identifier", "librarian-desktop")
        header("X-Plex-Product", "Librarian")
        header("Accept", "application/json")
    }

    /**
     * path must start with '/' because it is appended directly to serverBaseUrl. Only 401 gets the
     * sign-in message; 403 falls to the generic status message. Metadata and Directory are
     * combined so that one caller can read sections (Directory) and items (Metadata) alike. Any
     * exception, including a decode failure, is reported as unreachable.
     */
    private suspend fun getMetadata(
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): Result<List<PlexMetadata>> = try {
        val response = httpClient.get("$serverBaseUrl$path") {
            plexHeaders()
            block()
        }
        when {
            response.status.value == 401 ->
                Result.failure(Exception("The Plex server rejected the token. Sign in with Plex again."))
            !response.status.isSuccess() ->
                Result.failure(Exception("Plex responded with ${response.status.value}. Check your server URL"))
            else -> {
                val container = json.decodeFromString(PlexResponse.serializer(), response.body<String>()).mediaContainer
                Result.success(container.metadata + container.directory)
            }
        }
    } catch (e: Exception) {
        Result.failure(Exception("Cannot reach Plex server: ${e.message}. Check your server URL"))
    }

    // ── Response models ──────────────────────────────────────

    @Serializable
    private data class PlexResponse(
        @SerialName("MediaContainer") val mediaContainer: PlexMediaContainer = PlexMediaContainer(),
    )

    /**
     * Both lists default to empty, so a container holding only one kind of entry still decodes.
     */
    @Serializable
    private data class PlexMediaContainer(
        @SerialName("Metadata") val metadata: List<PlexMetadata> = emptyList(),
        @SerialName("Directory") val directory: List<PlexMetadata> = emptyList(),
    )

    /**
     * These properties have no SerialName because they match Plex's camelCase keys; only Media
     * uses a capitalised key.
     */
    @Serializable
    private data class PlexMetadata(
        val ratingKey: String = "",
        val key: String? = null,
        val title: String? = null,
        val parentTitle: String? = null,
        val summary: String? = null,
        val thumb: String? = null,
        val duration: Long? = null,
        val viewOffset: Long? = null,
        val viewCount: Int? = null,
        val lastViewedAt: Long? = null,
        @SerialName("Media") val media: List<PlexMedia> = emptyList(),
    )

    @Serializable
    private data class PlexMedia(@SerialName("Part") val parts: List<PlexPartInfo> = emptyList())

    /**
     * PAGE_SIZE sets both the page size and the step of the start offset in browseBooks.
     */
    private companion object {
        const val PAGE_SIZE = 20
    }
}
