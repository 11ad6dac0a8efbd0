/*
 * Builds a download manifest for a book kept on Google Drive by turning the book's stored source
 * id into direct Drive API download entries with bearer-token headers. getManifest first checks
 * that the backend is a GoogleDriveBackend, then decodes the source id with DriveBookSourceCodec
 * and branches on its kind. A single file yields one entry, and a folder is walked recursively for
 * audio files, one entry each. The manifest totals are then summed from those entries.
 */
package com.draroren.librarian.domain.backend.drive.google

import com.draroren.librarian.data.remote.dto.DownloadFileInfo
import com.draroren.librarian.data.remote.dto.DownloadManifestResponse
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.drive.DriveBookSourceCodec
import com.draroren.librarian.domain.backend.drive.DriveBookSourceKind
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.backend.drive.safeDriveDownloadFilename
import com.draroren.librarian.domain.download.DownloadManifestSource
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.googleUrl

/**
 * Holds no state, so everything comes from the book and backend passed to getManifest.
 */
class GoogleDriveDownloadManifestSource : DownloadManifestSource {

    override suspend fun getManifest(book: Book, backend: BackendSource?): DownloadManifestResponse {
        // Fails on a null backend or any backend that is not Google Drive.
        val driveBackend = backend as? GoogleDriveBackend
            ?: error("Google Drive backend not connected for '${book.title}'")
        // A book with no source id fails before any parsing or network call.
        val sourceId = book.sourceRemoteId
            ?: error("'${book.title}' has no Google Drive file id to download from")
        val driveSource = DriveBookSourceCodec.parse(sourceId)

        val files = when (driveSource.kind) {
            DriveBookSourceKind.File -> {
                val item = driveBackend.requireItemInBookFolder(driveSource.remotePath)
                // The item's name is preferred; the book title is used only when Drive gives no
                // name.
                val filename = item.name ?: book.title
                // The size comes from the book record and falls back to 0 when unknown, so it
                // feeds totalSize as 0 in that case. The URL puts the decoded remotePath in the
                // file-id position and uses alt=media to fetch raw content.
                listOf(
                    DownloadFileInfo(
                        filename = safeDriveDownloadFilename(filename),
                        size = book.fileSize ?: 0L,
                        type = "audio",
                        downloadUrl = "$DRIVE_API_BASE/files/${driveSource.remotePath}?alt=media",
                        extraHeaders = mapOf("Authorization" to "Bearer ${driveBackend.getAccessToken()}"),
                        usesAppAuth = false,
                    ),
                )
            }
            DriveBookSourceKind.Folder -> {
                // Verifies the folder still lives inside the configured book folder.
                driveBackend.requireItemInBookFolder(driveSource.remotePath)
                val browser = driveBackend.browser
                    ?: error("Google Drive backend is not configured for folder browsing")
                // One token is read here and shared by every file's headers, so all downloads in
                // this manifest carry the same bearer token.
                val accessHeader = mapOf("Authorization" to "Bearer ${driveBackend.getAccessToken()}")
                // The folder's remotePath serves as both its path and its Drive item id, and the
                // book title stands in as its name.
                val audioFiles = browser.listAudioFilesRecursive(
                    DriveItem.Folder(
                        name = book.title,
                        remotePath = driveSource.remotePath,
                        driveItemId = driveSource.remotePath,
                    ),
                )
                // An empty folder fails here instead of producing a manifest with zero files.
                require(audioFiles.isNotEmpty()) {
                    "Google Drive folder '${book.title}' does not contain supported audio files"
                }
                // Each entry takes its URL from the file's own remotePath and its size from the
                // listing, not from the book.
                audioFiles.map { file ->
                    DownloadFileInfo(
                        filename = file.downloadFilename,
                        size = file.sizeBytes,
                        type = "audio",
                        downloadUrl = "$DRIVE_API_BASE/files/${file.remotePath}?alt=media",
                        extraHeaders = accessHeader,
                        usesAppAuth = false,
                    )
                }
            }
        }

        // The book's apiId is preferred over its local id. For example, files of 100 and 250 bytes
        // give totalFiles 2 and totalSize 350.
        return DownloadManifestResponse(
            bookId = book.apiId ?: book.id,
            title = book.title,
            totalFiles = files.size,
            totalSize = files.sumOf { it.size },
            files = files,
        )
    }

    private companion object {
        /**
         * As a getter, googleUrl runs on every access instead of once.
         */
        val DRIVE_API_BASE get() = googleUrl("https://www.googleapis.com/drive/v3")
    }
}
