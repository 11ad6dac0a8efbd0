/*
 * Asks the API for a custom book_completion listening goal covering the given book, from today in
 * the device's time zone to the chosen finish date. The outcome is reported through the view
 * model's two goal flows.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.data.remote.dto.CreateListeningGoalRequest
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal suspend fun BookDetailsViewModel.createBookCompletionGoal(
    remainingMs: Long,
    book: Book,
    finishDate: LocalDate
) {
    val today = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis())
        .toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Whole minutes are rounded down, with a floor of 1. For example, 90,000 ms gives 1, and
    // 30,000 ms gives 0, which is raised to 1.
    val targetMinutes = ((remainingMs / 60_000L).toInt()).coerceAtLeast(1)
    val result = bookApi.createListeningGoal(
        CreateListeningGoalRequest(
            periodType = "custom",
            metric = "book_completion",
            targetMinutes = targetMinutes,
            bookId = book.apiId,
            bookTitle = book.title,
            bookAuthor = book.author,
            startDate = today.toString(),
            endDate = finishDate.toString()
        )
    )
    // Success clears any earlier error; failure keeps the message and sets succeeded to false.
    result
        .onSuccess {
            _goalCreationError.value = null
            _goalCreationSucceeded.value = true
        }
        .onFailure {
            Napier.w("Failed to create book completion goal", it, "BookDetailsViewModel")
            _goalCreationError.value = it.message
            _goalCreationSucceeded.value = false
        }
}
