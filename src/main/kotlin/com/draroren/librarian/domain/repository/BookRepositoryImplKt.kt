package com.draroren.librarian.domain.repository

import com.draroren.librarian.domain.model.Book

fun isNestedPath(
    path: String,
    directory: String,
): Boolean {
    val parent = directory.trimEnd('/')
    // This also accepts a URL-encoded slash in any case. For directory "a/", both "a/b" and
    // "a%2fb" match, but "ab" does not.
    return path.startsWith("$parent/") || path.startsWith("$parent%2F", ignoreCase = true)
}

fun preserveDownloadedStorageLocation(
    existing: Book?,
    edited: Book,
): Book =
    if (existing?.isDownloaded == true && !existing.contentPath.isNullOrBlank()) {
        edited.copy(
            isDownloaded = true,
            contentPath = existing.contentPath,
            localCoverPath = existing.localCoverPath ?: edited.localCoverPath,
            audioFiles = existing.audioFiles.ifEmpty { edited.audioFiles },
        )
    } else {
        edited
    }
