/*
 * Serializable download lifecycle states; DOWNLOADING, DOWNLOADING_PLAYABLE and EXTRACTING are the
 * ones isActiveTransfer treats as active.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadStatus {
    PREPARING,
    QUEUED,
    QUEUED_FOR_WIFI,
    DOWNLOADING,
    DOWNLOADING_PLAYABLE,
    EXTRACTING,
    COMPLETED,
    FAILED,
    CANCELLED,
    PAUSED,
}
