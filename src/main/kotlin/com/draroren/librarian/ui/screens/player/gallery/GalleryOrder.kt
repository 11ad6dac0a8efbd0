package com.draroren.librarian.ui.screens.player.gallery

object GalleryOrder {

    /** Bare sidecar-cover file names that are not run content. */
    private val coverNames = setOf(
        "cover.jpg", "cover.jpeg", "cover.png", "cover.webp", "cover.gif",
        "folder.jpg", "folder.jpeg", "folder.png", "folder.webp",
    )

    /**
     * Natural (alphanumeric) comparison for filenames.
     *
     * - Runs of digits compare by numeric value, so 2 sorts before 10 without zero-padding.
     * - Words that are Roman numerals on both sides compare by their value: i v x l c d m, so
     *   "Chapter i" sorts before "Chapter v" and before "Chapter x". Genre acronyms that aren't
     *   valid Roman numerals (Scifi, Mil, ...) fall back to plain character comparison.
     * - Everything else is case-insensitive character comparison.
     */
    fun naturalCompare(a: String, b: String): Int {
        val a2 = a.lowercase()
        val b2 = b.lowercase()
        var i = 0
        var j = 0
        while (i < a2.length && j < b2.length) {
            val ca = a2[i]
            val cb = b2[j]
            when {
                ca.isDigit() && cb.isDigit() -> {
                    val ea = skipDigits(a2, i)
                    val eb = skipDigits(b2, j)
                    // Strip leading zeros so 002 and 2 compare by value; the longer kept run
                    // then means the bigger number.
                    val da = a2.substring(i, ea).trimStart('0')
                    val db = b2.substring(j, eb).trimStart('0')
                    // Digit runs are compared as strings, never parsed, so runs of any length
                    // cannot overflow. After zero-stripping, a longer run is a larger number.
                    if (da.length != db.length) return da.length - db.length
                    // Equal lengths make character order the same as numeric order, e.g. "12" <
                    // "19".
                    val c = da.compareTo(db)
                    if (c != 0) return c
                    // Equal values tie-break on raw run length, so "7" sorts before "007".
                    val lenDiff = (ea - i) - (eb - j)
                    if (lenDiff != 0) return lenDiff
                    i = ea; j = eb
                }
                // Both words must start here, so "mix" inside "remix" is never read as a numeral.
                ca.isLetter() && cb.isLetter() && isWordStart(a2, i) && isWordStart(b2, j) -> {
                    // A word that is a valid Roman numeral (i v x l c d m) sorts by its numeric
                    // value, so "Chapter i" < "Chapter v" < "Chapter x". Any other word: plain char.
                    val wordEndA = skipLetters(a2, i)
                    val wordEndB = skipLetters(b2, j)
                    val roman = romanValueOf(a2.substring(i, wordEndA))
                    val romanB = romanValueOf(b2.substring(j, wordEndB))
                    // Both words are numerals, e.g. "iv" (4) before "ix" (9). Otherwise only this
                    // one character is compared, and the rest of the word falls to the plain
                    // branch.
                    if (roman != null && romanB != null) {
                        if (roman != romanB) return roman - romanB
                        i = wordEndA; j = wordEndB
                    } else {
                        // Char codes are small, so this subtraction cannot overflow.
                        if (ca != cb) return ca.code - cb.code
                        i++; j++
                    }
                }
                else -> {
                    if (ca != cb) return ca.code - cb.code
                    i++; j++
                }
            }
        }
        // The string with input left over sorts later. Strings that differ only in case return 0,
        // and the stable sort keeps their list order.
        return (a2.length - i) - (b2.length - j)
    }

    private fun skipDigits(s: String, from: Int): Int {
        var k = from
        while (k < s.length && s[k].isDigit()) k++
        return k
    }

    private fun skipLetters(s: String, from: Int): Int {
        var k = from
        while (k < s.length && s[k].isLetter()) k++
        return k
    }

    private fun isWordStart(s: String, at: Int): Boolean = at == 0 || !s[at - 1].isLetter()

    private val romanLetters = "ivxlcdm".toSet()
    private val romanRegex = Regex("^m{0,4}(cm|cd|d?c{0,3})(xc|xl|l?x{0,3})(ix|iv|v?i{0,3})$")
    private val romanValues = mapOf('i' to 1, 'v' to 5, 'x' to 10, 'l' to 50, 'c' to 100, 'd' to 500, 'm' to 1000)

    /**
     * Returns the numeric value of [word] if it is a valid Roman numeral (i v x l c d m) in
     * canonical form, otherwise null. Canonical-form check rejects things like "iiii" or "vv" so
     * genre acronyms (Scifi, Mil, ...) keep their character order.
     */
    private fun romanValueOf(word: String): Int? {
        // The regex matches the empty string, so empty words are rejected first.
        if (word.isEmpty()) return null
        // A cheap check that runs before the regex.
        if (word.any { it !in romanLetters }) return null
        if (!romanRegex.matches(word)) return null
        var total = 0
        var k = 0
        while (k < word.length) {
            val cur = romanValues.getValue(word[k])
            val next = if (k + 1 < word.length) romanValues[word[k + 1]] else null
            // A smaller letter before a larger one is subtracted as a pair, e.g. "xiv" = 10 + (5 -
            // 1) = 14.
            if (next != null && cur < next) {
                total += next - cur
                k += 2
            } else {
                total += cur
                k++
            }
        }
        return total
    }

