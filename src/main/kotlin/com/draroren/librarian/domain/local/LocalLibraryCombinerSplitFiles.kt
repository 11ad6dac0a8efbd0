package com.draroren.librarian.domain.local

/**
 * Write back the `.split-files.json` contents when present; otherwise remove
 * the file (a failed delete is ignored).
 */
internal suspend fun LocalLibraryCombiner.writeSplitClaimedFiles(sourceDir: String, existingClaimedBytes: ByteArray?) {
    if (existingClaimedBytes != null) {
        fileOps.writeFile(sourceDir, ".split-files.json", existingClaimedBytes)
    } else {
        // Null means there were no prior claims, so the file is removed rather than left stale.
        fileOps.deletePath("$sourceDir/.split-files.json")
    }
}
