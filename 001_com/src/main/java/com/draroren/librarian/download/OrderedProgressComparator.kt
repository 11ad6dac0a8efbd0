package com.draroren.librarian.download

import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus

// Orders COMPLETED then CANCELLED after all other statuses.
class OrderedProgressComparator<T> : Comparator<DownloadProgress> {
    /**
     * Weights are 0 for other statuses, 5 for COMPLETED and 6 for CANCELLED. Equal weights compare
     * as 0, so a stable sort keeps their order.
     */
    override fun compare(a: DownloadProgress, b: DownloadProgress): Int {
        fun weight(status: DownloadStatus) = when (status) {
            DownloadStatus.COMPLETED -> 5
            DownloadStatus.CANCELLED -> 6
            else -> 0
        }
        return weight(a.status).compareTo(weight(b.status))
    }
}
