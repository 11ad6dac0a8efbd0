package com.draroren.librarian.ui.util

/**
 * Fuzzy matching of names.
 *
 * [bestMatch] scores all candidates against a query and returns the best
 * match at or above a threshold, or null if nothing is close enough.
 * [topMatches] returns a ranked list of candidates for a "did you mean...?"
 * prompt.
 *
 * Pairwise scoring uses normalised Levenshtein distance plus a bonus when one
 * string contains the other; [topMatches] additionally scores by query-word
 * overlap. [bestMatch] and [topMatches] compare case-insensitively.
 */
object FuzzyMatch {

    /**
     * Return the candidate with the highest fuzzy similarity to [query], or
     * null if no candidate scores [threshold] (default 0.55) or above.
     *
     * @param query      The name string to look up.
     * @param candidates Items to match against; [name] extracts the string to
     *                   compare for each item.
     * @param threshold  Minimum similarity [0.0..1.0] to accept a match.
     */
    fun <T> bestMatch(
        query: String,
        candidates: List<T>,
        threshold: Double = 0.55,
        name: (T) -> String,
    ): T? {
        val q = query.trim().lowercase()
        if (q.isEmpty() || candidates.isEmpty()) return null

        var best: T? = null
        var bestScore = 0.0
        for (item in candidates) {
            val score = similarity(q, name(item).trim().lowercase())
            // The strict comparison keeps the first candidate on ties, and a zero score is never
            // picked, so best stays null if every score is 0.0.
            if (score > bestScore) {
                bestScore = score
                best = item
            }
        }
        // The threshold is checked only against the single best score, after all candidates are
        // scored.
        return if (bestScore >= threshold) best else null
    }

    /**
     * Return the top [limit] candidates with a score above 0.0, sorted by
     * descending score. Useful for "did you mean...?" lists.
     */
    fun <T> topMatches(
        query: String,
        candidates: List<T>,
        limit: Int = 8,
        name: (T) -> String,
    ): List<T> {
        val q = query.trim().lowercase()
        if (q.isEmpty() || candidates.isEmpty()) return emptyList()

        // Split query into tokens for overlap scoring.
        val qTokens = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (qTokens.isEmpty()) return emptyList()

        return candidates
            .map { item ->
                val cn = name(item).trim().lowercase()
                item to score(q, qTokens, cn)
            }
            .filter { (_, s) -> s > 0.0 }
            .sortedByDescending { (_, s) -> s }
            .take(limit)
            .map { (item, _) -> item }
    }

    /**
     * Pairwise similarity between two strings in [0.0..1.0].
     *
     *  - 0.0 if either string is empty.
     *  - 1.0 on exact match.
     *  - Otherwise: `1 - levenshtein(a, b) / max(len)`, boosted when one
     *    string is a substring of the other, capped at 1.0.
     */
    fun similarity(a: String, b: String): Double {
        // This also guards the division by maxLen below, which would otherwise be zero.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        // Substring boost: if one contains the other, add 0.20.
        val containsBoost = if (b.contains(a) || a.contains(b)) 0.20 else 0.0
        val dist = levenshtein(a, b)
        val maxLen = maxOf(a.length, b.length)
        // For example, "kitten" against "sitting" has distance 3 and maxLen 7, giving 1 - 3/7,
        // about 0.571.
        val levScore = 1.0 - dist.toDouble() / maxLen
        return (levScore + containsBoost).coerceAtMost(1.0)
    }

    // ── Private helpers ────────────────────────────────────────────────────

    private fun levenshtein(a: String, b: String): Int {
        val m = a.length
        val n = b.length
        // The full (m+1)×(n+1) table uses memory proportional to the product of the lengths.
        val dp = Array(m + 1) { IntArray(n + 1) }
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j
        for (i in 1..m) {
            for (j in 1..n) {
                dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1]
                else 1 + minOf(dp[i - 1][j], dp[i][j - 1], dp[i - 1][j - 1])
            }
        }
        return dp[m][n]
    }

    private fun score(normalizedQuery: String, queryWords: List<String>, candidateName: String): Double {
        val candidateNormalized = candidateName.trim().lowercase()
        if (candidateNormalized == normalizedQuery) return 1.0
        // A candidate containing the whole query scores 0.9. That ranks above any word overlap
        // short of a full hit, and below an exact match.
        if (candidateNormalized.contains(normalizedQuery)) return 0.9
        val tokens = candidateNormalized.split(Regex("\\s+")).filter { it.isNotBlank() }
        val hits = queryWords.count { qw -> tokens.any { tw -> similarity(qw, tw) >= 0.60 } }
        // This is the fraction of query words with a close token. For example, 1 hit out of 2
        // words gives 0.5. queryWords is never empty here because topMatches returns early.
        return hits.toDouble() / queryWords.size
    }
}
