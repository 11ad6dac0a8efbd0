package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.BookConverters
import com.draroren.librarian.domain.metadata.LibrarianJsonMerge
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations
) : BookRepository {

    companion object

    /**
     * Drains a bounded batch of pending exports.
     * Runs on [Dispatchers.Default] so the file I/O stays off the caller's thread.
     * Entries are marked exported only when both stats.json and librarian.json persisted.
     */
    internal suspend fun flushExportPending(limit: Int) = withContext(Dispatchers.Default) {
        try {
            val pending = database.getExportPendingBooks(limit)
            for (entry in pending) {
                // A book no longer in the database is skipped, and its entry stays pending.
                val book = database.getBookById(entry.bookId) ?: continue
                val ok = exportBook(book)
                // A failed export leaves the entry pending for a later flush.
                if (ok) database.markExported(entry.bookId, entry.seq)
            }
        } catch (e: Exception) {
            // An exception here ends the batch, and entries already marked stay marked.
            Napier.w("flushExportPending failed", e, "BookRepository")
        }
    }

    /** Exports one book: its progress to stats.json and its metadata, merged into the existing
     * file, to librarian.json. Returns true when BOTH files persisted, so the pending entry is
     * marked exported only then. */
    private suspend fun exportBook(book: Book): Boolean {
        // A book without a content path reports success, so its pending entry is marked exported
        // rather than retried.
        val contentPath = book.contentPath ?: return true // nowhere to export
        // Read once so finishedAt and updatedAt get the same fallback when lastPlayedAt is null.
        val now = PlatformTime.currentTimeMillis()
        val statsOk = runCatching {
            writeBookStats(
                contentPath = contentPath,
                bookId = book.id,
                durationMs = book.durationMs,
                positionMs = book.positionMs,
                isFinished = book.isFinished,
                finishedAtEpochMs = if (book.isFinished) (book.lastPlayedAt ?: now) else null,
                updatedAtEpochMs = book.lastPlayedAt ?: now
            )
        }.onFailure {
            Napier.w("Failed to persist progress to stats.json for ${book.id}", it, "BookRepository")
        }.isSuccess
        // Attempted even when stats.json failed, because each write is caught on its own.
        val sidecarOk = runCatching {
            val existing = fileOperations.readLibrarianJson(contentPath)
            fileOperations.writeLibrarianJson(
                contentPath,
                LibrarianJsonMerge.merge(existing, BookConverters.toLibrarianMetadata(book))
            )
        }.onFailure {
            Napier.w("Failed to persist metadata to librarian.json for ${book.id}", it, "BookRepository")
        }.isSuccess
        return statsOk && sidecarOk
    }

    /** Decodes each %XX sequence to the character with that code. Text without % is
     * returned unchanged. */
    private fun decodePercentEncoding(value: String): String {
        if ('%' !in value) return value
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '%' && i + 2 < value.length) {
                val hex = value.substring(i + 1, i + 3)
                val byte = hex.toIntOrNull(16)
                // Non-hex digits such as "%zz" leave the '%' in place as a literal character.
                if (byte != null) {
                    out.append(byte.toChar())
                    i += 3
                    continue
                }
            }
            out.append(c)
            i++
        }
        return out.toString()
    }

    private fun normalizeLocalCoverPath(path: String?): String? {
        val trimmed = path?.trim()
        // Whitespace-only paths become null, and " a.jpg " becomes "a.jpg".
        if (trimmed.isNullOrEmpty()) return null
        return trimmed
    }
}
