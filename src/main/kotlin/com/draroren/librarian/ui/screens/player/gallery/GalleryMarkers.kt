package com.draroren.librarian.ui.screens.player.gallery

/**
 * Best-effort chapter/page markers parsed out of a gallery filename.
 *
 * Explicit keywords and unambiguous separators only — bare digits inside a
 * name ("img001") are *not* guessed as pages; [leadingNumber] is a weak
 * fallback for names that start with a number. All fields nullable: a
 * filename either carries a marker or it doesn't.
 */
internal data class GalleryMarkers(
    val chapter: Int? = null,
    val page: Int? = null,
    /** Second number in a two-number keyword page ("pg16-1" → 16, 1), for multi-image pages. */
    val pageIndex: Int? = null,
    val timeMs: Long? = null,
    val leadingNumber: Int? = null,
) {
    companion object {
        // A keyword-prefixed page with up to two numbers:
        //   "page 016"  → (16, null)
        //   "pg16-1"    → (16, 1)
        // The second capture is the multi-image index within the page.
        private val PAGE_RE =
            Regex("(?<![a-z0-9])(?:page|pg|p)[\\s._\\-]?0*(\\d{1,4})(?!\\w)(?:[\\s._\\-]0*(\\d{1,4})(?!\\w))?", RegexOption.IGNORE_CASE)

        // Keyword chapter: ch01, c03, chapter 1, chap_2, chs 10 — optional
        // separator/leading zeros; the keyword must not follow a letter or digit
        // and the number must not be followed by a word character.
        private val CHAPTER_RE =
            Regex("(?<![a-z0-9])(?:chapter|chap|chs?|c)[\\s._\\-]?0*(\\d{1,3})(?!\\w)", RegexOption.IGNORE_CASE)

        // Media time: HH-MM-SS (_ and : as well) or "2h5m" forms. Dot separators
        // are excluded.
        private val TIME_DASH_RE =
            Regex("(?<![\\d\\w.])(\\d{1,2})[-_:](\\d{1,2})[-_:](\\d{1,2})(?![\\d\\w])")
        private val TIME_HMS_RE =
            Regex("(?i)(\\d{1,2})\\s*h\\s*(\\d{1,2})\\s*m(?:\\s*(\\d{1,2})\\s*s?)?")

        // Fallback when no keyword marker is present but there's a clear leading
        // number: optional zero-pad, then the number, then a boundary.
        private val LEADING_NUM_RE = Regex("^0*(\\d{1,4})\\b")

        fun parse(fileName: String): GalleryMarkers {
            val pageM = PAGE_RE.find(fileName)
            val page = pageM?.groupValues?.get(1)?.toIntOrNull()
            // An unmatched second group is an empty string, which parses to null.
            val pageIndex = pageM?.groupValues?.getOrNull(2)?.toIntOrNull()
            val chapM = CHAPTER_RE.find(fileName)
            val chapter = chapM?.groupValues?.get(1)?.toIntOrNull()
            val timeMs = parseTime(fileName)
            // The leading number is read only when no page, chapter or time marker was found, so
            // "001 page 3" yields page 3 and no leading number.
            val leading = if (page == null && chapter == null && timeMs == null) {
                LEADING_NUM_RE.find(fileName)?.groupValues?.get(1)?.toIntOrNull()
            } else null
            return GalleryMarkers(chapter, page, pageIndex, timeMs, leading)
        }

        /**
         * Chapter number out of an embedded-chapter title ("Chapter 12 - The
         * Storm", "CH 3: Arrival"), or null when none is found.
         */
        fun chapterFromTitle(title: String): Int? =
            TITLE_CHAPTER_RE.find(title)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Unlike CHAPTER_RE, any run of separators may follow the keyword ("CH 3: Arrival" gives
         * 3) and a digit may come before it.
         */
        private val TITLE_CHAPTER_RE =
            Regex(
                "(?i)(?:^|[^a-z])(?:chapter|chap|chs?|c)[\\s._\\-]*0*(\\d{1,3})\\b",
            )

        private fun parseTime(fileName: String): Long? {
            TIME_DASH_RE.find(fileName)?.let { m ->
                val (h, mi, s) = m.destructured.toList().map { it.toIntOrNull() ?: return@let }
                // Minutes or seconds of 60 or more reject the dash form, and only its first match
                // is tried; "01-02-03" gives (3600 + 120 + 3) × 1000 = 3,723,000 ms.
                if (mi < 60 && s < 60) return (h * 3600L + mi * 60L + s) * 1000L
            }
            TIME_HMS_RE.find(fileName)?.let { m ->
                val (h, mi, s) = m.destructured.toList().map { it.toIntOrNull() ?: 0 }
                if (mi < 60 && s < 60) return (h * 3600L + mi * 60L + s) * 1000L
            }
            return null
        }
    }
}
