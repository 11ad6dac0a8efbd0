package com.draroren.librarian.domain.integrity

import com.draroren.librarian.data.remote.dto.DownloadFileInfo

/**
 * Domain-level port for repairing a single file of a book's content in the given directory.
 */
interface ManifestRepairTransfer {
    /**
     * Reports the outcome for one file through the returned Result.
     */
    suspend fun repair(directoryPath: String, file: DownloadFileInfo): Result<Unit>
}
