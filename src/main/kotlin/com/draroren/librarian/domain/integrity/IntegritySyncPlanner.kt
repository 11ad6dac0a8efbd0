package com.draroren.librarian.domain.integrity

import com.draroren.librarian.data.remote.dto.DownloadFileInfo

/**
 * Compares the current manifest with the stored fingerprint of the last
 * download. Stored fingerprints are authoritative when present; files
 * without one are trusted only by file size.
 */
fun planIntegritySync(
    manifestFiles: List<DownloadFileInfo>,
    storedFingerprint: ManifestFingerprint?,
    localSizes: Map<String, Long?>,
): IntegritySyncPlan {
    val stored = storedFingerprint?.files?.associateBy { it.filename } ?: emptyMap()
    val entries = manifestFiles.map { file ->
        val localSize = localSizes[file.filename]
        val previous = stored[file.filename]
        // Branch order matters: librarian.json is matched first, so an existing copy is never
        // repaired even when the manifest changed it.
        val disposition = when {
            // An existing librarian.json is always kept as it is.
            file.filename.substringAfterLast('/')
                .equals("librarian.json", ignoreCase = true) &&
                localSize != null -> IntegrityFileDisposition.UNCHANGED

            localSize == null -> IntegrityFileDisposition.MISSING
            // With no stored record, an equal size is accepted without a checksum, and any other
            // size is refetched as MISSING.
            previous == null && localSize == file.size ->
                IntegrityFileDisposition.LEGACY_UNVERIFIED
            previous == null -> IntegrityFileDisposition.MISSING
            // A manifest change outranks the local size, so a short local file here reports
            // UPDATED.
            previous.size != file.size || previous.checksum != file.checksum ->
                IntegrityFileDisposition.UPDATED
            localSize != previous.size -> IntegrityFileDisposition.MISSING
            else -> IntegrityFileDisposition.UNCHANGED
        }
        IntegrityPlanEntry(file, disposition)
    }
    return IntegritySyncPlan(entries)
}
