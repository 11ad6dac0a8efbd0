package com.draroren.librarian.domain.download

import com.draroren.librarian.domain.model.DownloadStatus

/**
 * Represents the current progress state of a download, including detailed metrics.
 */
data class DownloadProgress(
    val bookId: Int,
    val bookTitle: String = "",
    val bookAuthor: String = "",
    val status: DownloadStatus,
    val progress: Float = 0f,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadSpeedBytesPerSecond: Long = 0L,
    val estimatedTimeRemainingSeconds: Long = 0L,
    val error: String? = null,
    /** Whether the downloaded file is faststart-friendly (moov box placed before the media data). */
    val isFastStartFriendly: Boolean = true,
    /** Byte offset and size of the moov box. */
    val moovOffset: Long? = null,
    val moovSize: Long? = null,
    /** Paths of the files that have finished downloading. */
    val completedFilePaths: List<String> = emptyList(),
    /** Files that have finished streaming to disk (of totalFileCount). */
    val completedFileCount: Int = 0,
    /** Total files for this book. 0 = not yet known. */
    val totalFileCount: Int = 0,
    /** Immediate download target; bytes may not be on disk yet. */
    val targetDirectoryPath: String? = null,
    val completedAtMs: Long? = null,
    val resumesAutomatically: Boolean = false,
    /** Current phase of the active download. */
    val phase: DownloadPhase = DownloadPhase.TRANSFERRING,
)
