/*
 * Builds Book rows from third-party catalog entries and from Drive folders or audio files, saves
 * each through the repository's updateBookLocally, and returns the built Book when the save
 * succeeds. Each Drive row stores its DriveBookSourceCodec-encoded path as sourceRemoteId. The
 * folder import lists children through a caller-supplied function and saves each direct child as
 * one book, counting the saves that fail.
 */
package com.draroren.librarian.domain.library

import com.draroren.librarian.domain.backend.ThirdPartyBook
import com.draroren.librarian.domain.backend.drive.DriveBookSourceCodec
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.BookIdGenerator
import io.github.aakira.napier.Napier

/**
 * Imports third-party books and Drive items into the local library as persisted [Book] rows.
 */
class AddToLibraryUseCase(
    private val bookRepository: BookRepository
) {

    /**
     * A blank author becomes null, a duration of zero or less becomes null, and a missing cover
     * becomes an empty string.
     */
    suspend fun addThirdPartyBook(book: ThirdPartyBook): Result<Book> {
        val entity = Book(
            id = BookIdGenerator.generateId(
                pathKey = book.backendId,
                uriKey = book.id
            ),
            title = book.title,
            author = book.author.ifBlank { null },
            duration = book.durationSeconds.takeIf { it > 0 }?.toInt(),
            coverUrl = book.coverUrl ?: "",
            description = book.description,
            backendId = book.backendId,
            sourceRemoteId = book.id
        )

        // The repository's own success value is dropped; callers get the entity built here.
        return bookRepository.updateBookLocally(entity).map { entity }
    }

    suspend fun importDriveFolderContents(
        backendId: String,
        folder: DriveItem.Folder,
        listChildren: suspend () -> List<DriveItem>
    ): Result<DriveImportSummary> {
        // If listing throws, that failure is returned at once and nothing is saved.
        val children = runCatching { listChildren() }.getOrElse { return Result.failure(it) }
        val added = mutableMapOf<String, Book>()
        var failed = 0

        // A failed save is logged and counted but does not stop the loop. An empty listing yields
        // success with no books and zero failures. Subfolders become single books and are not
        // opened.
        children.forEach { child ->
            val result = when (child) {
                is DriveItem.Folder -> addDriveFolder(backendId = backendId, folder = child)
                is DriveItem.AudioFile -> addDriveAudioFile(backendId = backendId, file = child)
            }

            result.onSuccess { book ->
                val key = when (child) {
                    is DriveItem.Folder -> DriveBookSourceCodec.folder(child.remotePath)
                    is DriveItem.AudioFile -> DriveBookSourceCodec.file(child.remotePath)
                }
                // Keys are the same encoded paths the Book stores as sourceRemoteId, so a repeated
                // path keeps only the later book.
                added[key] = book
            }.onFailure { error ->
                Napier.e("Import failed for '${child.name}' in '${folder.name}'", error)
                // Example: five children with two failed saves give failed = 2 and three entries,
                // or fewer if paths repeat.
                failed++
            }
        }

        return Result.success(DriveImportSummary(added = added, failed = failed))
    }

    suspend fun addDriveAudioFile(backendId: String, file: DriveItem.AudioFile): Result<Book> {
        // The encoded path is stored as sourceRemoteId and also goes into the generated id.
        val remoteId = DriveBookSourceCodec.file(file.remotePath)
        // A size of zero or less is stored as null, and a blank name becomes Untitled.
        val entity = Book(
            id = BookIdGenerator.generateId(pathKey = backendId, uriKey = remoteId),
            title = file.name.ifBlank { "Untitled" },
            fileSize = file.sizeBytes.takeIf { it > 0 },
            coverUrl = "",
            description = null,
            backendId = backendId,
            sourceRemoteId = remoteId
        )

        return bookRepository.updateBookLocally(entity).map { entity }
    }

    suspend fun addDriveFolder(backendId: String, folder: DriveItem.Folder): Result<Book> {
        val remoteId = DriveBookSourceCodec.folder(folder.remotePath)
        val entity = Book(
            id = BookIdGenerator.generateId(pathKey = backendId, uriKey = remoteId),
            title = folder.name.ifBlank { "Untitled" },
            coverUrl = "",
            description = null,
            backendId = backendId,
            sourceRemoteId = remoteId
        )

        return bookRepository.updateBookLocally(entity).map { entity }
    }

    /**
     * Entries are keyed by encoded remote path, so added.size plus failed can be less than the
     * child count.
     */
    data class DriveImportSummary(
        val added: Map<String, Book>,
        val failed: Int
    )
}
