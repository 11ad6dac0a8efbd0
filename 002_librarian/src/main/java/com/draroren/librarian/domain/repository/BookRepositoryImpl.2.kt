package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val repositoryScope: CoroutineScope
) : BookRepository {

    private val writerStartLock = Mutex()
    private var writersStarted = false

    companion object

    private suspend fun pruneMissingLocalBooksFromDatabase() {
        withContext(Dispatchers.Default) {
            try {
                // Get all locally stored books from the database
                val localBooks = database.getLocalBooks()
                val pruned = pruneMissingBooks(localBooks)

                val localIds = localBooks.map { it.id }.toSet()
                val prunedIds = pruned.map { it.id }.toSet()
                // Ids that pruning dropped, e.g. local {1, 2, 3} and pruned {1, 3} give {2}.
                val purgedIds = localIds - prunedIds

                if (purgedIds.isNotEmpty()) {
                    Napier.w(
                        "Background pruner found ${purgedIds.size} missing local books: $purgedIds",
                        tag = "BookRepository"
                    )

                    // Clear the downloaded flag for these books in the database
                    purgedIds.forEach { bookId ->
                        database.getBookById(bookId)?.let { book ->
                            if (book.isDownloaded) {
                                // Only rows still flagged are rewritten; rows already cleared or
                                // gone are skipped.
                                database.upsert(book.copy(isDownloaded = false))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Napier.w("Background missing book pruning failed", e, tag = "BookRepository")
            }
        }
    }

    fun startWritersIfNeeded() {
        // tryLock never waits: if another caller holds the lock, this call returns at once and
        // that caller does the start, so startup runs at most once at a time without blocking.
        if (!writerStartLock.tryLock()) return
        try {
            startWritersIfNeededLocked()
        } finally {
            writerStartLock.unlock()
        }
    }

    private fun startWritersIfNeededLocked() {
        if (writersStarted) return
        // Set before launching so a later call returns early and never starts a second loop.
        writersStarted = true
        repositoryScope.launch {
            while (true) {
                // runCatching keeps the loop alive after a failed pass; each pass flushes at most
                // 50, then waits 60 seconds.
                runCatching { flushExportPending(limit = 50) }
                    .onFailure { Napier.w("export writer failed", it, tag = "BookRepository") }
                delay(60_000L)
            }
        }
        maybeStartMissingBookPrunerLocked()
        maybeStartCoverMigrationLocked()
    }
}
