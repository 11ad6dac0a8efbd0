package com.draroren.librarian.domain.local

/**
 * Write back the `.split-files.json` contents verbatim when present.
 */
internal suspend fun LocalLibraryCombiner.writeExistingClaimedBytes(sourceDir: String, existingClaimedBytes: ByteArray?) {
    // Null leaves any existing file untouched; unlike the split path, nothing is deleted.
    if (existingClaimedBytes != null) {
        fileOps.writeFile(sourceDir, ".split-files.json", existingClaimedBytes)
    }
}
