/*
 * Builds a download manifest for a book stored in Dropbox by decoding the book's remote id into
 * either a single file or a folder source. Paths are checked against the book folder before any
 * link is requested. Folder sources are expanded to every audio file found recursively. Each entry
 * carries its own Dropbox download link, and the totals are computed from the resulting list.
 */
package com.draroren.librarian.domain.backend.drive.dropbox

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.drive.DriveBookSourceCodec
import com.draroren.librarian.domain.backend.drive.DriveBookSourceKind
import com.draroren.librarian.domain.backend.drive.safeDriveDownloadFilename
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.model.Book

/**
 * Dropbox file/folder → [DownloadManifestResponse]. File entries use
 * temporary download links fetched on each call.
 */
class DropboxDownloadManifestSource : DownloadManifestSource {
    /**
     * Fails with IllegalStateException when the backend is not a DropboxBackend or the book has no
     * sourceRemoteId.
     */
    override suspend fun getManifest(book: Book, backend: BackendSource?): DownloadManifestResponse {
        val dbx = backend as? DropboxBackend
            ?: error("Dropbox backend not connected for '${book.title}'")
        val pathId = book.sourceRemoteId
            ?: error("'${book.title}' has no Dropbox file path to download from")
        val source = DriveBookSourceCodec.parse(pathId)
        val files = when (source.kind) {
            DriveBookSourceKind.File -> {
                dbx.requirePathInBookFolder(source.remotePath)
                val url = dbx.getTemporaryDownloadLink(source.remotePath)
                // Uses the last path segment as the name, so "/Books/a.mp3" gives "a.mp3". A path
                // ending in '/' yields blank, which falls back to the book title.
                val fileName = source.remotePath.substringAfterLast('/').ifBlank { book.title }
                // The size is 0 when the book's fileSize is unknown, which also makes totalSize 0.
                listOf(
                    DownloadFileInfo(
                        filename = safeDriveDownloadFilename(fileName),
                        size = book.fileSize ?: 0L,
                        type = "audio",
                        downloadUrl = url,
                        usesAppAuth = false,
                    ),
                )
            }

            DriveBookSourceKind.Folder -> {
                dbx.requirePathInBookFolder(source.remotePath)
                val browser = dbx.browser ?: error("Dropbox backend is not configured for folder browsing")
                val folder = DriveItem.Folder(
                    book.title,
                    source.remotePath,
                    source.remotePath,
                )
                val audioFiles = browser.listAudioFilesRecursive(folder)
                // An empty folder throws IllegalArgumentException rather than returning an empty
                // manifest.
                require(audioFiles.isNotEmpty()) {
                    "Dropbox folder '${book.title}' does not contain supported audio files"
                }
                // Requests one temporary link per file, one after another, so large folders make
                // many calls.
                audioFiles.map { file ->
                    DownloadFileInfo(
                        filename = file.downloadFilename,
                        size = file.sizeBytes,
                        type = "audio",
                        downloadUrl = dbx.getTemporaryDownloadLink(file.remotePath),
                        usesAppAuth = false,
                    )
                }
            }
        }
        // Uses the local id when apiId is absent.
        return DownloadManifestResponse(
            bookId = book.apiId ?: book.id,
            title = book.title,
            totalFiles = files.size,
            totalSize = files.sumOf { it.size },
            files = files,
        )
    }
}
