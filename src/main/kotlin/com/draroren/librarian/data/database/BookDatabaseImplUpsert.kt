/*
 * Saves one Book to the book table, inserting a new row or updating an existing one. execute first
 * looks for a stored row that holds the book's content path under a different id, and for a row
 * under the book's own id. Those two lookups decide which row id gets written and which content
 * path is stored. Every field is then turned into its column form, and insertBook runs when no row
 * exists at the target id; otherwise updateBook runs keyed by that id. The database handle and
 * Json instance come from the BookDatabaseImpl passed in.
 */
package com.draroren.librarian.data.database

import com.draroren.librarian.domain.audio.EqualizerSettings
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookmarkInfo
import com.draroren.librarian.domain.model.ChapterInfo
import com.draroren.librarian.domain.model.CharacterInfo
import com.draroren.librarian.domain.model.NoteInfo

import io.github.aakira.napier.Napier

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Holds the book to save and the BookDatabaseImpl whose queries, Json and encoding helpers it
 * uses; execute runs its lookups fresh on every call.
 */
class BookDatabaseImplUpsert(
    private val book: Book,
    private val bookDatabaseImpl: BookDatabaseImpl,
) {
    /**
     * Example cases: book 7 with path "/a", row 3 owning "/a" and no row 7 updates row 3 with
     * "/a". If row 7 also exists, row 7 is updated but keeps its own stored path. With no other
     * owner of "/a", row 7 is inserted or updated with "/a".
     */
    fun execute() {

        // Another stored book that already owns the requested content path, if any.
        val existingByPathMatch =
            book.contentPath?.let { path ->
                val existingByPath =
                    bookDatabaseImpl.database.bookQueries.selectBookByContentPath(path).executeAsOneOrNull()
                // Drops the match when it is this same book's row, so saving a book under its own
                // path is not treated as a clash; ids are compared after narrowing the stored Long
                // to Int.
                existingByPath?.takeIf { it.id.toInt() != book.id }
            }
        // This lookup is reused below both to pick the content path and, when the id is unchanged,
        // to choose INSERT or UPDATE.
        val existingById = bookDatabaseImpl.database.bookQueries.selectBookById(book.id.toLong()).executeAsOneOrNull()
        val targetId =
            if (existingByPathMatch != null && existingById == null) {
                Napier.i(
                    "upsert: Found existing book with ID ${existingByPathMatch.id} for path '${book.contentPath}'; updating that record instead of inserting requested ID ${book.id}",
                    tag = "BookDatabase",
                )
                // Redirects the write onto the row that already owns the path, so the path does
                // not end up on a second row under the requested id.
                existingByPathMatch.id
            } else {
                book.id.toLong()
            }

        // When the path belongs to another book and this book already has a row,
        // keep the row's own content_path instead of taking the other book's path.
        val contentPath =
            if (existingByPathMatch != null && existingById != null) {
                Napier.w(
                    "upsert: Book ${book.id} asked for path '${book.contentPath}' owned by book ${existingByPathMatch.id}; keeping its own path '${existingById.content_path}'",
                    tag = "BookDatabase",
                )
                // Can be null if the existing row had no content path, in which case the update
                // clears nothing new but stores null.
                existingById.content_path
            } else {
                book.contentPath
            }

        // The row at targetId decides between INSERT and UPDATE.
        val actualTargetRow =
            if (targetId == book.id.toLong()) {
                // Reuses the earlier lookup instead of querying the same id again.
                existingById
            } else {
                // Only reached when targetId is the path owner's id, a row just read, so this
                // normally yields that row and leads to UPDATE.
                bookDatabaseImpl.database.bookQueries.selectBookById(targetId).executeAsOneOrNull()
            }

        val authorId = book.authorId?.toLong()
        val seriesId = book.seriesId?.toLong()
        // Genres and user tags are always encoded, so an empty list is stored as "[]", while the
        // optional lists below store null when empty.
        val genresStr = bookDatabaseImpl.json.encodeToString(ListSerializer(String.serializer()), book.genres)
        val durationMs = book.duration?.toLong()
        val rating = book.rating?.toDouble()
        val year = book.publishedYear?.toLong()
        // Booleans are stored as 1L or 0L integer columns.
        val isDown = if (book.isDownloaded) 1L else 0L
        val isFin = if (book.isFinished) 1L else 0L
        val speed = book.playbackSpeed?.toDouble()
        val chapIdx = book.currentChapterIndex?.toLong()
        // An empty chapter list is written as null rather than "[]", so an empty list and a
        // missing one are stored the same way; bookmarks, notes, characters and audio files follow
        // the same rule.
        val chaps = if (book.chapters.isNotEmpty()) bookDatabaseImpl.json.encodeToString(ListSerializer(ChapterInfo.serializer()), book.chapters) else null
        val bms = if (book.bookmarks.isNotEmpty()) bookDatabaseImpl.json.encodeToString(ListSerializer(BookmarkInfo.serializer()), book.bookmarks) else null
        val nts = if (book.notes.isNotEmpty()) bookDatabaseImpl.json.encodeToString(ListSerializer(NoteInfo.serializer()), book.notes) else null
        val chars = if (book.characters.isNotEmpty()) bookDatabaseImpl.json.encodeToString(ListSerializer(CharacterInfo.serializer()), book.characters) else null
        // Listening history is encoded by BookDatabaseImpl's own helper rather than with a plain
        // list serializer like the other lists.
        val hist = bookDatabaseImpl.encodeCappedHistory(book.listeningHistory)
        val aFiles = if (book.audioFiles.isNotEmpty()) bookDatabaseImpl.json.encodeToString(ListSerializer(AudioFileInfo.serializer()), book.audioFiles) else null
        // Status is stored by enum constant name, so renaming a constant changes the text written
        // for it.
        val stat = book.status.name
        val apiId = book.apiId?.toLong()
        val isDismissed = if (book.isMatchDismissed) 1L else 0L
        val userTagsJson = bookDatabaseImpl.json.encodeToString(ListSerializer(String.serializer()), book.userTags)
        val eqJson = book.equalizerSettings?.let { bookDatabaseImpl.json.encodeToString(EqualizerSettings.serializer(), it) }
        // A missing voice boost is stored as 0, not null.
        val vBoost = (book.voiceBoost ?: 0).toLong()
        val qPos = book.queuePosition?.toLong()
        val isRead = if (book.isRead) 1L else 0L
        val combinedFromDirsJson = bookDatabaseImpl.encodeCombinedFromDirs(book.combinedFromDirs)
        val isQueuedInt = if (book.isQueued) 1L else 0L
        val isWishlistedInt = if (book.isWishlisted) 1L else 0L

        // Both calls take the same values in the same order; insertBook takes targetId as its
        // first argument, and updateBook takes it last as the row to match, so a column added to
        // one call must be added to the other in the same position.
        if (actualTargetRow == null) {
            // INSERT
            bookDatabaseImpl.database.bookQueries.insertBook(
                targetId,
                book.title,
                book.author,
                authorId,
                book.narrator,
                book.series,
                seriesId,
                book.seriesNumber,
                genresStr,
                book.description,
                durationMs,
                rating,
                year,
                book.coverUrl,
                book.downloadUrl,
                book.fileSize,
                book.localCoverPath,
                book.dateAdded,
                isDown,
                contentPath,
                book.positionMs,
                book.durationMs,
                isFin,
                speed,
                chapIdx,
                chaps,
                book.chaptersExtractedAt,
                bms,
                nts,
                chars,
                hist,
                book.lastPlayedAt,
                aFiles,
                stat,
                apiId,
                isDismissed,
                book.lastScannedAt,
                book.downloadedAt,
                book.lastIntegrityCheckAt,
                book.createdAt,
                book.lastUpdatedAt,
                0L,
                0L,
                userTagsJson,
                eqJson,
                vBoost,
                book.backendId,
                book.sourceRemoteId,
                isQueuedInt,
                isWishlistedInt,
                qPos,
                isRead,
                combinedFromDirsJson,
                book.splitFromDir,
            )
        } else {
            // UPDATE the existing row at targetId
            bookDatabaseImpl.database.bookQueries.updateBook(
                book.title,
                book.author,
                authorId,
                book.narrator,
                book.series,
                seriesId,
                book.seriesNumber,
                genresStr,
                book.description,
                durationMs,
                rating,
                year,
                book.coverUrl,
                book.downloadUrl,
                book.fileSize,
                book.localCoverPath,
                book.dateAdded,
                isDown,
                contentPath,
                book.positionMs,
                book.durationMs,
                isFin,
                speed,
                chapIdx,
                chaps,
                book.chaptersExtractedAt,
                bms,
                nts,
                chars,
                hist,
                book.lastPlayedAt,
                aFiles,
                stat,
                apiId,
                isDismissed,
                book.lastScannedAt,
                book.downloadedAt,
                book.lastIntegrityCheckAt,
                book.createdAt,
                book.lastUpdatedAt,
                0L,
                0L,
                userTagsJson,
                eqJson,
                vBoost,
                book.backendId,
                book.sourceRemoteId,
                isQueuedInt,
                isWishlistedInt,
                qPos,
                isRead,
                combinedFromDirsJson,
                book.splitFromDir,
                targetId,
            )
        }
    }
}
