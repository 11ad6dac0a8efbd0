package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Delete all history events for a given relative-date label.
 *
 * Reconstructs the date range from the label ("Today", "Yesterday", or ISO date)
 * then rebuilds the book via copy() with the filtered history list and stores it
 * through the repository.
 */
internal suspend fun deleteHistoryForDate(
    dateLabel: String,
    viewModel: PlayerViewModel,
    currentBook: Book,
) {
    try {
        val timeZone = TimeZone.currentSystemDefault()
        val todayMs = PlatformTime.currentTimeMillis()
        val today = Instant.fromEpochMilliseconds(todayMs).toLocalDateTime(timeZone).date

        // Resolve the labelled date to a LocalDate
        val targetDate = when (dateLabel) {
            "Today" -> today
            // The calendar day before today, as the history dialog labels it.
            "Yesterday" -> today.minus(1, DateTimeUnit.DAY)
            else -> try {
                LocalDate.parse(dateLabel)
            } catch (e: Exception) {
                // An unparseable label is logged and returns before any history is read or
                // changed.
                Napier.e("Failed to parse date '$dateLabel': ${e.message}", tag = "PlayerVM")
                return
            }
        }

        // Compute epoch-ms boundaries for [targetDate 00:00:00, targetDate 23:59:59.999]
        val startOfDay = targetDate.atStartOfDayIn(timeZone).toEpochMilliseconds()
        // Both bounds are inclusive; the end is one millisecond before the next day's start.
        val endOfDay = targetDate.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timeZone)
            .toEpochMilliseconds() - 1L

        // Read the current book from the repository to get the full history list
        val currentDbBook = viewModel.bookRepository.getBook(currentBook.id).getOrNull()
            ?: return

        // Captured before filtering so the log reports the removed count, e.g. 10 events with 7
        // kept logs 3.
        val originalSize = currentDbBook.listeningHistory.size
        val filteredHistory = currentDbBook.listeningHistory.filterNot { event ->
            event.timestamp >= startOfDay && event.timestamp <= endOfDay
        }

        // Rebuild the book with the updated history list
        viewModel.bookRepository.updateFromServer(
            currentDbBook.copy(
                listeningHistory = filteredHistory,
                lastUpdatedAt = todayMs,
            ),
        )

        Napier.i(
            "Deleted ${originalSize - filteredHistory.size} history events for $dateLabel",
            tag = "PlayerVM",
        )

        // Reload so the UI reflects the change immediately
        viewModel.loadHistoryEvents(showSpinner = false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are only logged; the caller never sees them.
        Napier.e("Failed to delete history for date $dateLabel", e, "PlayerVM")
    }
}
