package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.metadata.PlatformFileOperations

private fun isMalformedSafSyncPath(path: String): Boolean {
    if (!path.startsWith("content://")) return false

    // A tree URI may be followed only by a "document/<documentId>" part:
    //   content://authority/tree/<treeId>/document/<documentId>
    // Anything else after the tree id marks the path as malformed.
    val treeSegment = path.substringAfter("/tree/", missingDelimiterValue = "")
    if (treeSegment.isEmpty()) return false

    val afterTree = treeSegment.substringAfter("/", missingDelimiterValue = "")
    return afterTree.isNotEmpty() && !afterTree.startsWith("document/")
}

/**
 * Trailing slashes and backslashes are trimmed first, so "/books/" and "/books" both become
 * "/books/sync".
 */
fun defaultLocalFolderSyncPath(libraryPath: String): String =
    libraryPath.trimEnd('/', '\\') + "/sync"

/**
 * The last rule's Long.MAX_VALUE bound covers any pause the first two do not.
 */
val defaultRewindRules: List<RewindRule> = listOf(
    RewindRule(maxPausedMs = 5 * 60 * 1_000L,      amountMs = 5_000L),  // < 5 min  → 5 s
    RewindRule(maxPausedMs = 24 * 60 * 60 * 1_000L, amountMs = 15_000L), // < 24 h   → 15 s
    RewindRule(maxPausedMs = Long.MAX_VALUE,         amountMs = 60_000L), // ≥ 24 h   → 60 s
)

/**
 * A non-null handOffPausedMediaControls wins; only when it is null does keepMediaControlsAlive
 * decide.
 */
val AppSettings.mediaControlsHandoffEnabled: Boolean
    get() = handOffPausedMediaControls ?: keepMediaControlsAlive

@Suppress("CyclomaticComplexMethod")
fun AppSettings.withDefaultLocalFolderSyncPath(): AppSettings {
    val settingsWithoutMalformedPath = if (isMalformedSafSyncPath(localFolderSyncPath)) {
        copy(localFolderSyncPath = "")
    } else {
        this
    }

    return if (
        settingsWithoutMalformedPath.localFolderSyncPath.isBlank() &&
        settingsWithoutMalformedPath.localLibraryPath.isNotBlank() &&
        !settingsWithoutMalformedPath.localLibraryPath.startsWith("content://")
    ) {
        settingsWithoutMalformedPath.copy(
            localFolderSyncPath = defaultLocalFolderSyncPath(settingsWithoutMalformedPath.localLibraryPath),
        )
    } else {
        settingsWithoutMalformedPath
    }
}

suspend fun AppSettings.withDefaultLocalFolderSyncPath(
    fileOperations: PlatformFileOperations,
): AppSettings {
    val settingsWithoutMalformedPath = if (isMalformedSafSyncPath(localFolderSyncPath)) {
        copy(localFolderSyncPath = "")
    } else {
        this
    }

    if (
        settingsWithoutMalformedPath.localFolderSyncPath.isNotBlank() ||
        settingsWithoutMalformedPath.localLibraryPath.isBlank()
    ) {
        return settingsWithoutMalformedPath
    }

    if (!settingsWithoutMalformedPath.localLibraryPath.startsWith("content://")) {
        return settingsWithoutMalformedPath.copy(
            localFolderSyncPath = defaultLocalFolderSyncPath(settingsWithoutMalformedPath.localLibraryPath),
        )
    }

    // If ensureDirectory throws or yields null, the sync path stays blank rather than the call
    // failing.
    return runCatching {
        fileOperations.ensureDirectory(
            settingsWithoutMalformedPath.localLibraryPath,
            "sync",
        )
    }.getOrNull()?.let { syncPath ->
        settingsWithoutMalformedPath.copy(
            localFolderSyncPath = syncPath,
        )
    } ?: settingsWithoutMalformedPath
}
