/*
 * Models Drive browse results as a closed set of folders and audio files, each with a name, a
 * remote path and an optional item id.
 */
package com.draroren.librarian.domain.backend.drive

sealed class DriveItem {
    abstract val name: String
    abstract val remotePath: String

    data class Folder(
        override val name: String,
        override val remotePath: String,
        val driveItemId: String?,
    ) : DriveItem()

    /**
     * Without an explicit downloadFilename, the file is saved under its name.
     */
    data class AudioFile(
        override val name: String,
        override val remotePath: String,
        val driveItemId: String?,
        val sizeBytes: Long,
        val mimeType: String,
        val downloadFilename: String = name,
    ) : DriveItem()
}
