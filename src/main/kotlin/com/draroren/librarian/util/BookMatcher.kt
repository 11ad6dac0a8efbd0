package com.draroren.librarian.util

object BookMatcher {
    /**
     * Normalizes a string for comparison by:
     * - Converting to lowercase
     * - Removing common suffixes like (Audiobook), [Unabridged], etc.
     * - Replacing non-alphanumeric characters with spaces
     */
    fun normalize(text: String?): String {
        // Null maps to "", so null and input that is all punctuation or suffixes compare as equal.
        if (text == null) return ""
        var normalized = text.lowercase()

        // Remove common suffixes (input is already lowercased)
        val suffixesToRemove = listOf(
            "\\(audiobook\\)", "\\[audiobook\\]",
            "\\(a novel\\)", "- a novel",
            "\\(unabridged\\)", "\\[unabridged\\]",
            "\\(narrated by.*\\)", "\\(book.*\\)"
        )

        // Runs before punctuation is stripped, since the patterns need the brackets. ".*" is
        // greedy: "(book 1) (x)" loses everything through the last ")". Example: "Dune
        // (Unabridged) [Audiobook]" becomes "dune".
        for (suffix in suffixesToRemove) {
            normalized = normalized.replace(Regex(suffix), "")
        }

        // Replace non-alphanumeric characters with spaces
        normalized = normalized.replace(Regex("[^a-z0-9\\s]"), " ")

        // Collapse multiple spaces and trim
        normalized = normalized.replace(Regex("\\s+"), " ").trim()

        return normalized
    }

    /**
     * Checks if the local item is an exact match of the remote item
     */
    fun isExactMatch(
        localTitle: String,
        localAuthor: String?,
        remoteTitle: String,
        remoteAuthor: String?
    ): Boolean {
        val nLocalTitle = normalize(localTitle)
        val nRemoteTitle = normalize(remoteTitle)

        if (nLocalTitle != nRemoteTitle) return false

        val nLocalAuthor = normalize(localAuthor)
        val nRemoteAuthor = normalize(remoteAuthor)

        // Both authors must be present and equal after normalization.
        if (nLocalAuthor.isEmpty() || nRemoteAuthor.isEmpty()) {
            // A missing author is never treated as an exact match
            return false
        }

        return nLocalAuthor == nRemoteAuthor
    }
}
