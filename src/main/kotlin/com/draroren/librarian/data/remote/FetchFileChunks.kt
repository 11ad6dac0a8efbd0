package com.draroren.librarian.data.remote

import com.draroren.librarian.data.remote.dto.FileChunksResponse
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Fetches the chunk listing for a book file from the backend's chunks endpoint.
 * The [filename] is encoded here before it is put into the URL.
 */
suspend fun BookApi.fetchFileChunks(
    bookId: Int,
    filename: String,
): FileChunksResponse {
    // Encode the filename's path segments for use in the URL
    val encodedFilename = encodeDownloadPathSegments(filename)
    // Only the filename is encoded; the base URL and numeric bookId go in unchanged.
    val urlString = "${ApiBaseUrl.get()}/books/$bookId/download/$encodedFilename/chunks"
    val response: HttpResponse = client.get(urlString)
    // Non-2xx responses throw before the body is read, so an error payload is never parsed as a
    // FileChunksResponse.
    if (!response.status.isSuccess()) throw response.toApiException()
    return response.body<FileChunksResponse>()
}