    /** Order [images] for display. [GalleryImage.lastModified] feeds the date sort. */
    fun order(images: List<GalleryImage>, mode: Mode): List<GalleryImage> = when (mode) {
        Mode.FILENAME -> images.sortedWith { a, b -> naturalCompare(a.name, b.name) }

        // Newest first. Equal timestamps fall back to name order.
        Mode.LAST_UPDATED -> images.sortedWith(
            compareByDescending<GalleryImage> { it.lastModified }
                .then(Comparator { a, b -> naturalCompare(a.name, b.name) }),
        )

        Mode.PAGE -> images.sortedWith(
            compareBy<GalleryImage> { GalleryMarkers.parse(it.name).page ?: Int.MAX_VALUE }
                .thenBy { GalleryMarkers.parse(it.name).pageIndex ?: Int.MAX_VALUE }
                .then(Comparator { a, b -> naturalCompare(a.name, b.name) }),
        )

        Mode.CHAPTER -> images.sortedWith(
            compareBy<GalleryImage> { sortKeyChapter(GalleryMarkers.parse(it.name)) }
                .then(Comparator { a, b -> naturalCompare(a.name, b.name) }),
        )

        Mode.TIMECODE -> images.sortedWith(
            compareBy<GalleryImage> { GalleryMarkers.parse(it.name).timeMs ?: Long.MAX_VALUE }
                .then(Comparator { a, b -> naturalCompare(a.name, b.name) }),
        )
    }

    /** The chapter number as the sort key, else the leading filename number. */
    private fun sortKeyChapter(m: GalleryMarkers): Int = m.chapter ?: m.leadingNumber ?: Int.MAX_VALUE

    /**
     * Drops sidecar cover art (see [coverNames]) and any image named exactly [coverBaseName],
     * ignoring case, before display.
     */
    fun withoutCovers(images: List<GalleryImage>, coverBaseName: String?): List<GalleryImage> =
        images.filterNot { img ->
            img.name.lowercase() in coverNames ||
                (coverBaseName != null &&
                    img.name.equals(coverBaseName, ignoreCase = true))
        }

    /**
     * Drops later exact duplicates (same hash from [hashOf]); in list order the first wins.
     * Only images that share their byte size with another image are hashed. A null hash keeps
     * the image.
     */
    suspend fun dedupeExact(
        images: List<GalleryImage>,
        hashOf: suspend (GalleryImage) -> String?,
    ): List<GalleryImage> {
        // Only size groups with two or more images are hashed. A unique size cannot have an exact
        // duplicate.
        val bySize = images.groupBy { it.sizeBytes }
        val seen = HashMap<String, GalleryImage>()
        val doomed = HashSet<GalleryImage>()
        for (sameSize in bySize.values) {
            if (sameSize.size < 2) continue
            for (img in sameSize) {
                // Already-marked images are not hashed again.
                if (img in doomed) continue
                val hash = hashOf(img) ?: continue
                // groupBy keeps list order, so the earliest image holding a hash stays.
                if (seen.putIfAbsent(hash, img) != null) doomed += img
            }
        }
        return images.filterNot { it in doomed }
    }

    /**
     * Drops *near*-duplicates by perceptual-hash Hamming distance ≤ [threshold].
     * A hit leaves the hash out of the set, so A≈B, B≈C, A≉C keeps A and C. Unlike [dedupeExact]
     * this hashes every page and so walks the kept set. A null from [phashOf] keeps the page.
     */
    suspend fun dedupePerceptual(
        images: List<GalleryImage>,
        threshold: Int,
        phashOf: suspend (GalleryImage) -> Long?,
    ): List<GalleryImage> {
        val kept = ArrayList<GalleryImage>(images.size)
        val keptHashes = ArrayList<Long>(images.size)
        for (img in images) {
            val h = phashOf(img)
            if (h == null) {
                kept += img // undecidable keep
            } else if (keptHashes.none { GalleryPerceptual.hammingDistance(it, h) <= threshold }) {
                kept += img
                keptHashes += h
            }
            // else near duplicate of a kept page — drop
        }
        return kept
    }

    /**
     * Index of the last entry in [values] whose value is at or before [target]; entries with a
     * null value are skipped. Returns 0 when no entry qualifies.
     */
    fun <T> indexForValue(values: List<Pair<Int, T?>>, target: T): Int where T : Comparable<T> {
        var best = -1
        // The pair's first value is returned, not its position. The last qualifying entry in list
        // order wins, e.g. (0,10),(1,20),(2,30) with target 25 gives 1.
        values.forEach { (i, v) -> if (v != null && v <= target) best = i }
        // 0 also means nothing qualified.
        return if (best >= 0) best else 0
    }

    /**
     * The image to show on entry: the most recently modified one, or the first.
     */
    fun initialIndex(images: List<GalleryImage>, start: Start): Int = when (start) {
        Start.FIRST -> 0
        // On tied timestamps the earliest index is chosen. An empty list gives 0.
        Start.LAST_UPDATED -> images.indices.maxByOrNull { images[it].lastModified } ?: 0
    }

    enum class Mode { FILENAME, PAGE, CHAPTER, TIMECODE, LAST_UPDATED }

    /** How the gallery opens. */
    enum class Start { LAST_UPDATED, FIRST }
}
