/*
 * Builds the title and subtitle strings shown for books in the library list. The title functions
 * first strip a leading series name with removeSeriesPrefix, then compare what is left with the
 * book's series number through formatSeriesNumber and tokenIsOnlySeriesVolume. displayTitle hands
 * off to displayPrimaryTitle unless sorting by series. displayPrimaryTitle falls back to the raw
 * title when the remainder is empty or only a volume number. The functions keep no shared state.
 */
package com.draroren.librarian.ui.screens.library.utils

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.screens.library.BookSort

fun Book.displayTitle(sortMode: BookSort): String {
    // Only series mode leads with the series name; every other sort mode shows the title alone.
    if (sortMode != BookSort.SERIES) return displayPrimaryTitle()
    val s = series?.trim()
    // Without a series there is nothing to put in front, so the raw title is shown unchanged.
    if (s.isNullOrBlank()) return title
    val numberText = seriesNumber?.let { raw ->
        val value = raw.toDoubleOrNull()
        // Whole numbers lose their fraction, so "3.0" becomes "3". "2.5" or non-numeric text is
        // kept as given.
        if (value != null && value == value.toLong().toDouble()) {
            value.toLong().toString()
        } else {
            raw
        }
    }
    val cleanTitle = title.removeSeriesPrefix(s)
    return buildString {
        append(s)
        if (!numberText.isNullOrBlank()) {
            append(" #")
            append(numberText)
        }
        // Example: series "Dune", number "1", title "Dune 1" gives cleanTitle "1". That equals the
        // volume, so the result is "Dune #1", not "Dune #1 1".
        val restTitle = if (
            cleanTitle.isNotBlank() &&
            cleanTitle != s &&
            !tokenIsOnlySeriesVolume(cleanTitle, numberText)
        ) {
            cleanTitle
        } else {
            null
        }
        if (restTitle != null) {
            append(" ")
            append(restTitle)
        }
    }
}

fun Book.displayPrimaryTitle(): String {
    val cleanTitle = title.removeSeriesPrefix(series)
    if (cleanTitle.isBlank()) return title
    // A remainder that is only a number, such as "#2", says nothing on its own, so the full title
    // is kept.
    if (isBareVolumeToken(cleanTitle)) return title
    val number = formatSeriesNumber(seriesNumber)
    if (!number.isNullOrBlank() && tokenIsOnlySeriesVolume(cleanTitle, number)) return title
    return cleanTitle
}

fun Book.displaySeriesItemTitle(): String {
    val cleanTitle = title.removeSeriesPrefix(series)
    val number = formatSeriesNumber(seriesNumber)
    // Strip a leading number from the title if it matches our extracted seriesNumber
    val titleWithoutNumber = if (!number.isNullOrBlank()) {
        removeLeadingNumber(cleanTitle, number)
    } else {
        cleanTitle
    }
    // Example: series "Saga", number "2.0", title "Saga: 2 The Return" gives cleanTitle "2 The
    // Return" and number "2". The leading "2" is removed, giving "#2 The Return".
    return if (number.isNullOrBlank()) titleWithoutNumber.ifBlank { title } else "#$number $titleWithoutNumber".trim()
}

private fun removeLeadingNumber(title: String, seriesNumber: String): String {
    // Match leading number patterns like "1 ", "1. ", "001 "
    val leadingNumberPattern = Regex("^(\\d+[\\d.]*)\\s*")
    val match = leadingNumberPattern.find(title) ?: return title
    val extractedNum = match.groupValues[1]
    // If the extracted number matches the series number, remove it
    val normalizedExtracted = extractedNum.toDoubleOrNull() ?: return title
    val normalizedSeriesNum = seriesNumber.toDoubleOrNull() ?: return title
    return if (normalizedExtracted == normalizedSeriesNum) {
        // Drops the matched digits and the whitespace after them.
        title.substring(match.value.length).trimStart()
    } else {
        title
    }
}

fun Book.displaySeriesItemSubtitle(): String? =
    author?.trim()?.takeIf { it.isNotBlank() }

fun String.removeSeriesPrefix(seriesName: String?): String {
    val s = seriesName?.trim()?.takeIf { it.isNotBlank() } ?: return this
    return if (startsWith(s, ignoreCase = true)) {
        // The match ignores case, and separators after the name are dropped too, so "Dune -
        // Messiah" with series "dune" becomes "Messiah".
        substring(s.length).trimStart(' ', ':', '-', '–', '—', '#')
    } else {
        this
    }
}

fun Book.displaySubtitle(): String? {
    val parts = listOfNotNull(
        author?.trim()?.takeIf { it.isNotBlank() },
        buildSeriesLabel()
    )
    // Joins author and series label with " • ", e.g. "Herbert • Dune 1", and returns null when
    // neither exists.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" • ")
}

private fun Book.buildSeriesLabel(): String? {
    val s = series?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val number = formatSeriesNumber(seriesNumber)
    return if (number.isNullOrBlank()) s else "$s $number"
}

fun tokenIsOnlySeriesVolume(text: String, seriesNum: String?): Boolean {
    if (seriesNum.isNullOrBlank()) return false
    val normalizedText = text.trim().removePrefix("#").trim()
    if (normalizedText.isEmpty()) return false
    // The comparison is numeric, so "#01" matches "1".
    val textValue = normalizedText.toDoubleOrNull() ?: return false
    val seriesValue = seriesNum.toDoubleOrNull() ?: return false
    return textValue == seriesValue
}

fun isBareVolumeToken(text: String): Boolean {
    val normalizedText = text.trim().removePrefix("#").trim()
    if (normalizedText.isEmpty()) return false
    return normalizedText.toDoubleOrNull() != null
}

fun formatSeriesNumber(seriesNumber: String?): String? {
    val raw = seriesNumber?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val value = raw.toDoubleOrNull()
    // Same whole-number rule as in displayTitle, but the input is trimmed first and blank input
    // gives null.
    return if (value != null && value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        raw
    }
}
