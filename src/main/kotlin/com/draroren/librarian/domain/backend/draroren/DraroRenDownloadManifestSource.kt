/*
 * Fetches a book's download manifest from the remote book repository and passes each file entry
 * through withSafeLocalFilename before returning it. The full variant passes the constructor's
 * includeChunks flag, and the lightweight variant passes false for it plus a further false
 * argument. Neither method reads the backend parameter.
 */
package com.draroren.librarian.domain.backend.draroren

import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.download.withSafeLocalFilename
import com.draroren.librarian.domain.model.Book

class DraroRenDownloadManifestSource(
    private val remoteBookRepository: BookRepository,
    private val includeChunks: Boolean = true
) : DownloadManifestSource {
    override suspend fun getManifest(book: Book, backend: BackendSource?): DownloadManifestResponse {
        // Uses the book's own id when apiId is null.
        val manifest = remoteBookRepository.getBookDownloadManifest(book.apiId ?: book.id, includeChunks)
        return manifest.withSafeLocalFilenames()
    }

    override suspend fun getLightweightManifest(book: Book, backend: BackendSource?): DownloadManifestResponse {
        // Chunks are left out here whatever includeChunks was set to.
        val manifest = remoteBookRepository.getBookDownloadManifest(book.apiId ?: book.id, false, false)
        return manifest.withSafeLocalFilenames()
    }

    // Replaces every file's local filename with a sanitized one.
    private fun DownloadManifestResponse.withSafeLocalFilenames(): DownloadManifestResponse {
        // copy leaves every other manifest field as it was and rebuilds only the files list.
        return copy(files = files.map { it.withSafeLocalFilename() })
    }
}
