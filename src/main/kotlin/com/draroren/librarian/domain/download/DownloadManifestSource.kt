package com.draroren.librarian.domain.download

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.model.Book

/**
 * Swappable seam for manifest resolution across backends. Each implementation knows how to
 * resolve a [DownloadManifestResponse] for a [Book] against a specific backend type.
 */
interface DownloadManifestSource {
    /**
     * @param book the book whose manifest is wanted.
     * @param backend the connected backend the manifest resolves against, or `null` for the
     *   AB Librarian path.
     */
    suspend fun getManifest(book: Book, backend: BackendSource?): DownloadManifestResponse?

    /**
     * A manifest good enough to learn how this book downloads.
     *
     * Default: the full [getManifest].
     */
    suspend fun getLightweightManifest(book: Book, backend: BackendSource?): DownloadManifestResponse? =
        getManifest(book, backend)
}
