package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {
    // Checks the response status directly instead of decoding a body.
    override suspend fun deleteBookmark(bookmarkId: String): Result<Unit> =
        retryOnFailure {
            val response = httpClient.delete("${ApiBaseUrl.get()}/bookmarks/$bookmarkId")
            // Any 2xx status counts as deleted, including one with an empty body.
            if (response.status.isSuccess()) {
                Result.success(Unit)
            } else {
                // Each failed response is logged with its status code before it is thrown.
                Napier.e("Delete bookmark $bookmarkId failed: ${response.status.value}", tag = "BookRepo")
                // Non-2xx statuses throw instead of returning Result.failure, so the failure
                // passes through retryOnFailure rather than being handed straight back.
                throw toApiException(response)
            }
        }

    private data class NormalizedSeries(
        val series: SeriesDto,
        val normalizedName: String,
    )

    private data class NormalizedAuthor(
        val author: AuthorDto,
        val normalizedName: String,
    )

    private companion object
}
