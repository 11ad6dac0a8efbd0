package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.dto.BookmarkDto
import com.draroren.librarian.data.remote.dto.BookmarksResponse
import com.draroren.librarian.data.remote.dto.CreateBookmarkRequest
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.retryOnFailure
import com.draroren.librarian.util.toApiException
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class BookRepositoryImpl(
    private val httpClient: HttpClient,
) : BookRepository {

    override suspend fun getBookmarks(bookId: Int): List<BookmarkDto> =
        retryOnFailure {
            // The URL is built inside the retry block, so each attempt reads ApiBaseUrl.get()
            // again.
            val response = httpClient.get("${ApiBaseUrl.get()}/bookmarks/$bookId")
            if (!response.status.isSuccess()) {
                Napier.e("Fetch bookmarks for book $bookId failed: ${response.status.value}", tag = "BookRepo")
                // Throwing turns a non-success status into an exception for retryOnFailure;
                // otherwise the error body would be decoded as BookmarksResponse.
                throw response.toApiException()
            }
            response.body<BookmarksResponse>().bookmarks
        }

    override suspend fun createBookmark(bookId: Int, request: CreateBookmarkRequest): BookmarkDto =
        retryOnFailure {
            val response = httpClient.post("${ApiBaseUrl.get()}/bookmarks/$bookId") {
                // The JSON content type tells Ktor how to serialize request in setBody.
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The body is decoded only after a success status.
            if (!response.status.isSuccess()) throw response.toApiException()
            response.body<BookmarkDto>()
        }
}
