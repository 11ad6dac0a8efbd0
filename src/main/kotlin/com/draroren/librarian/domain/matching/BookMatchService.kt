/*
 * Matches a local Book to server catalog entries and ranks the candidates. findMatches cleans the
 * title with the companion helpers, builds a list of search requests from the title variants,
 * author, series and series number, and sends them to the match API one after another. The
 * candidates are merged by id. If no request returns a candidate, it runs a free-text catalog
 * search through the repository: first with everything known, then with the first title variant
 * alone. Each candidate's server confidence is blended with a file-name overlap score.
 * searchWithQuery and reassignEvents are separate single-call entry points.
 */
package com.draroren.librarian.domain.matching

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.BookMatchCandidate
import com.draroren.librarian.data.remote.dto.BookMatchSearchRequest
import com.draroren.librarian.data.remote.dto.BookMatchSeriesInfo
import com.draroren.librarian.data.remote.dto.ReassignEventsRequest
import com.draroren.librarian.data.remote.dto.RemoteAudioFileInfo
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.model.Book
import io.github.aakira.napier.Napier

/**
 * Service for matching local books to server catalog entries.
 * Combines the server match confidence with the overlap of local and remote file names.
 */
class BookMatchService(
    private val bookApi: BookApi,
    private val remoteBookRepository: BookRepository,
) {
    companion object {
        private const val TAG = "BookMatchService"
        /**
         * Scores are on a 0–100 scale. A result is flagged strong at 80 or above, whether the
         * score is the server's own confidence or the blended one.
         */
        private const val STRONG_MATCH_THRESHOLD = 80f
        /**
         * This weight and FILE_SCORE_WEIGHT sum to 1, so the blend stays on the 0–100 scale. They
         * are applied only when the file score is above zero.
         */
        private const val SERVER_CONFIDENCE_WEIGHT = 0.6f
        private const val FILE_SCORE_WEIGHT = 0.4f

        /**
         * Needs whitespace after the article, so "The Hobbit" becomes "Hobbit" but "Theory" is
         * left alone.
         */
        private val LEADING_ARTICLE = Regex("^(the|a|an)\\s+", RegexOption.IGNORE_CASE)

        // Patterns for extracting series numbers from titles
        private val SERIES_NUMBER_IN_TITLE = Regex(
            "[\\s\\-–:,]+(?:book\\s+(\\d+)|#(\\d+)|\\(\\s*(?:book\\s+)?(\\d+)\\s*\\))",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Anchored at the end and needs a separator before the number. "Mistborn #2" becomes
         * "Mistborn", and "Dune, 1st" becomes "Dune". The ordinal form is only stripped here and
         * is never extracted as a series number.
         */
        private val SERIES_NUMBER_SUFFIXES = Regex(
            "[\\s\\-–:,]+(?:book\\s+\\d+|#\\d+|\\(\\s*(?:book\\s+)?\\d+\\s*\\)|\\d+\\s*(?:st|nd|rd|th))$",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Removes a leading number, with an optional "book" and decimal part, plus the separators
         * after it. "Book 2 - Title", "01. Title" and "1.5 Title" all become "Title". A digit must
         * be present, so "Book Title" is left unchanged.
         */
        private val LEADING_BOOK_NUMBER_PREFIX = Regex(
            "^\\s*(?:book\\s+)?\\d+(?:\\.\\d+)?[\\s\\-–:._#]+",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Removes one trailing group opened by "[" or "(", so "Title [Unabridged]" and "Title
         * (Part 1)" both become "Title".
         */
        private val BRACKETED_SUFFIX = Regex("\\s*[\\[(][^\\])]+[\\])]\\s*$")

        /**
         * Build title variants for matching: the normalized title, the title without series prefix
         * or bracketed suffix, and the forms without a leading article.
         */
        internal fun buildTitleVariantsForBook(
            book: Book,
            strippedTitle: String = stripSeriesNumberSuffixStatic(book.title),
        ): List<String> {
            // For a book with title "Mistborn: The Final Empire (Book 1)" and series "Mistborn",
            // the stripped title is "Mistborn: The Final Empire". This line keeps that text.
            val normalized = normalizeMatchTextStatic(strippedTitle)
            // Same example: ": " after "Mistborn" is consumed, which gives "The Final Empire". The
            // leading-number pass comes after the series removal, so "Mistborn 3 - Title" reduces
            // to "Title" only when the series prefix has already been removed.
            val withoutSeriesPrefix = normalizeMatchTextStatic(
                removeLeadingBookNumberStatic(
                    removeSeriesPrefixStatic(normalized, book.series),
                ),
            )
            val withoutBracketedSuffix = normalizeMatchTextStatic(
                removeBracketedSuffixStatic(withoutSeriesPrefix),
            )

            // Same example: the result is ["Mistborn: The Final Empire", "The Final Empire",
            // "Final Empire"]. Blank entries and exact duplicates are dropped, and case is not
            // folded, so the list can be empty when the title is nothing but series or number
            // text.
            return listOf(
                normalized,
                withoutSeriesPrefix,
                withoutBracketedSuffix,
                stripLeadingArticleStatic(normalized),
                stripLeadingArticleStatic(withoutSeriesPrefix),
            ).map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
        }

        private fun normalizeMatchTextStatic(text: String): String {
            // Bracket removal runs before whitespace collapse. A bracketed group followed by extra
            // text is not at the end, so it stays.
            return removeBracketedSuffixStatic(text)
                .replace(Regex("\\s+"), " ")
                .trim()
        }

        private fun removeLeadingBookNumberStatic(text: String): String {
            return text
                .replace(LEADING_BOOK_NUMBER_PREFIX, "")
                .trim()
        }

        private fun removeSeriesPrefixStatic(title: String, series: String?): String {
            if (series.isNullOrBlank()) return title

            // The series is escaped, so characters such as "." or "(" in a series name are matched
            // literally. The optional group then also consumes "(Book 1)" right after the name.
            val escapedSeries = Regex.escape(series)
            val seriesPrefixRegex = Regex(
                "^$escapedSeries(?:\\s*\\([^)]*\\))?[\\s:.-]*",
                RegexOption.IGNORE_CASE,
            )

            return title.replace(seriesPrefixRegex, "").trim()
        }

        private fun removeBracketedSuffixStatic(text: String): String {
            return text.replace(BRACKETED_SUFFIX, "").trim()
        }

        private fun stripLeadingArticleStatic(title: String): String {
            return title.replace(LEADING_ARTICLE, "").trim()
        }

        private fun stripSeriesNumberSuffixStatic(title: String): String {
            return title.replace(SERIES_NUMBER_SUFFIXES, "").trim()
        }
    }

    /**
     * Run a match query using only the provided free-text search string.
     * Falls back to a catalog search when the server returns no candidates.
     */
    suspend fun searchWithQuery(query: String): List<MatchResult> {
        // Only the title is set. Author, series and number stay null, so the server matches on the
        // free text alone.
        val request = BookMatchSearchRequest(
            title = query,
            author = null,
            series = null,
            seriesNumber = null,
            includeFiles = true,
        )

        val candidates = bookApi.searchForMatch(request)
            .getOrElse { error ->
                Napier.e("Custom search failed for '$query'", error, TAG)
                // Returns from searchWithQuery itself: an API failure gives an empty list, and the
                // catalog fallback does not run.
                return emptyList()
            }
            .candidates
            .orEmpty()
            .ifEmpty {
                // Runs only when the call succeeded but returned no candidates.
                fallbackCatalogCandidates(query)
            }

        // The file score is fixed at 0, so confidence is the raw server or fallback value.
        // Fallback estimates top out at 70, so a fallback candidate here is never marked strong.
        return candidates
            .distinctBy { it.id }
            .map { candidate ->
                MatchResult(
                    candidate = candidate,
                    confidence = candidate.matchConfidence,
                    fileScore = 0f,
                    isStrongMatch = candidate.matchConfidence >= STRONG_MATCH_THRESHOLD,
                )
            }
            .sortedByDescending { it.confidence }
    }

    /**
     * Find matches for a book using the server matching API.
     */
    suspend fun findMatches(book: Book): List<MatchResult> {
        val strippedTitle = stripSeriesNumberSuffix(book.title)
        // This check guarantees the variant list has at least one entry. buildSearchStrategies and
        // buildTitleOnlyCatalogQuery rely on that when they call first().
        if (buildTitleVariants(book, strippedTitle).isEmpty()) {
            Napier.w("No usable title for '${book.title}'", null, TAG)
            return emptyList()
        }
        // A number found in the title, such as "Dune Book 3" giving "3", takes precedence over the
        // book's stored seriesNumber.
        val extractedSeries = extractSeriesNumber(book.title) ?: book.seriesNumber

        val queries = buildSearchStrategies(book, strippedTitle, extractedSeries)
        // Keyed by candidate id, so a book returned by several strategies appears once.
        val allCandidates = mutableMapOf<Int, BookMatchCandidate>()

        for (request in queries) {
            // Requests are sent one at a time, in strategy order, and every one is sent even after
            // candidates are found.
            val result = bookApi.searchForMatch(request)
            result.onSuccess { response ->
                for (candidate in response.candidates.orEmpty()) {
                    val existing = allCandidates[candidate.id]
                    // Keeps the copy with the highest server confidence. If confidences are equal,
                    // the first one seen stays.
                    if (existing == null || candidate.matchConfidence > existing.matchConfidence) {
                        allCandidates[candidate.id] = candidate
                    }
                }
            }.onFailure {
                // A failed strategy is logged and skipped. Only a run with no candidates at all
                // reaches the fallbacks.
                Napier.w("Search strategy failed for title='${request.title}'", null, TAG)
            }
        }

        if (allCandidates.isEmpty()) {
            // The first fallback combines all title variants with author, series and number into
            // one free-text query.
            val fallbackQuery = buildFallbackCatalogQuery(book, strippedTitle, extractedSeries)
            fallbackCatalogCandidates(fallbackQuery).forEach { candidate ->
                allCandidates[candidate.id] = candidate
            }

            if (allCandidates.isEmpty()) {
                Napier.w("Full fallback failed for '${book.title}', trying title-only catalog search", null, TAG)
            }
        }

        if (allCandidates.isEmpty()) {
            // The second fallback is narrower and uses only the first, least-altered title
            // variant.
            val titleOnlyQuery = buildTitleOnlyCatalogQuery(book, strippedTitle)
            fallbackCatalogCandidates(titleOnlyQuery).forEach { candidate ->
                allCandidates[candidate.id] = candidate
            }
        }

        if (allCandidates.isEmpty()) {
            Napier.e("All match searches failed for '${book.title}'", null, TAG)
            return emptyList()
        }

        return allCandidates.values
            .map { candidate ->
                val fileScore = calculateFileMatchScore(book.audioFiles, candidate)
                val confidence = combineConfidence(candidate.matchConfidence, fileScore)

                MatchResult(
                    candidate = candidate,
                    confidence = confidence,
                    fileScore = fileScore,
                    isStrongMatch = confidence >= STRONG_MATCH_THRESHOLD,
                )
            }
            .sortedByDescending { it.confidence }
    }

    /**
     * Build multiple search strategies ordered from most specific to broadest.
     * Each strategy varies which fields we pass to the search API.
     */
    private fun buildSearchStrategies(
        book: Book,
        strippedTitle: String,
        extractedSeries: String?,
    ): List<BookMatchSearchRequest> {
        val strategies = mutableListOf<BookMatchSearchRequest>()

        val titleVariants = buildTitleVariants(book, strippedTitle)
        // Variant 0 gets only the fully constrained request. Each later variant gets the
        // constrained request plus a version without series and number, so the request list grows
        // with the number of variants.
        titleVariants.forEachIndexed { index, title ->
            strategies += BookMatchSearchRequest(
                title = title,
                author = book.author,
                series = book.series,
                seriesNumber = extractedSeries,
                includeFiles = true,
            )

            if (index != 0) {
                strategies += BookMatchSearchRequest(
                    title = title,
                    author = book.author,
                    series = null,
                    seriesNumber = null,
                    includeFiles = true,
                )
            }
        }

        // Titles longer than four words are also tried as their first four words, with the full
        // constraints kept.
        val seedTitleWords = titleVariants.first().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (seedTitleWords.size > 4) {
            strategies += BookMatchSearchRequest(
                title = seedTitleWords.take(4).joinToString(" "),
                author = book.author,
                series = book.series,
                seriesNumber = extractedSeries,
                includeFiles = true,
            )
        }

        // For example, "Mistborn: The Final Empire" gives "Mistborn". The request is added only
        // when a ":", "-" or "–" actually cut something off.
        val beforeSubtitle = titleVariants.first().split(Regex("[:\\-–]")).first().trim()
        if (beforeSubtitle.isNotBlank() && beforeSubtitle != titleVariants.first()) {
            strategies += BookMatchSearchRequest(
                title = beforeSubtitle,
                author = book.author,
                series = null,
                seriesNumber = null,
                includeFiles = true,
            )
        }

        // Series name alone as title
        if (!book.series.isNullOrBlank() && !book.author.isNullOrBlank()) {
            // Requires both series and author, and sends the series name itself as the title.
            strategies += BookMatchSearchRequest(
                title = book.series,
                author = book.author,
                series = book.series,
                seriesNumber = extractedSeries,
                includeFiles = true,
            )
        }

        // Title-only variants with no other constraints
        titleVariants.take(2).forEach { title ->
            strategies += BookMatchSearchRequest(
                title = title,
                author = null,
                series = null,
                seriesNumber = null,
                includeFiles = true,
            )
        }

        // Title with the author passed as series name
        if (!book.author.isNullOrBlank()) {
            // Sends the author name in the series field, with no author set.
            strategies += BookMatchSearchRequest(
                title = titleVariants.first(),
                author = null,
                series = book.author,
                seriesNumber = extractedSeries,
                includeFiles = true,
            )
        }

        // Title with the series passed as author
        if (!book.series.isNullOrBlank()) {
            // Sends the series name in the author field.
            strategies += BookMatchSearchRequest(
                title = titleVariants.first(),
                author = book.series,
                series = null,
                seriesNumber = null,
                includeFiles = true,
            )
        }

        // Drops requests that compare equal, so identical field combinations produced by different
        // branches are not sent twice.
        return strategies.distinct()
    }

    private fun buildTitleVariants(book: Book, strippedTitle: String): List<String> {
        return buildTitleVariantsForBook(book, strippedTitle)
    }

    private fun buildFallbackCatalogQuery(
        book: Book,
        strippedTitle: String,
        extractedSeries: String?,
    ): String {
        val parts = mutableListOf<String>()
        parts += buildTitleVariants(book, strippedTitle)
        if (!book.author.isNullOrBlank()) {
            parts += book.author
        }
        if (!book.series.isNullOrBlank()) {
            parts += book.series
        }
        if (!extractedSeries.isNullOrBlank()) {
            parts += extractedSeries
        }
        // Blank author, series or number values are skipped. Title variants are included as they
        // stand, so overlapping words can repeat in the query.
        return parts.joinToString(" ").trim()
    }

    private fun buildTitleOnlyCatalogQuery(book: Book, strippedTitle: String): String {
        return buildTitleVariants(book, strippedTitle).first()
    }

    private suspend fun fallbackCatalogCandidates(query: String): List<BookMatchCandidate> {
        // Any exception from the repository becomes null here, which gives an empty list, so a
        // fallback search never throws to findMatches.
        return runCatching {
            remoteBookRepository.searchBooks(
                SearchRequest(query = query, perPage = 20),
            )
        }.getOrNull()
            ?.allBooks
            ?.map(::toFallbackCandidate)
            .orEmpty()
    }

    private fun toFallbackCandidate(book: BookDto): BookMatchCandidate {
        val series = book.firstSeries
            ?.let { listOf(BookMatchSeriesInfo(seriesName = it.name, number = it.seriesNumber)) }
        // These generated names give calculateFileMatchScore a non-empty list of the right size.
        // The score itself depends on local names overlapping "track-1", "track-2" and so on.
        val fileCount = book.fileCount
        // Placeholder tracks so the candidate reports its file count
        val audioFiles = if (fileCount != null && fileCount > 0) {
            // For example, fileCount 3 gives "track-1", "track-2" and "track-3". A null or zero
            // count leaves audioFiles null, and the file score is then 0.
            List(fileCount) { index -> RemoteAudioFileInfo(fileName = "track-${index + 1}") }
        } else {
            null
        }

        return BookMatchCandidate(
            id = book.id,
            title = book.title,
            author = book.authorsList,
            narrator = book.narrator,
            series = series,
            genres = book.genresList,
            description = book.description,
            fileCount = fileCount,
            coverImage = book.coverUrl,
            year = book.year,
            matchConfidence = estimateFallbackConfidence(book),
            audioFiles = audioFiles,
        )
    }

    private fun estimateFallbackConfidence(book: BookDto): Float {
        // The estimate ranges from 35 (no series name, number or authors) to 70 (all three
        // present), so on its own it never reaches the 80 threshold.
        var score = 35f
        if (!book.firstSeries?.name.isNullOrBlank()) score += 15f
        if (!book.firstSeries?.seriesNumber.isNullOrBlank()) score += 10f
        if (!book.authorsList.isNullOrEmpty()) score += 10f
        return score
    }

    private fun normalizeMatchText(text: String): String {
        return removeBracketedSuffix(text)
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun removeLeadingBookNumber(text: String): String {
        return text
            .replace(LEADING_BOOK_NUMBER_PREFIX, "")
            .trim()
    }

    private fun removeSeriesPrefix(title: String, series: String?): String {
        if (series.isNullOrBlank()) return title

        val escapedSeries = Regex.escape(series)
        val seriesPrefixRegex = Regex(
            "^$escapedSeries(?:\\s*\\([^)]*\\))?[\\s:.-]*",
            RegexOption.IGNORE_CASE,
        )

        return title.replace(seriesPrefixRegex, "").trim()
    }

    private fun removeBracketedSuffix(text: String): String {
        return text.replace(BRACKETED_SUFFIX, "").trim()
    }

    /**
     * Calculate a file-based match score using file names from local AudioFileInfo.
     * Uses normalized file name comparison between local files and remote candidate files.
     */
    private fun calculateFileMatchScore(localFiles: List<AudioFileInfo>, candidate: BookMatchCandidate): Float {
        val candidateFiles = candidate.audioFiles
        // With no files on either side the score is 0, and combineConfidence then leaves the
        // server confidence unchanged.
        if (localFiles.isEmpty() || candidateFiles == null || candidateFiles.isEmpty()) {
            return 0f
        }

        // Set semantics: names that become equal after normalization count once. Remote entries
        // with a null fileName are skipped.
        val localNames = localFiles.map { normalizeFileName(it.name) }.toSet()
        val remoteNames = candidateFiles.mapNotNull { it.fileName?.let { name -> normalizeFileName(name) } }.toSet()

        if (localNames.isEmpty() || remoteNames.isEmpty()) {
            return 0f
        }

        // Jaccard overlap scaled to 0–100. For example, local {a, b, c} and remote {b, c, d} give
        // 2 / 4 × 100 = 50.
        val intersection = localNames.intersect(remoteNames).size.toFloat()
        val union = localNames.union(remoteNames).size.toFloat()

        return if (union > 0f) {
            (intersection / union) * 100f
        } else {
            0f
        }
    }

    private fun combineConfidence(serverConfidence: Float, fileScore: Float): Float {
        // Blending only when the file score is positive means candidates with no file overlap keep
        // their full server confidence rather than being cut to 60%.
        return if (fileScore > 0f) {
            (serverConfidence * SERVER_CONFIDENCE_WEIGHT) + (fileScore * FILE_SCORE_WEIGHT)
        } else {
            serverConfidence
        }
    }

    /**
     * Normalize a file name: strip path, lowercase and trim.
     */
    private fun normalizeFileName(name: String): String {
        // Strip any path component
        val fileName = name.substringAfterLast('/').substringAfterLast('\\')
        // Lowercase and trim
        return fileName.lowercase().trim()
    }

    /**
     * Extract series number from title if present.
     */
    private fun extractSeriesNumber(title: String): String? {
        val match = SERIES_NUMBER_IN_TITLE.find(title)
        if (match != null) {
            // Only one of the three capture groups is filled per match, so the first non-blank one
            // is taken. "Title (2)" gives "2", and "Saga #4" gives "4". The first match anywhere
            // in the title is used, not only the last one.
            return match.groupValues.drop(1).firstOrNull { it.isNotBlank() }
        }
        return null
    }

    /**
     * Strip series number suffixes from a title.
     */
    private fun stripSeriesNumberSuffix(title: String): String {
        return title.replace(SERIES_NUMBER_SUFFIXES, "").trim()
    }

    /**
     * Reassign events from one book to another.
     *
     * @param oldBookId The book ID that has events
     * @param newBookId The book ID that should have the events
     * @return Result containing the count of events updated, or the failure
     */
    suspend fun reassignEvents(oldBookId: Int, newBookId: Int): Result<Int> {
        val request = ReassignEventsRequest(
            oldBookId = oldBookId,
            newBookId = newBookId,
        )

        val result = bookApi.reassignEvents(request)
        return if (result.isSuccess) {
            // A successful call with a missing body or count is reported as 0 events.
            val eventsUpdated = result.getOrNull()?.eventsUpdated ?: 0
            Napier.i("Reassigned $eventsUpdated events from $oldBookId to $newBookId", null, TAG)
            Result.success(eventsUpdated)
        } else {
            Napier.e("Failed to reassign events", result.exceptionOrNull(), TAG)
            // The original failure is passed on when present. Otherwise a generic exception is
            // used, so the returned Result is always a failure here.
            Result.failure(result.exceptionOrNull() ?: Exception("Unknown error reassigning events"))
        }
    }
}
