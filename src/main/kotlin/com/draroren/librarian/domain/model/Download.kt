package com.draroren.librarian.domain.model

/**
 * Whether this status represents an actively running transfer
 * (downloading, downloading while playable, or extracting).
 */
fun DownloadStatus.isActiveTransfer(): Boolean =
    this == DownloadStatus.DOWNLOADING ||
        this == DownloadStatus.DOWNLOADING_PLAYABLE ||
        this == DownloadStatus.EXTRACTING
