/*
 * Builds a download manifest for a book stored on a Plex server. After checking the backend type
 * and the rating key, it loads the item's media parts and rejects an empty list. It maps each part
 * to an audio DownloadFileInfo whose URL is the server base URL, then the validated part key, then
 * the Plex token as the query.
 */
package com.draroren.librarian.domain.backend.plex

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.download.safeManifestFilename
import com.draroren.librarian.domain.download.uniqueManifestFilename
import com.draroren.librarian.domain.model.Book

class PlexDownloadManifestSource : DownloadManifestSource {
    override suspend fun getManifest(
        book: Book,
        backend: BackendSource?
    ): DownloadManifestResponse {
        val plexBackend = backend as? PlexBackend
            ?: error("Plex backend not connected for '${book.title}'")
        val ratingKey = book.sourceRemoteId
            ?: error("'${book.title}' has no Plex rating key to download from")
        // A failure becomes a plain Exception that carries only the backend's message text.
        val parts = plexBackend.getMediaParts(ratingKey)
            .getOrElse { throw Exception("Failed to load Plex media parts: ${it.message}") }
        // A missing part size counts as 0, but an empty part list is an error, so a returned
        // manifest always has at least one file.
        if (parts.isEmpty()) {
            throw Exception("Plex item '${book.title}' has no downloadable media parts")
        }
        val usedNames = mutableSetOf<String>()
        return DownloadManifestResponse(
            bookId = (book.apiId ?: book.id),
            title = book.title,
            totalFiles = parts.size,
            totalSize = parts.sumOf { it.size ?: 0L },
            files = parts.mapIndexed { index, part ->
                val downloadKey = validatedDownloadKey(part)
                // Takes the last '/' segment of the part's path. If the path is null or that
                // segment is blank, it falls back to the title, numbered from 1 only when there
                // are several parts, e.g. "Dune" with three parts gives "Dune (2)" for the second.
                val preferredName = part.file
                    ?.substringAfterLast('/')
                    ?.takeIf { it.isNotBlank() }
                    ?: "${book.title}${if (parts.size > 1) " (${index + 1})" else ""}"
                // Splitting on backslash covers paths using that separator; a missing size counts
                // as 0. A repeated name, e.g. "01.mp3" from two disc folders, gets a " (n)" suffix.
                DownloadFileInfo(
                    filename = uniqueManifestFilename(safeManifestFilename(preferredName.substringAfterLast('\\')), usedNames),
                    size = part.size ?: 0L,
                    type = "audio",
                    downloadUrl = plexBackend.serverBaseUrl +
                        downloadKey +
                        "?X-Plex-Token=${plexBackend.plexToken}"
                )
            }
        )
    }

    /**
     * Returns the key unchanged or throws IllegalArgumentException. It runs inside the mapping, so
     * one bad key fails the whole manifest.
     */
    private fun validatedDownloadKey(part: PlexPartInfo): String {
        require(part.key.startsWith("/library/parts/")) {
            "Plex media part has an unexpected download route"
        }
        // Rejecting these markers keeps the appended ?X-Plex-Token as the URL's only query.
        require("://" !in part.key && "#" !in part.key && "?" !in part.key) {
            "Plex media part has an unsafe download route"
        }
        return part.key
    }
}
