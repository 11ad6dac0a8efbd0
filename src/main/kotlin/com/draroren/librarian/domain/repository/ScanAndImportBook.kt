package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.metadata.BookConverters
import com.draroren.librarian.domain.metadata.DownloadedAtMerge
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.AppConfig

import io.github.aakira.napier.Napier

/**
 * Gets or generates a book's metadata, maps it to a [Book] and saves it to the local database.
 * Optionally accepts the server's [Book] to override metadata fields with server values.
 *
 * 1. Gets or generates the metadata for the book at [contentPath] through the metadata service.
 * 2. Maps it to [Book] and overlays [serverBook] fields if provided.
 * 3. Preserves local state from an existing database row and, if still unmatched, tries a server lookup.
 * 4. Persists the result.
 *
 * @param bookId The server book ID.
 * @param contentPath The local root path of the book.
 * @param serverBook The server's book to use as authority for metadata fields (title, author, etc.). Local-only fields (playback position, downloads) are preserved from the existing database row.
 * @return The imported/updated [Book] object, or error.
 */
internal suspend fun BookRepositoryImpl.scanAndImportBookResult(
    bookId: Int,
    contentPath: String,
    serverBook: Book?,
): Result<Book> =
    try {
        Napier.i("Scanning and importing book $bookId from $contentPath", tag = "BookRepository")
        // 1. Get or generate LibrarianMetadata
        val metadataResult = metadataService.getOrGenerateMetadata(bookId, contentPath, serverBook)

        // Unwrap the Result
        val libMetadata = metadataResult.getOrElse { error ->
            return Result.failure(error)
        }

        // 2. Map to Domain Book
        var book = BookConverters.fromLibrarianMetadata(libMetadata, serverBook, fileOperations.getLibraryRoot())

        // 2a. Overlay server metadata when available — server is authority for core metadata
        //     but does NOT overwrite local-only fields like playback position, downloaded timestamp
        if (serverBook != null) {
            // This overlay runs before the existing-row merge, so a locally stored apiId,
            // backendId or sourceRemoteId still wins over the server's. Empty title, genres or
            // coverUrl and a blank localCoverPath count as absent and keep the mapped value.
            book =
                book.copy(
                    title = serverBook.title.ifEmpty { book.title },
                    author = serverBook.author ?: book.author,
                    authorId = serverBook.authorId ?: book.authorId,
                    narrator = serverBook.narrator ?: book.narrator,
                    series = serverBook.series ?: book.series,
                    seriesId = serverBook.seriesId ?: book.seriesId,
                    seriesNumber = serverBook.seriesNumber ?: book.seriesNumber,
                    genres = serverBook.genres.ifEmpty { book.genres },
                    description = serverBook.description ?: book.description,
                    rating = serverBook.rating ?: book.rating,
                    publishedYear = serverBook.publishedYear ?: book.publishedYear,
                    coverUrl = serverBook.coverUrl.ifEmpty { book.coverUrl },
                    localCoverPath = serverBook.localCoverPath?.ifBlank { null } ?: book.localCoverPath,
                    apiId = serverBook.apiId ?: book.apiId,
                    backendId = serverBook.backendId ?: book.backendId,
                    sourceRemoteId = serverBook.sourceRemoteId ?: book.sourceRemoteId,
                )
        }

        // 3. Preserve local state if book already exists in DB
        val existingBook = database.getBookById(bookId)
        if (existingBook != null) {
            // Existing-row fields win for user state, playback and backend IDs. History and
            // bookmarks keep the freshly mapped values unless they are empty. Position takes the
            // larger value: an existing 120000 ms against a mapped 90000 ms keeps 120000.
            // isMatchDismissed is OR-ed, so once dismissed it stays dismissed.
            book =
                book.copy(
                    // Preserve playback state (take max position)
                    positionMs = maxOf(existingBook.positionMs, book.positionMs),
                    currentChapterIndex = existingBook.currentChapterIndex ?: book.currentChapterIndex,
                    isFinished = existingBook.isFinished,
                    playbackSpeed = existingBook.playbackSpeed,
                    status = existingBook.status,
                    // Preserve last played
                    lastPlayedAt = existingBook.lastPlayedAt ?: book.lastPlayedAt,
                    // Preserve backend IDs if already set locally
                    apiId = existingBook.apiId ?: book.apiId,
                    backendId = existingBook.backendId ?: book.backendId,
                    sourceRemoteId = existingBook.sourceRemoteId ?: book.sourceRemoteId,
                    // Preserve history and bookmarks (use existing if not set)
                    listeningHistory = book.listeningHistory.ifEmpty { existingBook.listeningHistory },
                    bookmarks = book.bookmarks.ifEmpty { existingBook.bookmarks },
                    // Preserve user preferences
                    equalizerSettings = existingBook.equalizerSettings ?: book.equalizerSettings,
                    voiceBoost = existingBook.voiceBoost ?: book.voiceBoost,
                    pitchSemitones = existingBook.pitchSemitones ?: book.pitchSemitones,
                    userTags = existingBook.userTags.ifEmpty { book.userTags },
                    // Preserve user organization state
                    isRead = existingBook.isRead,
                    isQueued = existingBook.isQueued,
                    isWishlisted = existingBook.isWishlisted,
                    queuePosition = existingBook.queuePosition,
                    // Preserve user rating/review
                    userRating = existingBook.userRating ?: book.userRating,
                    userReview = existingBook.userReview ?: book.userReview,
                    userReviewDate = existingBook.userReviewDate ?: book.userReviewDate,
                    // Preserve dismiss match state and dateAdded
                    isMatchDismissed = book.isMatchDismissed || existingBook.isMatchDismissed,
                    dateAdded = existingBook.dateAdded.ifBlank { book.dateAdded },
                )
        }
        // Merge downloadedAt with the value of the existing row
        val mergedDownloadedAt =
            DownloadedAtMerge.mergePreserved(book.downloadedAt, existingBook?.downloadedAt)
                ?: book.downloadedAt

        // When mergePreserved returns null, the mapped downloadedAt is kept. This merge also runs
        // when there is no existing row, with null as the preserved value.
        book = book.copy(downloadedAt = mergedDownloadedAt)

        // 3b. Server-first, local-fallback: if this book has no server match (apiId is null)
        //     and auto-match hasn't been dismissed, attempt a direct server lookup by book ID.
        //     If the backend doesn't recognize this book, leave apiId as null — it's local-only.
        val repo = remoteRepository
        // This check runs after both merges, so an apiId from the server or the existing row skips
        // the lookup. A dismissed match also skips it, and so does disabled browse or a missing
        // remote repository.
        if (book.apiId == null && !book.isMatchDismissed && AppConfig.enableBrowse && repo != null) {
            // A failed lookup is only logged. The book is still saved with a null apiId, so the
            // import never fails here.
            try {
                val serverMatch = repo.getBookById(bookId)
                Napier.i("Auto-matched '${book.title}' via direct ID lookup: apiId=$bookId", tag = "BookRepository")
                book = book.copy(apiId = serverMatch.id)
            } catch (e: Exception) {
                // No server match — this is fine, book is local-only
                Napier.d("No server match for book $bookId (${book.title}), may be local-only: ${e.message}", tag = "BookRepository")
            }
        }

        // 4. Save to DB
        database.upsert(book)
        // This is marked only after the upsert, so the dirty flag always refers to a stored row.
        markMetadataDirty(book.id)

        Napier.i("Successfully imported book $bookId", tag = "BookRepository")
        Result.success(book)
    } catch (e: Exception) {
        // Errors from mapping, database reads or upsert end up here. A metadata failure returns
        // early above without this log.
        Napier.e("Failed to scan and import book $bookId", e, tag = "BookRepository")
        Result.failure(e)
    }
