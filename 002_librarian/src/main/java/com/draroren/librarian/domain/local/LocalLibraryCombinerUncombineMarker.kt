package com.draroren.librarian.domain.local

/**
 * Write the `librarian-combined-into.json` marker into [sourceDir], recording
 * the combined book directory as JSON.
 */
internal suspend fun LocalLibraryCombiner.writeCombinedMarker(contentPath: String, sourceDir: String) {
    // Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
    val markerJson = """{"combinedBookDir":"${contentPath.replace("\\", "\\\\").replace("\"", "\\\"")}"}"""
    fileOps.writeFile(sourceDir, "librarian-combined-into.json", markerJson.encodeToByteArray())
}
