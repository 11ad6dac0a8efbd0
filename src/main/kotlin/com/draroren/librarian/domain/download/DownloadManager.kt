package com.draroren.librarian.domain.download

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.isActiveTransfer
import kotlinx.coroutines.flow.StateFlow

/**
 * Download manager interface.
 * Defines core download management operations.
 */
interface DownloadManager {
    /**
     * Get download progress state flow for all active downloads.
     */
    val downloadProgress: StateFlow<Map<Int, DownloadProgress>>
    
    /**
     * Start downloading a book.
     *
     * @param book Book to download
     * @return Result indicating success or failure
     */
    suspend fun startDownload(book: Book): Result<Unit>
    
    /**
     * Pause a download.
     * 
     * @param bookId Book ID to pause
     * @return Result indicating success or failure
     */
    suspend fun pauseDownload(bookId: Int): Result<Unit>
    
    /**
     * Resume a paused download.
     * 
     * @param bookId Book ID to resume
     * @return Result indicating success or failure
     */
    suspend fun resumeDownload(bookId: Int): Result<Unit>

    /**
     * Reorder a download in the queue.
     *
     * @param bookId Book ID to move
     * @param moveUp Whether to move it up or down
     * @return Result indicating success or failure
     */
    suspend fun reorderDownload(bookId: Int, moveUp: Boolean): Result<Unit>

    /**
     * Cancel a download.
     * 
     * @param bookId Book ID to cancel
     * @return Result indicating success or failure
     */
    suspend fun cancelDownload(bookId: Int): Result<Unit>
    
    /**
     * Remove download from tracking.
     * 
     * @param bookId Book ID to remove
     * @return Result indicating success or failure
     */
    suspend fun clearDownload(bookId: Int): Result<Unit>
    
    /**
     * Get download progress for a specific book.
     * 
     * @param bookId Book ID
     * @return Download progress or null if not downloading
     */
    fun getDownloadProgress(bookId: Int): DownloadProgress?
    
    /**
     * Check if a book is currently being downloaded.
     * 
     * @param bookId Book ID
     * @return true if downloading
     */
    fun isDownloading(bookId: Int): Boolean
    
    /**
     * Get list of all active downloads.
     * 
     * @return List of download progress objects
     */
    fun getActiveDownloads(): List<DownloadProgress>
}

/**
 * Age after which a completed download's listing expires.
 */
const val COMPLETED_DOWNLOAD_LISTING_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L

/**
 * True while the download is still active but past the transferring phase.
 */
fun DownloadProgress.isFinalizing(): Boolean =
    status.isActiveTransfer() && phase > DownloadPhase.TRANSFERRING

/**
 * Whether an HTTP status code indicates a transient failure worth retrying.
 */
fun isTransientHttpStatus(statusCode: Int): Boolean =
    statusCode == 408 || statusCode == 429 || statusCode in 500..599
