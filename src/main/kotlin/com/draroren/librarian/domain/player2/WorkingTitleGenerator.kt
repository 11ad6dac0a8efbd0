package com.draroren.librarian.domain.player2

import kotlin.random.Random

/**
 * Generates working-title placeholders for forks and starters.
 * Use [isPlaceholder] to detect.
 */
object WorkingTitleGenerator {

    private const val STARTER_PREFIX = "Untitled Skin"
    private const val FORK_SUFFIX = " Copy"
    /**
     * Leaves out I, O, 0 and 1.
     */
    private const val SUFFIX_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun forFork(sourceName: String, existing: Set<String> = emptySet()): String =
        dedupe("$sourceName$FORK_SUFFIX", existing)

    fun forStarter(existing: Set<String> = emptySet(), suffix: String = randomSuffix()): String =
        dedupe("$STARTER_PREFIX $suffix", existing)

    /** True when the name looks like an unfinished placeholder. */
    fun isPlaceholder(name: String): Boolean {
        // Surrounding whitespace is ignored when matching prefix or suffix.
        // A trailing " (n)" added by dedupe is ignored as well.
        val trimmed = name.trim().replace(Regex(" \\(\\d+\\)$"), "")
        return trimmed.startsWith(STARTER_PREFIX) || trimmed.endsWith(FORK_SUFFIX)
    }

    /**
     * Returns base when free, else the first free "base (n)" from 2 up: existing {"A Copy", "A
     * Copy (2)"} gives "A Copy (3)".
     */
    private fun dedupe(base: String, existing: Set<String>): String {
        if (base !in existing) return base
        var n = 2
        while ("$base ($n)" in existing) n++
        return "$base ($n)"
    }

    private fun randomSuffix(length: Int = 3): String =
        (1..length).map { SUFFIX_ALPHABET[Random.nextInt(SUFFIX_ALPHABET.length)] }.joinToString("")
}
