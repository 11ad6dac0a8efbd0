package com.draroren.librarian.data.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.data.remote.dto.UpdateBookTagsRequest
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.toApiException
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Repository that merges server book data with local state and sends tag changes over HTTP; every
 * call reports errors as a failed Result instead of throwing.
 */
class BookRepositoryImpl(
    private val httpClient: HttpClient,
    private val database: BookDatabase,
) : BookRepository {

    private companion object

override suspend fun pullBookFromServer(bookId: Int): Result<Book> =
    runCatching {
        val serverBook = getBookById(bookId).toDomainModel()
        // A book with no local row fails the whole pull, and nothing is written.
        val existing = database.getBookById(bookId)
            ?: error("Book $bookId not found in local database")
        // Server metadata wins; local playback, download and library state is kept.
        val merged = serverBook.copy(
            contentPath            = existing.contentPath,
            localCoverPath         = existing.localCoverPath,
            isDownloaded           = existing.isDownloaded,
            positionMs             = existing.positionMs,
            durationMs             = existing.durationMs,
            isFinished             = existing.isFinished,
            playbackSpeed          = existing.playbackSpeed,
            currentChapterIndex    = existing.currentChapterIndex,
            equalizerSettings      = existing.equalizerSettings,
            voiceBoost             = existing.voiceBoost,
            pitchSemitones         = existing.pitchSemitones,
            chapters               = existing.chapters,
            chaptersExtractedAt    = existing.chaptersExtractedAt,
            bookmarks              = existing.bookmarks,
            notes                  = existing.notes,
            characters             = existing.characters,
            listeningHistory       = existing.listeningHistory,
            lastPlayedAt           = existing.lastPlayedAt,
            audioFiles             = existing.audioFiles,
            status                 = existing.status,
            createdAt              = existing.createdAt,
            lastScannedAt          = existing.lastScannedAt,
            downloadedAt           = existing.downloadedAt,
            lastIntegrityCheckAt   = existing.lastIntegrityCheckAt,
            isQueued               = existing.isQueued,
            isWishlisted           = existing.isWishlisted,
            queuePosition          = existing.queuePosition,
            isRead                 = existing.isRead,
            combinedFromDirs       = existing.combinedFromDirs,
            splitFromDir           = existing.splitFromDir,
        )
        // The merged copy is stored before it is returned, so the caller gets exactly what was
        // persisted.
        database.upsert(merged)
        merged
    }

override suspend fun updateBookTags(
    bookId: Int?,
    title: String,
    author: String?,
    scope: String,
    groupId: Int?,
    tags: List<String>,
): Result<Unit> = runCatching {
    // With a null bookId the collection endpoint is used, and the title and author in the body
    // carry the book's identity.
    val url = if (bookId != null) "${ApiBaseUrl.get()}/books/$bookId/tags"
              else               "${ApiBaseUrl.get()}/books/tags"
    val response = httpClient.put(url) {
        contentType(ContentType.Application.Json)
        // Arguments are positional, so their order must match UpdateBookTagsRequest's parameter
        // order.
        setBody(UpdateBookTagsRequest(
            scope,
            groupId,
            title,
            author,
            normalizedTags(tags),
        ))
    }
    // Any non-2xx status becomes an exception, which runCatching turns into a failed Result.
    if (!response.status.isSuccess()) throw response.toApiException()
}

}
