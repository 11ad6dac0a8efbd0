package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadProgress

/**
 * Breaks ties left by comparator using the manager's queue order. Both items are cast to
 * DownloadProgress.
 */
class DesktopDownloadManagerThenByComparator<T>(
    private val comparator: Comparator<T>,
    private val manager: DesktopDownloadManager,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Queue order only decides ties; any nonzero primary result wins.
        if (previousCompare != 0) return previousCompare
        // Books without a recorded queue position sort last
        val orderA = manager.downloadQueueOrder[(a as DownloadProgress).bookId] ?: Long.MAX_VALUE
        val orderB = manager.downloadQueueOrder[(b as DownloadProgress).bookId] ?: Long.MAX_VALUE
        return compareValues(orderA, orderB)
    }
}
