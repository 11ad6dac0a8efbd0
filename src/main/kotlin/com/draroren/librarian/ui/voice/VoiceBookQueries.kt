/*
 * Builds the spoken-English replies for voice questions about the library, each function turning a
 * book list, or a single book, into one sentence or a few joined sentences. Titles always come
 * from displayPrimaryTitle, and search and detail lookups rank books by FuzzyMatch against those
 * titles. The functions keep no state, so they can be called in any order. A count of exactly one
 * says "book" and any other count says "books".
 */
package com.draroren.librarian.ui.voice

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.utils.displayPrimaryTitle
import com.draroren.librarian.ui.util.FuzzyMatch
import com.draroren.librarian.ui.util.formatDurationHuman
import kotlin.math.roundToInt

object VoiceBookQueries {
    fun announceAllBooks(books: List<Book>): String {
        if (books.isEmpty()) return "Your library is empty"

        val titles = books.map { it.displayPrimaryTitle() }
        val count = titles.size
        val bookWord = if (count == 1) "book" else "books"

        return "You have $count $bookWord: ${titles.joinToString(", ")}"
    }

    fun announceSearchResults(query: String, books: List<Book>): String {
        val matches = FuzzyMatch.topMatches(query, books) { it.displayPrimaryTitle() }

        return if (matches.isEmpty()) {
            "I couldn't find any books matching \"$query\""
        } else {
            val count = matches.size
            val bookWord = if (count == 1) "book" else "books"
            val titles = matches.joinToString(", ") { it.displayPrimaryTitle() }
            "Found $count $bookWord matching \"$query\": $titles"
        }
    }

    fun announceInProgressBooks(books: List<Book>): String {
        // A book is in progress only when it has a saved position above zero and is not marked
        // finished, so a finished book with a leftover position is left out.
        val inProgress = books.filter { it.positionMs > 0 && !it.isFinished }

        return if (inProgress.isEmpty()) {
            "You don't have any books in progress"
        } else {
            val count = inProgress.size
            val bookWord = if (count == 1) "book" else "books"
            val titles = inProgress.joinToString(", ") { it.displayPrimaryTitle() }
            "You have $count $bookWord in progress: $titles"
        }
    }

    fun announceBookDetails(name: String, books: List<Book>): String {
        val book = FuzzyMatch.bestMatch(name, books) { it.displayPrimaryTitle() }
            ?: return "I couldn't find a book matching \"$name\""

        val parts = mutableListOf<String>()

        // A blank author is treated like a missing one, so the first sentence ends right after the
        // title.
        val author = book.author?.takeIf { it.isNotBlank() }
        if (author != null) {
            parts.add("${book.displayPrimaryTitle()} by $author.")
        } else {
            parts.add("${book.displayPrimaryTitle()}.")
        }

        book.narrator?.takeIf { it.isNotBlank() }?.let { narrator ->
            parts.add("Narrated by $narrator.")
        }

        if (book.durationMs > 0) {
            parts.add("Duration: ${formatDurationHuman(book.durationMs)}.")
        }

        // Finished is checked first, so a finished book never reports a percentage, whatever its
        // position.
        if (book.isFinished) {
            parts.add("You've finished this book.")
        } else if (book.positionMs > 0 && book.durationMs > 0) {
            // The durationMs check above keeps this from dividing by zero; for example, 1,800,000
            // ms into 7,200,000 ms gives 0.25 × 100 = 25 percent.
            val percent = ((book.positionMs.toDouble() / book.durationMs) * 100).roundToInt()
            parts.add("You're $percent percent through.")
        } else {
            parts.add("You haven't started this book yet.")
        }

        val series = book.series?.takeIf { it.isNotBlank() }
        if (series != null) {
            // A series number is spoken only together with a series name; a number without a
            // series is dropped.
            val number = book.seriesNumber?.takeIf { it.isNotBlank() }
            if (number != null) {
                parts.add("Book $number in $series.")
            } else {
                parts.add("Part of the $series series.")
            }
        }

        // Every part ends with its own period, so joining them with single spaces reads as one
        // short paragraph.
        return parts.joinToString(" ")
    }

    fun announceCurrentBook(book: Book?): String {
        if (book == null) return "No book is currently loaded"
        val author = book.author?.takeIf { it.isNotBlank() }

        return if (author != null) {
            "Currently playing: ${book.displayPrimaryTitle()} by $author"
        } else {
            "Currently playing: ${book.displayPrimaryTitle()}"
        }
    }
}
