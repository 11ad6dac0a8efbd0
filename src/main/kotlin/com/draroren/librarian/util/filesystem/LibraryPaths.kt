package com.draroren.librarian.util.filesystem

import com.draroren.librarian.util.BookIdGenerator

/**
 * Turns a raw file path into the relative key beneath the library root, and
 * derives the stable book id from that key.
 */
object LibraryPaths {

    /**
     * Maps [rawPath] to a relative path beneath [libraryRoot].
     *
     * Accepts SAF `content://` URIs as well as bare filesystem paths; both
     * forms are reduced to the part relative to the library root.
     */
    fun relativePath(libraryRoot: String?, rawPath: String): String {
        val raw = rawPath.trim()
        if (raw.isEmpty()) return ""

        // A raw path with no leading slash and no colon counts as already relative and skips root
        // matching, as does a blank root key.
        val rootKey = libraryRoot?.let(::rootKey)
            ?.takeIf { it.isNotEmpty() && !isAlreadyRelative(raw) }

        val key = pathKey(raw)
        if (rootKey != null) {
            if (key == rootKey) return "" // the book is the library root itself
            // The trailing slash stops a sibling such as "Books2" matching a root key of "Books".
            if (key.startsWith("$rootKey/")) return key.removePrefix("$rootKey/")
        }

        // Fallback: strip API/platform tokens via the shared normalizer.
        return PathNormalization.normalize(raw).orEmpty()
    }

    /** Stable numeric book id derived from the book's library-relative path. */
    fun bookId(relativePath: String): Int = BookIdGenerator.generateId(relativePath)

    /** Convenience: resolve the book id directly from a library root + raw path. */
    fun bookIdForPath(libraryRoot: String?, rawPath: String): Int =
        bookId(relativePath(libraryRoot, rawPath))

    /**
     * A path is considered already relative when it is neither absolute nor
     * contains a ':' (content URIs and storage prefixes).
     */
    private fun isAlreadyRelative(raw: String): Boolean =
        !raw.startsWith("/") && !raw.contains(':')

    private fun rootKey(libraryRoot: String): String? {
        val root = libraryRoot.trim()
        return if (root.startsWith("content://")) {
            // Tree URI: content://…/tree/{treeDocumentId}.
            val treeEncoded = root.substringAfter("/tree/", "").substringBefore("/")
            if (treeEncoded.isEmpty()) null
            else stripVolume(percentDecode(treeEncoded)).trim('/')
        } else {
            pathKey(root)
        }
    }

    private fun pathKey(raw: String): String {
        val docId = when {
            raw.startsWith("content://") -> raw.substringAfter("/document/", raw).let(::percentDecode)
            else -> raw
        }
        return stripVolume(docId).trim('/')
    }

    /**
     * Drops the text before the first colon for non-absolute, non-URI ids: "primary:Audiobooks/A"
     * becomes "Audiobooks/A".
     */
    private fun stripVolume(path: String): String =
        if (!path.startsWith("/") && path.contains(":") && !path.contains("://")) {
            path.substringAfter(":")
        } else {
            path
        }

    private fun percentDecode(value: String): String {
        if (!value.contains('%')) return value
        // Bytes are gathered first so multi-byte UTF-8 escapes such as %C3%A9 decode to one
        // character; an escape that doesn't parse as hex keeps its '%'.
        val bytes = mutableListOf<Byte>()
        var i = 0
        while (i < value.length) {
            val hex = if (value[i] == '%' && i + 2 < value.length) {
                value.substring(i + 1, i + 3).toIntOrNull(16)
            } else {
                null
            }
            if (hex != null) {
                bytes.add(hex.toByte())
                i += 3
            } else {
                for (b in value[i].toString().encodeToByteArray()) {
                    bytes.add(b)
                }
                i++
            }
        }
        return bytes.toByteArray().decodeToString()
    }
}
