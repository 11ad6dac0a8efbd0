/*
 * Derives comparison keys and a ranking score used to pick one canonical copy among book records
 * that appear to be the same book. Titles and authors are normalised into text keys, and audio
 * files are reduced to name and size pairs.
 */
package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.Book

object BookIdentityRules {
    /**
     * A content path adds 100, then 10 is subtracted per separator and 1 per five characters. For
     * example, "/a/b.m4b" has 3 slashes and length 8, which gives 100 - 30 - 1 = 69.
     */
    fun scoreForCanonicalSelection(book: Book): Int {
        var score = 0
        book.contentPath?.let { path ->
            score += 100
            val segments = path
                .count { it == '/' || it == '\\' || it == ':' || (path.startsWith("content") && it == '%') }
            score -= segments * 10
            score -= (path.length / 5)
        }
        if (!book.localCoverPath.isNullOrBlank()) score += 20
        if (book.chapters.isNotEmpty()) score += 15
        if (book.audioFiles.isNotEmpty()) score += 15
        if (book.bookmarks.isNotEmpty()) score += 10
        if (book.isDownloaded) score += 10
        if (book.durationMs > 0) score += 5
        return score
    }

    fun normalizeKey(value: String?): String {
        val trimmed = value?.trim()?.lowercase().orEmpty()
        if (trimmed.isEmpty()) return ""
        val sb = StringBuilder(trimmed.length)
        var lastWhitespace = false
        for (ch in trimmed) {
            val mapped = when (ch) {
                '\u2013', '\u2014', '\u2212' -> '-'
                // Smart single quotes -> apostrophe
                '\u2018', '\u2019', '\uFF07' -> '\''
                // Smart double quotes -> double quote
                '\u201C', '\u201D' -> '"'
                else -> ch
            }
            if (mapped.isWhitespace()) {
                if (!lastWhitespace) {
                    sb.append(' ')
                    lastWhitespace = true
                }
            } else {
                sb.append(mapped)
                lastWhitespace = false
            }
        }
        return sb.toString()
    }

    fun metaKey(book: Book): String {
        val title = normalizeKey(book.title)
        val author = normalizeKey(book.author)
        // This falls back to the id so that two books with no title or author never share a key.
        if (title.isEmpty() && author.isEmpty()) return "id:${book.id}"
        return "meta:$title|$author"
    }

    fun audioFileIdentity(book: Book): List<Pair<String, Long>>? {
        // Sorting by name makes the result independent of file order. Duplicate names are kept.
        val files = book.audioFiles.takeIf { it.isNotEmpty() } ?: return null
        return files.map { it.name to it.sizeBytes }.sortedBy { it.first }
    }
}
