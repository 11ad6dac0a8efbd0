package com.draroren.librarian.domain.integrity

import com.draroren.librarian.data.remote.dto.DownloadFileInfo

/** One manifest file with the action needed to restore the local book. */
data class IntegrityPlanEntry(
    val file: DownloadFileInfo,
    val disposition: IntegrityFileDisposition,
) {
    /**
     * Only MISSING and UPDATED files get fetched again; LEGACY_UNVERIFIED and UNCHANGED files are
     * left in place.
     */
    val needsRepair: Boolean
        get() = disposition == IntegrityFileDisposition.MISSING ||
            disposition == IntegrityFileDisposition.UPDATED
}
