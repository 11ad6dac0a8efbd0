package com.draroren.librarian.util.filesystem

/**
 * Normalizes filesystem paths and content URIs into the library-relative keys
 * used in the database.
 */
object PathNormalization {

    /**
     * Reduces [rawIn] to a path fragment relative to the library root.
     *
     * Tokens stripped:
     *   `audiobooks/`, `Audiobooks/`, `Documents/`
     *   `primary:`
     *   `externalstorage/`
     *   `Containers/Data/Application/`
     *   The picked tree root itself (for tree-encoded content URIs)
     */
    fun normalize(rawIn: String): String? {
        val raw = rawIn.trim()
        // Empty input yields null here, whereas LibraryPaths.relativePath turns a null result into
        // an empty string.
        if (raw.isEmpty()) return null

        // HTTP(S) ids are not treated as local files.
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return null
        }

        // Handle SAF content URIs
        if (raw.startsWith("content://")) {
            val marker = "/document/"
            val idx = raw.indexOf(marker)
            // A URI ending right after /document/ has no document id and yields null.
            if (idx >= 0 && idx + marker.length < raw.length) {
                // Extract document ID from URI (URL-encoded)
                // Content URIs may be encoded multiple times, so decode aggressively
                var docId = raw.substring(idx + marker.length)
                
                // Decode multiple times to handle %25 → % → :
                repeat(3) {
                    // Up to three passes; each decodes only the upper-case forms %2F, %3A and %20,
                    // so lower-case escapes are kept.
                    val decoded = decodePercentEncoding(docId)
                    if (decoded != docId) {
                        docId = decoded
                    }
                }
                // Handle common encoded characters explicitly
                docId = docId
                    .replace("%3A", ":")
                    .replace("%2F", "/")

                // Extract tree root folder name from tree URI if present
                var treeRootFolder: String? = null
                val treeMarker = "/tree/"
                val treeIdx = raw.indexOf(treeMarker)
                if (treeIdx >= 0) {
                    val treeStart = treeIdx + treeMarker.length
                    val treeEnd = raw.indexOf("/", treeStart).let { if (it < 0) raw.length else it }
                    if (treeEnd > treeStart) {
                        // The tree id is decoded the same way; only the part after its first colon
                        // becomes the root folder, so an id with no colon strips nothing.
                        var treeDocId = raw.substring(treeStart, treeEnd)
                        // Decode tree doc ID too
                        repeat(3) {
                            val decoded = decodePercentEncoding(treeDocId)
                            if (decoded != treeDocId) treeDocId = decoded
                        }
                        treeDocId = treeDocId
                            .replace("%3A", ":")
                            .replace("%2F", "/")
                        // Extract folder name: "primary:Audiobooks" → "Audiobooks"
                        treeRootFolder = treeDocId.substringAfter(":", "")
                            .takeIf { it.isNotEmpty() }
                    }
                }

                // Strip volume prefix (primary:, etc.)
                var rel = docId.substringAfter(":", docId)

                // Strip the tree root folder name from the document path
                if (treeRootFolder != null) {
                    // The following slash is required, so a document equal to the tree root folder
                    // itself is left for collapseAudiobooksPrefix.
                    if (rel.startsWith("$treeRootFolder/")) {
                        rel = rel.removePrefix("$treeRootFolder/")
                    }
                }

                // Collapse any remaining leading "Audiobooks/" or "Documents/"
                return collapseAudiobooksPrefix(rel)
            }
            return null
        }

        val stripped = raw.removePrefix("/")

        // Skip everything up to and including the first known root marker
        val rootMarkers = listOf(
            "audiobooks/",
            "Audiobooks/",
            "Documents/",
            "primary:",
            "externalstorage/",
            "Containers/Data/Application/"
        )
        // Markers are tried in list order, not by position, and without case:
        // "/Documents/Library/Audiobooks/Book" gives "Book", not "Library/Audiobooks/Book".
        for (marker in rootMarkers) {
            val idx = stripped.indexOf(marker, ignoreCase = true)
            if (idx >= 0) {
                val rel = stripped.substring(idx + marker.length)
                return collapseAudiobooksPrefix(rel)
            }
        }

        // If no root marker is found, keep the entire path, but strip volume prefix (primary:, etc.)
        val afterVolume = raw.substringAfter(":", raw)
        return collapseAudiobooksPrefix(afterVolume)
    }

    /**
     * Collapses redundant leading segments so that:
     *   - Multiple stacked "Audiobooks/" prefixes are collapsed into one.
     *   - A leading "Audiobooks/" or "Documents/" segment is stripped.
     */
    fun collapseAudiobooksPrefix(path: String): String {
        var rel = path.trim()
            .removePrefix("/")
            .trimEnd('/')

        // Collapse stacked prefixes repeatedly: "Audiobooks/Audiobooks/" -> "Audiobooks/"
        while (
            rel.startsWith("Audiobooks/Audiobooks/", ignoreCase = true) ||
            rel.startsWith("audiobooks/audiobooks/", ignoreCase = true)
        ) {
            // Drops one segment per pass until a single "Audiobooks/" remains; case is ignored, so
            // "audioBooks/AUDIOBOOKS/x" also collapses.
            rel = rel.substring("Audiobooks/".length)
        }

        // Strip leading "Audiobooks/" or "Documents/"
        val segments = rel.split('/')
        if (segments.isNotEmpty()) {
            val first = segments[0]
            val isCommonRoot = first.equals("audiobooks", ignoreCase = true) || 
                               first.equals("Documents", ignoreCase = true)
            
            if (isCommonRoot) {
                // Only one leading root segment is removed: "Documents/Audiobooks/X" becomes
                // "Audiobooks/X", and a lone "Audiobooks" becomes the empty string.
                rel = if (segments.size == 1) "" else rel.substringAfter('/')
            }
        }

        return rel
    }

    /**
     * Decodes only %2F, %3A and %20, leaving + signs intact.
     */
    private fun decodePercentEncoding(s: String): String {
        if (!s.contains("%")) return s
        return try {
            s.replace("%2F", "/")
             .replace("%3A", ":")
             .replace("%20", " ")
        } catch (e: Exception) {
            s
        }
    }
}
