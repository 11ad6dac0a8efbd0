/*
 * Turns a book linked to an Audiobookshelf item into a download manifest with one entry per audio
 * file. getManifest requires an AudiobookshelfBackend and a remote item id, fetches the item's
 * audio files, orders them by index, and gives each a unique safe filename plus a server URL
 * carrying the backend's auth header.
 */
package com.draroren.librarian.domain.backend.audiobookshelf

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.download.safeManifestFilename
import com.draroren.librarian.domain.download.uniqueManifestFilename
import com.draroren.librarian.domain.model.Book

/**
 * Builds Audiobookshelf audio download manifests.
 */
class AudiobookshelfDownloadManifestSource : DownloadManifestSource {
    override suspend fun getManifest(
        book: Book,
        backend: BackendSource?,
    ): DownloadManifestResponse {
        // A null or non-Audiobookshelf backend throws instead of returning an empty manifest.
        val absBackend = backend as? AudiobookshelfBackend
            ?: error("Audiobookshelf backend not connected for '${book.title}'")
        val absId = book.sourceRemoteId
            ?: error("'${book.title}' has no Audiobookshelf item id to download from")
        // A failed fetch is rethrown with its cause's message, and an empty list also throws, so a
        // manifest never has zero files.
        val audioFiles = absBackend.getAudioFiles(absId).getOrElse { throw Exception("Failed to load Audiobookshelf audio files: ${it.message}") }
        if (audioFiles.isEmpty()) throw Exception("Audiobookshelf item '${book.title}' has no downloadable audio files")

        val authHeader = absBackend.authHeader
        val usedNames = mutableSetOf<String>()
        // A file without a usable name falls back to the title, with a 1-based position after
        // sorting only when there are several files, e.g. the third of three becomes "Title (3)";
        // usedNames is shared across iterations to keep names unique.
        val files = audioFiles.sortedBy { it.index }.mapIndexed { index, file ->
            val rawName = file.metadata?.filename?.takeIf { it.isNotBlank() }
                ?: "${book.title}${if (audioFiles.size > 1) " (${index + 1})" else ""}"
            // Keeps only the last path segment for either separator, so "disc1/01.mp3" or
            // "disc1\01.mp3" becomes "01.mp3" before sanitizing. A name already taken by an earlier
            // file gets a " (n)" suffix before its extension, e.g. "01 (2).mp3".
            val relativePath = uniqueManifestFilename(
                safeManifestFilename(rawName.substringAfterLast('/').substringAfterLast('\\')),
                usedNames,
            )
            // A missing size counts as 0, so totalSize can undercount; the auth header goes in
            // extraHeaders, since usesAppAuth is false.
            DownloadFileInfo(
                filename = relativePath,
                size = file.metadata?.size ?: 0L,
                type = "audio",
                downloadUrl = "${absBackend.serverBaseUrl}/api/items/$absId/file/${file.ino}",
                extraHeaders = mapOf(authHeader),
                usesAppAuth = false,
            )
        }

        // The manifest uses apiId when present, falling back to the local id.
        val manifestId = book.apiId ?: book.id
        return DownloadManifestResponse(
            bookId = manifestId,
            title = book.title,
            totalFiles = files.size,
            totalSize = files.sumOf { it.size },
            files = files,
        )
    }
}
