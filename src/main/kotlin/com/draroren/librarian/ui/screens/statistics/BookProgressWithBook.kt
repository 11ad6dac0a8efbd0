package com.draroren.librarian.ui.screens.statistics

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.domain.model.BookProgress
import kotlinx.serialization.Serializable

/**
 * Display model for a book's progress with associated book details.
 *
 * @property book Book metadata
 * @property progress Listening progress
 * @property localBookId Local database book ID
 * @property remoteBookId Server book ID, if any
 * @property isAvailableLocally Whether the book is available locally
 * @property listeningDays Per-day listening entries
 */
@Serializable
@Immutable
data class BookProgressWithBook(
    val book: BookDto,
    val progress: BookProgress,
    val localBookId: Int,
    val remoteBookId: Int?,
    val isAvailableLocally: Boolean,
    val listeningDays: List<BookListeningDay> = emptyList()
)
