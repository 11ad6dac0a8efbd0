package com.draroren.librarian.domain.local

/**
 * Heuristic for inferring title / author / series / series number from the folder path segments
 * ([parts]) of a book.
 *
 * Heuristic:
 * - Drop blank segments and trailing disc/part folders (`CD01`, `Disc 2`, `Disk1`, `Part 3`, `#1`).
 * - **Last** segment → book name (title after [cleanBookName]).
 * - **First** segment (only when ≥2 segments) → author (`_` → spaces).
 * - **Second-to-last** segment (only when ≥3 segments) → series (`_` → spaces).
 * - Series number from `Book n`, `#n` or `Vol n` / `Volume n` in the last segment.
 */
object LocalBookPathInference {
    data class Inferred(
        val title: String,
        val author: String?,
        val series: String?,
        val seriesNumber: Int?,
    )

    private val discOrPartSegment = Regex(
        """^(CD|Disc|Disk|Part)\s*\d+$|^#\d+$""",
        RegexOption.IGNORE_CASE,
    )

    fun isDiscOrPartSegment(name: String): Boolean =
        discOrPartSegment.matches(name.trim())

    /** Folder path segments with trailing disc/part subfolders removed; the first segment is always kept. */
    fun stripTrailingDiscSegments(parts: List<String>): List<String> {
        var end = parts.size
        /**
         * end > 1 keeps the first segment even if it looks like a disc folder, so a lone "CD1"
         * becomes the title.
         */
        while (end > 1 && isDiscOrPartSegment(parts[end - 1])) {
            end--
        }
        return parts.subList(0, end)
    }

    private val seriesNumberRegex =
        Regex("""(?:Book|#|Vol(?:ume)?\.?)\s*(\d+)""", RegexOption.IGNORE_CASE)

    private val leadingSeriesPrefix =
        Regex(
            """^(?:Book|#|Vol(?:ume)?\.?)\s*\d+\s*[-:]\s*""",
            RegexOption.IGNORE_CASE,
        )

    private fun cleanBookName(name: String): String =
        name.replace('_', ' ').replace(leadingSeriesPrefix, "").trim()

    fun infer(parts: List<String>): Inferred {
        // Blanks are dropped first so an empty trailing segment cannot hide a disc folder before
        // it.
        val trimmed = parts.filter { it.isNotBlank() }
        val folderParts = stripTrailingDiscSegments(trimmed)
        // Reached only when parts was empty or every segment was blank.
        if (folderParts.isEmpty()) {
            return Inferred(title = "Unknown", author = null, series = null, seriesNumber = null)
        }

        val rawBook = folderParts.last()
        // Falls back when the name held only a prefix, e.g. "Book 3 - " cleans to blank.
        val title = cleanBookName(rawBook).ifBlank { "Unknown" }

        val author =
            if (folderParts.size >= 2) {
                folderParts[0].replace('_', ' ').trim()
            } else {
                null
            }

        val series =
            if (folderParts.size >= 3) {
                folderParts[folderParts.size - 2].replace('_', ' ').trim()
            } else {
                null
            }

        // Read from rawBook because cleaning strips the prefix: "Book 2 - The_Rise" gives title
        // "The Rise" and number 2. Overflowing digits yield null.
        val seriesNumber =
            seriesNumberRegex.find(rawBook)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()

        return Inferred(
            title = title,
            author = author,
            series = series,
            seriesNumber = seriesNumber,
        )
    }
}
