package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.HistoryResponse
import com.draroren.librarian.data.remote.dto.ProgressListResponse
import com.draroren.librarian.data.remote.dto.ReadingProgressDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient
) : BookRepository {

    override suspend fun getReadingHistory(groupBy: String, year: Int?, limit: Int): HistoryResponse? =
        retryOnFailure {
            val response: HttpResponse = httpClient.get {
                url("${ApiBaseUrl.get()}/statistics/history")
                parameter("group_by", groupBy)
                // When year is null the parameter is left out of the query entirely, not sent
                // empty.
                year?.let { parameter("year", it) }
                parameter("limit", limit)
            }
            if (response.status.isSuccess()) {
                response.body<HistoryResponse>()
            } else {
                // A non-success status returns null rather than throwing, unlike
                // getAllReadingProgress, so callers must treat null as a failed fetch.
                Napier.e("Fetch reading history failed: ${response.status.value}", tag = "BookRepo")
                null
            }
        }

    override suspend fun getAllReadingProgress(): List<ReadingProgressDto> =
        retryOnFailure {
            val response = httpClient.get {
                url("${ApiBaseUrl.get()}/progress")
            }
            if (!response.status.isSuccess()) {
                Napier.e("Fetch all progress failed: ${response.status.value}", tag = "BookRepo")
                // Throwing here, instead of returning an empty list, keeps a failed request from
                // looking like a user with no progress.
                throw response.toApiException()
            }
            val body = response.body<ProgressListResponse>()
            body.progress
        }

}
