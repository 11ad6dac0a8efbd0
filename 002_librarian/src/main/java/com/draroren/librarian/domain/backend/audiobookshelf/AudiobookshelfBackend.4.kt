package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.domain.backend.BackendListeningStat
import com.draroren.librarian.domain.backend.BackendListeningStatMetric
import com.draroren.librarian.domain.backend.BackendListeningStats
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.BrowseableBackend
import com.draroren.librarian.domain.backend.ListeningStatsBackend
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class AudiobookshelfBackend(
    private val httpClient: HttpClient,
    private val type: BackendType,
    private val json: Json,
) : BackendSource, BrowseableBackend, ListeningStatsBackend, ThirdPartyProgressBackend {

    // Fetches all server progress and keeps only the requested items, converted to milliseconds.
    override suspend fun pullProgress(itemIds: List<String>): Result<Map<String, ThirdPartyProgress>> =
        pullAllProgress().map { allProgress ->
            allProgress
                .filterKeys { it in itemIds }
                .mapValues { (_, p) ->
                    ThirdPartyProgress(
                        positionMs = (p.currentTime * 1000).toLong(),
                        isFinished = p.isFinished,
                        lastUpdatedMs = p.lastUpdateEpochMs,
                    )
                }
        }

    /**
     * Converts milliseconds to fractional seconds for the seconds-based overload, so 90500 ms is
     * sent as 90.5 without rounding.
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

            // Any non-2xx status becomes a failure carrying only the status code, and the body is
            // not read.
            if (!response.status.isSuccess()) {
                return Result.failure(Exception("HTTP ${response.status.value}"))
            }

            // The body is read as text and decoded with the injected Json, so its settings decide
            // how unknown or missing fields are handled.
            Result.success(json.decodeFromString<AbsListeningStatsSummary>(response.body()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Summary times are seconds, scaled to milliseconds and truncated toward zero, so 12.5 becomes
     * 12500 ms. The two stats are always listed with total first, then today.
     */
    override suspend fun getBackendListeningStats(): Result<BackendListeningStats> =
        getListeningStats().map { summary ->
            BackendListeningStats(
                listOf(
                    BackendListeningStat(
                        metric = BackendListeningStatMetric.TOTAL_LISTENING_TIME,
                        valueMs = (summary.totalTime * 1000).toLong(),
                    ),
                    BackendListeningStat(
                        metric = BackendListeningStatMetric.TODAY_LISTENING_TIME,
                        valueMs = (summary.today * 1000).toLong(),
                    ),
                ),
            )
        }

}
