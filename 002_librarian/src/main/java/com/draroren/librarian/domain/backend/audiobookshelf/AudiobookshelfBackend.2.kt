package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class AudiobookshelfBackend(
    private val config: AudiobookshelfConfig,
    private val httpClient: HttpClient,
    private val type: BackendType,
    private val json: Json,
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    suspend fun getLibraries(): Result<List<AbsLibrarySummary>> =
        try {
            val response = httpClient.get("${getServerBaseUrl()}/api/libraries") {
                getAuthHeader().let { (name, value) -> header(name, value) }
            }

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
                // The body is read as text and decoded with the injected Json, so that instance's
                // settings apply rather than the client's.
                val bodyText = response.body<String>()
                Result.success(json.decodeFromString<AbsLibrariesResponse>(bodyText).libraries)
            }
        } catch (e: Exception) {
            // Any exception lands here, including a body that fails to decode, so this message
            // also covers parse errors and not only network failures.
            Result.failure(Exception("Cannot reach server: ${e.message}. Check your server URL and API token"))
        }

    override suspend fun refreshConnectionState() {
        testConnection()
    }

    fun getServerBaseUrl(): String = config.serverUrl.trimEnd('/')

    fun getAuthHeader(): Pair<String, String> =
        "Authorization" to "Bearer ${config.apiToken}"

    suspend fun getAudioFiles(itemId: String): Result<List<AbsAudioFileInfo>> =
        try {
            val response = httpClient.get("${getServerBaseUrl()}/api/items/$itemId") {
                getAuthHeader().let { (name, value) -> header(name, value) }
                // The body is decoded as AbsExpandedItem.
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
                // A blank configured library ID means any library is accepted. Once one is set, an
                // item whose library ID is missing is rejected too, since it cannot be matched.
                if (configuredLibraryId != null && item.libraryId != configuredLibraryId) {
                    Result.failure(
                        if (item.libraryId == null) {
                            Exception("Cannot verify Audiobookshelf item library")
                        } else {
                            Exception("Audiobookshelf item is outside the configured library")
                        },
                    )
                } else {
                    // An item with no media or no audio files succeeds with an empty list instead
                    // of failing.
                    Result.success(item.media?.audioFiles ?: emptyList())
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Failed to load Audiobookshelf item details: ${e.message}"))
        }
}
