package com.draroren.librarian.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.model.isActiveTransfer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for managing download state and operations.
 */
class DownloadViewModel(
    private val downloadManager: DownloadManager
) : ViewModel() {

    /**
     * All download progress (keyed by bookId)
     */
    val downloads: StateFlow<Map<Int, DownloadProgress>> = downloadManager.downloadProgress
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyMap()
        )

    /**
     * Active downloads count
     */
    val activeDownloadsCount: StateFlow<Int> = downloads
        .map { downloadMap ->
            downloadMap.values.count { progress ->
                progress.status.isActiveTransfer() ||
                        progress.status == DownloadStatus.QUEUED ||
                        progress.status == DownloadStatus.QUEUED_FOR_WIFI
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = 0
        )

    /**
     * Total download progress percentage
     * Uses weighted average based on file sizes when available
     */
    val totalProgress: StateFlow<Float> = downloads
        .map { downloadMap ->
            val activeDownloads = downloadMap.filter { (_, progress) ->
                progress.status.isActiveTransfer() ||
                        progress.status == DownloadStatus.QUEUED ||
                        progress.status == DownloadStatus.QUEUED_FOR_WIFI
            }

            // Queued and waiting-for-Wi-Fi items count as active. When none are active, including
            // after everything has finished, this reports 0, not 100.
            if (activeDownloads.isEmpty()) {
                0f
            } else {
                // Calculate weighted average based on total file sizes
                val totalBytes = activeDownloads.values.sumOf { it.totalBytes }

                // Guards the division when no sizes are known. Sizes weight the result: 50 of 100
                // bytes plus 0 of 300 bytes gives 12.5%, not the 25% a plain average would give.
                if (totalBytes > 0) {
                    // Weighted average: (sum of downloaded bytes / sum of total bytes) * 100
                    val downloadedBytes = activeDownloads.values.sumOf { it.bytesDownloaded }
                    (downloadedBytes.toFloat() / totalBytes.toFloat()) * 100f
                } else {
                    // Fallback to simple average if file sizes unavailable
                    val totalProgress = activeDownloads.values.sumOf { it.progress.toDouble() }
                    ((totalProgress / activeDownloads.size) * 100).toFloat()
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = 0f
        )

    /**
     * Get active downloads list
     */
    fun getActiveDownloads(): List<DownloadProgress> {
        // Asks the manager directly instead of reading the downloads flow, so the result does not
        // depend on whether that flow has a subscriber.
        return downloadManager.getActiveDownloads()
    }

    /**
     * Pause the download for a book
     */
    suspend fun pauseDownload(bookId: Int) {
        // Suspends in the caller's scope rather than viewModelScope, so the caller decides its
        // lifetime.
        downloadManager.pauseDownload(bookId)
    }

    /**
     * Resume the download for a book
     */
    suspend fun resumeDownload(bookId: Int) {
        downloadManager.resumeDownload(bookId)
    }

    /**
     * Cancel the download for a book
     */
    suspend fun cancelDownload(bookId: Int) {
        downloadManager.cancelDownload(bookId)
    }
}
