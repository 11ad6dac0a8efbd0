/*
 * Builds a download manifest for a book stored on a Jellyfin server. It checks the backend type
 * and the remote item ID, fetches the item's files from the backend, and maps each one to an audio
 * DownloadFileInfo. Filenames are cleaned and de-duplicated through a set that lives for a single
 * call.
 */
package com.draroren.librarian.domain.backend.jellyfin

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.download.safeManifestFilename
import com.draroren.librarian.domain.download.uniqueManifestFilename
import com.draroren.librarian.domain.model.Book

class JellyfinDownloadManifestSource : DownloadManifestSource {
    override suspend fun getManifest(
        book: Book,
        backend: BackendSource?
    ): DownloadManifestResponse {
        // A null or non-Jellyfin backend fails here with IllegalStateException from error(), and
        // so does a missing item ID.
        val jellyfin = backend as? JellyfinBackend
            ?: error("Jellyfin backend not connected for '${book.title}'")
        val itemId = book.sourceRemoteId
            ?: error("'${book.title}' has no Jellyfin item ID")
        // A failed lookup is rethrown as IllegalStateException that keeps the original message and
        // cause. An empty list is not rejected, and it yields a manifest with zero files and a
        // total size of 0.
        val files = jellyfin.getDownloadFiles(itemId)
            .getOrElse { throw IllegalStateException(it.message, it) }
        // Every file carries the Jellyfin auth header, with redirects disabled; the ID prefers
        // apiId over id. A repeated filename, e.g. "01.mp3" from two disc folders, gets a " (n)" suffix.
        val usedNames = mutableSetOf<String>()
        return DownloadManifestResponse(
            bookId = (book.apiId ?: book.id),
            title = book.title,
            totalFiles = files.size,
            totalSize = files.sumOf { it.size },
            files = files.map { mediaFile ->
                DownloadFileInfo(
                    filename = uniqueManifestFilename(safeManifestFilename(mediaFile.filename), usedNames),
                    size = mediaFile.size,
                    type = "audio",
                    downloadUrl = mediaFile.downloadUrl,
                    extraHeaders = mapOf(jellyfin.authHeader.first to jellyfin.authHeader.second),
                    usesAppAuth = false
                )
            }
        )
    }
}
