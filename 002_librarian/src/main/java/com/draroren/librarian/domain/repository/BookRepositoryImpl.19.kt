package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.local.BookIdentityRules
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class BookRepositoryImpl(
    private val fileOperations: PlatformFileOperations,
    private val remoteRepository: com.draroren.librarian.data.repository.BookRepository? = null,
    private val repositoryScope: CoroutineScope = CoroutineScope(SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
) : BookRepository {

    suspend fun pruneMissingBooks(candidates: List<Book>): List<Book> {
        if (candidates.isEmpty()) {
            return candidates
        }

        // If path checks are unavailable or the probe throws, every book is kept rather than risk
        // hiding real ones.
        val canValidatePaths = try {
            fileOperations.canValidatePaths()
        } catch (e: Exception) {
            Napier.w("pruneMissingBooks: canValidatePaths() failed; keeping all entries", e, COMPONENT)
            false
        }
        if (!canValidatePaths) {
            return candidates
        }

        // Kept books stay in input order.
        val result = ArrayList<Book>(candidates.size)
        for (book in candidates) {
            val path = book.contentPath
            if (path.isNullOrBlank()) {
                result.add(book)
                continue
            }

            // Only content URIs, file URIs and absolute paths are checked. Other paths are kept as
            // they are.
            val isAbsoluteLocalPath = path.startsWith("content://") ||
                    path.startsWith("file://") ||
                    path.startsWith("/")
            if (!isAbsoluteLocalPath) {
                result.add(book)
                continue
            }

            // A throwing exists() counts as missing, so that book is dropped rather than kept.
            val exists = try {
                fileOperations.exists(path)
            } catch (t: Throwable) {
                false
            }
            if (!exists) {
                Napier.i(
                    "pruneMissingBooks: Filtering out book ${book.id} (${book.title}) because path '$path' does not exist",
                    null,
                    COMPONENT,
                )
                continue
            }
            result.add(book)
        }
        return result
    }

    /**
     * Deduplicate books for presentation.
     *
     * Keeps one canonical entry per logical book (based on [BookIdentityRules.metaKey]).
     */
    fun dedupeForView(candidates: List<Book>): List<Book> {
        if (candidates.isEmpty()) {
            return candidates
        }

        val grouped = candidates.groupBy { BookIdentityRules.metaKey(it) }
        val result = ArrayList<Book>(candidates.size)

        // groupBy keeps keys in order of first appearance, so the output follows the input order
        // of each key's first book.
        for ((key, group) in grouped) {
            if (group.size == 1) {
                result.addAll(group)
                continue
            }

            Napier.i(
                "dedupeForView: key='$key' has ${group.size} candidates: ${group.joinToString { b -> "${b.title}|${b.id}|path=${b.contentPath}" }}",
                null,
                COMPONENT,
            )

            // If entries have audio files, ONLY collapse when they share the same backing file identity.
            // Otherwise, keep them all.
            val identities = group.mapNotNull { BookIdentityRules.audioFileIdentity(it) }.distinct()
            // Books with no audio file identity are ignored here, so a group with zero or one
            // distinct identity still collapses to one entry, which can drop entries without
            // audio.
            if (identities.size > 1) {
                Napier.i(
                    "dedupeForView: key='$key' candidates have differing audio files; showing all instead of collapsing",
                    null,
                    COMPONENT,
                )
                result.addAll(group)
                continue
            }

            // Safe to pick a single canonical representative for the same file identity.
            val canonical = group.maxBy { BookIdentityRules.scoreForCanonicalSelection(it) }
            result.add(canonical)
        }

        return result
    }
    
    /**
     * Cleans up resources used by this repository.
     * Should be called when the repository is no longer needed.
     */
    fun cleanup() {
        repositoryScope.cancel()
    }
    
    override suspend fun batchFetchMetadata(books: List<Book>): Result<List<Book>> = withContext(kotlinx.coroutines.Dispatchers.Default) {
        val remote = remoteRepository
        if (remote == null) {
            return@withContext Result.failure(IllegalStateException("Remote repository not available"))
        }
        
        try {
            // Awaiting in list order keeps results aligned with the input. A throw from any fetch
            // cancels the rest and fails the whole batch.
            val results = coroutineScope {
                books.map { book ->
                    async {
                        val identifier = getBookIdentifier(book)
                        if (identifier.startsWith("validated:")) {
                            // Already validated, no need to fetch
                            book
                        } else {
                            val result = remote.getBook(book)
                            // A failed or null fetch falls back to the original book, so one bad
                            // lookup does not fail the batch.
                            if (result.isSuccess) {
                                result.getOrNull() ?: book
                            } else {
                                // Return original book if fetch failed
                                book
                            }
                        }
                    }
                }.map { it.await() }
            }
            Result.success(results)
        } catch (e: Exception) {
            Napier.e("Failed to batch fetch metadata", e, COMPONENT)
            Result.failure(e)
        }
    }
    
    companion object {
        private const val COMPONENT = "BookRepository"
    }
}
