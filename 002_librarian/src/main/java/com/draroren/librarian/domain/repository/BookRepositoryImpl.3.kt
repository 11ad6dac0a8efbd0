package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.database.BookDatabase
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier

class BookRepositoryImpl(
    private val database: BookDatabase,
    private val fileOperations: PlatformFileOperations,
) : BookRepository {

    companion object

    /**
     * Scans local books and upserts at most limit repaired rows per run; failed upserts don't
     * count toward limit. If the book list can't be read, the run does nothing.
     */
    private suspend fun migrateMissingLocalCovers(limit: Int) {
        val books = runCatching { database.getLocalBooks() }.getOrDefault(emptyList())
        val canValidate = runCatching { fileOperations.canValidatePaths() }.getOrDefault(false)
        var updated = 0

        for (book in books) {
            if (updated >= limit) break
            if (!book.isDownloaded) continue

            val contentPath = book.contentPath
            if (contentPath.isNullOrBlank()) continue

            // If the content path doesn't exist, try author-prefixed variants of it.
            // The first variant that exists ends the search, whether or not saving it succeeds.
            if (canValidate) {
                // If the existence check fails, the path counts as present, so no repair is
                // attempted on an uncertain result.
                val existsOriginal = runCatching { fileOperations.exists(contentPath) }.getOrDefault(true)
                if (!existsOriginal) {
                    val candidates = proposeAuthorPrefixedPaths(
                        contentPath = contentPath,
                        localCoverPath = book.localCoverPath,
                        author = book.author,
                        series = book.series
                    )
                    var repaired = false
                    for ((repairedContent, repairedCover) in candidates) {
                        // Here a failed check counts as missing, so a candidate is only used once
                        // it is shown to exist.
                        val existsRepaired = runCatching { fileOperations.exists(repairedContent) }.getOrDefault(false)
                        if (existsRepaired) {
                            try {
                                val updatedBook = book.copy(contentPath = repairedContent, localCoverPath = repairedCover, lastUpdated = PlatformTime.currentTimeMillis())
                                database.upsert(updatedBook)
                                updated++
                                repaired = true
                                Napier.i("Repaired contentPath for bookId=${book.id}: '$contentPath' -> '$repairedContent'", tag = "BookRepository")
                            } catch (t: Throwable) {
                                Napier.w("Failed repairing contentPath for bookId=${book.id} contentPath='$contentPath' -> '$repairedContent'", t, tag = "BookRepository")
                            }
                            break
                        }
                    }
                    // When no candidate worked, the book falls through to cover handling with its
                    // original contentPath.
                    if (repaired) {
                        // skip further handling for this book this run
                        continue
                    }
                }
            }

            // Repair relative cover paths that repeat the content path prefix
            // or hold only a filename.
            val existingCover = book.localCoverPath
            if (!existingCover.isNullOrBlank() &&
                !existingCover.startsWith("content://") &&
                !existingCover.startsWith("file://") &&
                !existingCover.startsWith("http://") &&
                !existingCover.startsWith("https://") &&
                !existingCover.startsWith("/")
            ) {
                val prefix = contentPath.trimEnd('/')
                // Example: contentPath "A/B/" gives prefix "A/B", and cover "A/B/A/B/c.jpg"
                // becomes "A/B/c.jpg".
                val doublePrefix = "$prefix/$prefix/"
                if (existingCover.startsWith(doublePrefix)) {
                    val repaired = prefix + "/" + existingCover.removePrefix(doublePrefix)
                    try {
                        val updatedBook = book.copy(localCoverPath = repaired, lastUpdated = PlatformTime.currentTimeMillis())
                        database.upsert(updatedBook)
                        updated++
                    } catch (t: Throwable) {
                        Napier.w(
                            "Failed repairing double-prefixed localCoverPath for bookId=${book.id} " +
                                "contentPath='$contentPath' cover='$existingCover'",
                            t,
                            tag = "BookRepository"
                        )
                    }
                    // Skips cover discovery for this book whether or not the upsert succeeded.
                    continue
                }

                // Example: prefix "A/B" and cover "c.jpg" give "A/B/c.jpg".
                if (!existingCover.contains('/')) {
                    // Filename-only -> normalize to a content-path-relative path.
                    val normalized = "$prefix/$existingCover"
                    if (normalized != existingCover) {
                        try {
                            val updatedBook = book.copy(localCoverPath = normalized, lastUpdated = PlatformTime.currentTimeMillis())
                            database.upsert(updatedBook)
                            updated++
                        } catch (t: Throwable) {
                            Napier.w(
                                "Failed normalizing filename-only localCoverPath for bookId=${book.id} " +
                                    "contentPath='$contentPath' cover='$existingCover'",
                                t,
                                tag = "BookRepository"
                            )
                        }
                    }
                    continue
                }
            }

            // A cover is looked for when the path is blank, or when paths can be validated and the
            // file is confirmed missing. A failed check keeps the current cover.
            val needsCover = book.localCoverPath.isNullOrBlank() ||
                (canValidate && !runCatching { fileOperations.exists(book.localCoverPath!!) }.getOrDefault(true))
            if (!needsCover) continue

            val coverCandidate = runCatching { fileOperations.findCoverArt(contentPath) }.getOrNull()
            if (coverCandidate.isNullOrBlank()) continue

            // Keep relative cover paths content-path-relative.
            val normalizedCover = when {
                coverCandidate.startsWith("content://") -> coverCandidate
                coverCandidate.startsWith("file://") -> coverCandidate
                coverCandidate.startsWith("http://") -> coverCandidate
                coverCandidate.startsWith("https://") -> coverCandidate
                coverCandidate.startsWith("/") -> coverCandidate
                else -> {
                    // Example: contentPath "A/B" and candidate "c.jpg" give "A/B/c.jpg"; a
                    // candidate already starting with "A/B/" is kept as is.
                    val base = "${contentPath.trimEnd('/')}/"
                    if (coverCandidate.startsWith(base)) coverCandidate else base + coverCandidate.removePrefix("/")
                }
            }

            // Avoids a write and a count toward limit when the cover path is unchanged.
            if (normalizedCover != book.localCoverPath) {
                try {
                    val updatedBook = book.copy(localCoverPath = normalizedCover, lastUpdated = PlatformTime.currentTimeMillis())
                    database.upsert(updatedBook)
                    updated++
                } catch (t: Throwable) {
                    Napier.w(
                        "Failed migrating local cover for bookId=${book.id} contentPath='$contentPath' cover='$coverCandidate'",
                        t,
                        tag = "BookRepository"
                    )
                }
            }
        }

        Napier.i("Cover migration updated $updated book(s)", tag = "BookRepository")
    }
}
