/*
 * Loads a book from the repository by id and hands it to the player, or records why it could not.
 * A successful lookup goes through resolvePlayableBook, and a non-null result may get its position
 * replaced by the caller's start position before loadBook runs. Every failure sets both error and
 * playerError on the UI state. The error code and retry flag tell the paths apart: a missing book
 * is not retryable, while repository failures and thrown exceptions are.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

internal suspend fun PlayerViewModel.loadBookByIdSuspend(
    bookId: Int,
    startPositionMs: Long?,
    autoPlay: Boolean
) {
    try {
        Napier.i("Loading book by ID: $bookId, startPosition=$startPositionMs", tag = "PlayerVM")
        val result = bookRepository.getBook(bookId)
        if (result.isSuccess) {
            // Any null from resolvePlayableBook, whatever its cause, falls to the BOOK_NOT_FOUND
            // branch below.
            val book = resolvePlayableBook(result.getOrNull(), bookId)
            if (book != null) {
                Napier.i("Found book in database: id=${book.id}, title=${book.title}, contentPath=${book.contentPath}", tag = "PlayerVM")
                
                // If a start position was provided, update the book object
                val bookWithProgress = if (startPositionMs != null && startPositionMs >= 0) {
                    // Zero is accepted and starts from the beginning. A null or negative start
                    // keeps the stored positionMs.
                    book.copy(positionMs = startPositionMs)
                } else {
                    book
                }
                loadBook(bookWithProgress, autoPlay = autoPlay)
            } else {
                // Book not found in database
                val errorMsg = "Book not found in database for ID: $bookId"
                Napier.e(errorMsg, tag = "PlayerVM")
                _uiState.value = _uiState.value.copy(
                    error = errorMsg,
                    playerError = PlayerError(
                        message = errorMsg,
                        severity = ErrorSeverity.ERROR,
                        isRetryable = false,
                        errorCode = "BOOK_NOT_FOUND"
                    )
                )
            }
        } else {
            // On a failed lookup, the failure's exception is both logged and turned into the
            // user-facing message.
            val errorMsg = UserErrors.message(result.exceptionOrNull())
            Napier.e(errorMsg, result.exceptionOrNull(), tag = "PlayerVM")
            _uiState.value = _uiState.value.copy(
                error = errorMsg,
                playerError = PlayerError(
                    message = errorMsg,
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "DATABASE_ERROR"
                )
            )
        }
    } catch (e: Exception) {
        Napier.e("Exception loading book by ID: ${e.message}", e, tag = "PlayerVM")
        // Thrown exceptions, including any from loadBook, are rated CRITICAL rather than ERROR and
        // shown through the localized load-failure string.
        val loadFailedMessage = getString("player_error_failed_to_load", UserErrors.message(e))
        _uiState.value = _uiState.value.copy(
            error = loadFailedMessage,
            playerError = PlayerError(
                message = loadFailedMessage,
                severity = ErrorSeverity.CRITICAL,
                isRetryable = true,
                errorCode = "EXCEPTION"
            )
        )
    }
}
