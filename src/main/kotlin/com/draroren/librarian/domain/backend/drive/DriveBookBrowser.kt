/*
 * Browses Drive from the root down, listing one folder's items or every audio file beneath it.
 */
package com.draroren.librarian.domain.backend.drive

interface DriveBookBrowser {
    suspend fun listRoot(): List<DriveItem>
    suspend fun listChildren(folder: DriveItem.Folder): List<DriveItem>
    suspend fun listAudioFilesRecursive(folder: DriveItem.Folder): List<DriveItem.AudioFile>
}
