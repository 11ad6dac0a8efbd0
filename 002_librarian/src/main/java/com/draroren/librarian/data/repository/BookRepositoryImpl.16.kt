package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.SeriesDto
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    override suspend fun getSeriesById(id: Int): SeriesDto = retryOnFailure {
        // The base URL is read on every attempt, so a changed value applies to the next request.
        val response = httpClient.get("${ApiBaseUrl.get()}/series/$id")
        // A non-2xx status throws here, inside the retryOnFailure block, so an error body is never
        // decoded as SeriesDto.
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<SeriesDto>()
    }

    override suspend fun getAuthorById(id: Int): AuthorDto = retryOnFailure {
        val response = httpClient.get("${ApiBaseUrl.get()}/authors/$id")
        if (!response.status.isSuccess()) throw response.toApiException()
        response.body<AuthorDto>()
    }
}
