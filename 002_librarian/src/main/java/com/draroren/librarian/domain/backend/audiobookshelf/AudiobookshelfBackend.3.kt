package com.draroren.librarian.domain.backend.audiobookshelf

import androidx.compose.runtime.internal.StabilityInferred
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class AudiobookshelfBackend(
    override val backendId: String,
    serverUrl: String,
    private val clientId: String,
    private val apiToken: String,
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    private val type = BackendType.AUDIOBOOKSHELF
    /**
     * Unknown server fields are ignored, and a null for a non-nullable field with a default falls
     * back to that default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        // Fields still at their default values are sent anyway, so isFinished = false is always
        // written.
        encodeDefaults = true
    }

    private val httpClient = HttpClient(OkHttp)

    /** Sends the playback position (in seconds) of one library item to the server. */
    suspend fun pushProgress(
        itemId: String,
        currentTimeSeconds: Double,
        durationSeconds: Double,
        isFinished: Boolean,
    ): Result<Unit> = try {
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
            // A non-2xx reply becomes a failure naming only the status, e.g. "HTTP 404", and the
            // body is not read.
            Result.failure(Exception("HTTP ${response.status.value}"))
        }
    } catch (e: Exception) {
        // Network and encoding errors are returned as a failed Result rather than thrown.
        Result.failure(e)
    }

    /** Fetches the user's progress entries, keyed by library item id; entries without an id are skipped. */
    suspend fun pullAllProgress(): Result<Map<String, AbsMediaProgress>> = try {
        val response = httpClient.get {
            url("$serverBaseUrl/api/me")
            header(authHeader.first, authHeader.second); method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            Result.failure(Exception("HTTP ${response.status.value}"))
        } else {
            // Reading the body as a String and decoding with this configured Json makes the
            // relaxed settings apply to the response.
            val body: AbsUserResponse = json.decodeFromString(response.body<String>())
            // If two entries share a libraryItemId, toMap keeps the later one.
            Result.success(
                body.mediaProgress.mapNotNull { progress ->
                    progress.libraryItemId?.let { it to progress }
                }.toMap()
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

}
