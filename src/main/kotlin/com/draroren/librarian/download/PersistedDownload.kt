/*
 * Serializable record of one download's book details, byte progress, target location and audio
 * file list.
 */
package com.draroren.librarian.download

import kotlinx.serialization.Serializable

/**
 * Because audioFiles and completedFileCount have defaults, input lacking those keys still decodes.
 */
@Serializable
internal data class PersistedDownload(
    val bookId: Int,
    val bookTitle: String,
    val bookAuthor: String,
    val totalBytes: Long,
    val bytesDownloaded: Long,
    val targetDirectoryPath: String,
    val fileName: String,
    val manifestBookId: Int,
    val audioFiles: List<PersistedFileInfo> = emptyList(),
    val completedFileCount: Int = 0
)
