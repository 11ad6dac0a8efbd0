/*
 * Makes manifest file names and relative paths usable as local files, and checks them. Names are
 * cleaned one segment at a time and can then be made unique against a set the caller keeps.
 * DownloadFileInfo filenames are rewritten only when cleaning changes them. Validation is stricter
 * than cleaning: it rejects absolute, scheme-bearing, empty-segment and traversal paths.
 */
package com.draroren.librarian.domain.download

import com.draroren.librarian.data.remote.dto.DownloadFileInfo

private val audioManifestExtensions =
    setOf("mp3", "m4a", "m4b", "aac", "ogg", "opus", "flac", "wav")

fun safeManifestFilename(name: String): String {
    // Reserved path characters and Unicode control or format characters become underscores, then
    // whitespace and dots are trimmed, so " a:b. " becomes "a_b"; a blank result, such as from
    // "...", falls back to "untitled".
    return name
        .replace(Regex("[\\\\/:*?\"<>|\\p{C}]"), "_")
        .trim()
        .trim('.')
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: "untitled"
}

/**
 * Returns name when not yet used, else the first free "stem (n).ext" from 2 up, and records it.
 */
fun uniqueManifestFilename(name: String, used: MutableSet<String>): String {
    // Splits only at the last dot, so "x.tar.gz" has stem "x.tar" and its second copy is "x.tar
    // (2).gz".
    val extension = name.substringAfterLast('.', "")
    val stem = if (extension.isEmpty()) name else name.substringBeforeLast('.')
    var candidate = name
    var copy = 2
    // add returns false for a taken name, so the loop also records the name it returns.
    while (!used.add(candidate)) {
        candidate = if (extension.isEmpty()) "$stem ($copy)" else "$stem ($copy).$extension"
        copy++
    }
    return candidate
}

fun safeManifestRelativePath(parent: String, child: String): String {
    val safeChild = safeManifestFilename(child)
    // Only child is cleaned; parent is joined unchanged.
    return if (parent.isBlank()) safeChild else "$parent/$safeChild"
}

fun safeManifestRelativeFilename(path: String): String {
    return path.replace('\\', '/')
        .split('/')
        .joinToString("/") { segment ->
            if (segment.isBlank() || segment == "." || segment == "..") {
                // Empty, "." and ".." segments pass through unchanged, so "a\\..\\b:c" becomes
                // "a/../b_c"; validateManifestRelativePath is what rejects them.
                segment
            } else {
                safeManifestFilename(segment)
            }
        }
}

fun DownloadFileInfo.withSafeLocalFilename(): DownloadFileInfo {
    val safeFilename = safeManifestRelativeFilename(filename)
    // An unchanged name returns the same instance; otherwise serverFilename is set from
    // remoteFilename.
    return if (safeFilename == filename) this else copy(filename = safeFilename, serverFilename = remoteFilename)
}

fun validateManifestRelativePath(path: String): String {
    val normalized = path.replace('\\', '/')
    require(normalized.isNotBlank()) { "Manifest filename is blank" }
    require(!normalized.startsWith('/')) { "Manifest filename must be relative: $path" }
    require(!normalized.contains("://")) { "Manifest filename must not contain a URI scheme: $path" }

    val segments = normalized.split('/')
    // Catches doubled and trailing slashes, such as "a//b" or "a/".
    require(segments.all { it.isNotBlank() }) { "Manifest filename contains an empty path segment: $path" }
    require(segments.none { it == "." || it == ".." }) {
        "Manifest filename contains a traversal segment: $path"
    }
    return normalized
}

fun isAudioManifestFile(file: DownloadFileInfo): Boolean {
    // A type containing "audio" in any case wins before any extension is checked.
    if (file.type.contains("audio", ignoreCase = true)) return true

    // The URL's query and fragment are dropped so only its path is checked for an extension.
    return sequenceOf(
        file.filename,
        file.path,
        file.downloadUrl.substringBefore('?').substringBefore('#'),
    )
        .filterNotNull()
        .map { candidate ->
            candidate.substringAfterLast('/')
                .substringAfterLast('\\')
                .substringAfterLast('.', "")
                .lowercase()
        }
        .any { it in audioManifestExtensions }
}
