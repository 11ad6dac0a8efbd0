/*
 * Searches the Google Books volumes endpoint through Ktor and maps returned volumes into
 * GoogleBooksResult. Both searches skip the request when the API key is blank, decode the body as
 * GoogleBooksResponse, then convert items via toResult. Any exception from the request or decoding
 * is logged and becomes an empty list or null, so callers see failure and no match alike.
 */
package com.draroren.librarian.domain.metadata

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

private const val BASE_URL = "https://www.googleapis.com/books/v1/volumes"
private const val TAG = "GoogleBooksMetadataProvider"

class GoogleBooksMetadataProvider(
    private val httpClient: HttpClient,
    private val apiKey: String,
) {

    suspend fun searchByTitleAuthor(title: String, author: String?): List<GoogleBooksResult> {
        // A blank key yields no results without any network call.
        if (apiKey.isBlank()) return emptyList()

        return try {
            val query = buildString {
                append(title)
                // The inauthor filter is added only when an author is given, so a null or blank
                // author searches by title alone.
                if (!author.isNullOrBlank()) append("+inauthor:$author")
            }

            val response = httpClient.get(BASE_URL) {
                parameter("q", query)
                parameter("key", apiKey)
                parameter("maxResults", 10)
            }.body<GoogleBooksResponse>()

            response.items.map { it.toResult() }
        } catch (e: Exception) {
            Napier.e(tag = TAG, message = "Google Books search failed", throwable = e)
            emptyList()
        }
    }

    suspend fun searchByIsbn(isbn: String): GoogleBooksResult? {
        if (apiKey.isBlank()) return null

        return try {
            val response = httpClient.get(BASE_URL) {
                parameter("q", "isbn:$isbn")
                parameter("key", apiKey)
            }.body<GoogleBooksResponse>()

            // Only the first volume is used; no items gives null.
            response.items.firstOrNull()?.toResult()
        } catch (e: Exception) {
            Napier.e(tag = TAG, message = "Google Books ISBN search failed", throwable = e)
            null
        }
    }

    private fun VolumeItem.toResult(): GoogleBooksResult {
        // Stays null when the volume lists no ISBN_13 identifier.
        val isbn13 = volumeInfo.industryIdentifiers
            .firstOrNull { it.type == "ISBN_13" }
            ?.identifier
        return GoogleBooksResult(
            googleBooksId = id,
            title = volumeInfo.title,
            authors = volumeInfo.authors,
            description = volumeInfo.description,
            coverUrl = volumeInfo.imageLinks?.thumbnail?.upgradeToHttps(),
            publicationDate = volumeInfo.publishedDate,
            isbn13 = isbn13,
        )
    }

    private fun String.upgradeToHttps() =
        if (startsWith("http://")) replaceFirst("http://", "https://") else this
}
