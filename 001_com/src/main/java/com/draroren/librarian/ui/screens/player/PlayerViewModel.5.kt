package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.getSeriesNumberNumeric
import com.draroren.librarian.domain.repository.BookRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository

class PlayerViewModel(
    private val bookRepository: BookRepository,
    private val remoteBookRepository: RemoteBookRepository
) : ViewModel(), PlayerCommandHandler {

    // ── Series continuation ──────────────────────────────────────────────────────

    private suspend fun findNextBookInSeries(currentBook: Book): Book? {
        // Without a series ID or a numeric sequence number there is no next book, so this returns
        // null.
        val seriesId = currentBook.seriesId ?: return null
        val currentSeqNum = currentBook.getSeriesNumberNumeric() ?: return null

        // Fetch all books in the series from the server
        val response = remoteBookRepository.getBooksBySeries(seriesId, 1, 100)
        // A failed local lookup counts as not downloaded.
        return response.allBooks
            .map { dto ->
                Book(
                    id = dto.id,
                    title = dto.title,
                    author = dto.authorsList?.firstOrNull(),
                    authorId = dto.authorId,
                    narrator = dto.narrator?.firstOrNull(),
                    series = dto.series?.firstOrNull()?.name,
                    seriesId = dto.series?.firstOrNull()?.id,
                    seriesSequence = dto.series?.firstOrNull()?.seriesNumber,
                    genres = dto.genresList ?: emptyList(),
                    description = dto.description,
                    year = dto.year,
                    coverUrl = dto.coverUrl ?: "",
                    ebookFormat = "",
                    totalSize = dto.totalSize?.toLong(),
                    createdAt = dto.createdAt ?: "",
                    isDownloaded = bookRepository.getBook(dto.id).getOrNull()?.isDownloaded ?: false
                )
            }
            .filter { book ->
                val seqNum = book.getSeriesNumberNumeric()
                // Strictly greater skips the current book and any duplicate number, and books
                // without a numeric sequence drop out; with the current book at 2 and others at 1,
                // 2.5 and 3, the pick is 2.5.
                seqNum != null && seqNum > currentSeqNum
            }
            .minByOrNull { it.getSeriesNumberNumeric() ?: Double.MAX_VALUE }
    }

    private fun prepareSeriesContinuation(currentBook: Book) {
        gatherCompletionSummary(currentBook.id)

        // Preparation runs on Dispatchers.Default and is cancelled when viewModelScope is cleared.
        viewModelScope.launch(Dispatchers.Default) {
            runSeriesPreparation(currentBook, this@PlayerViewModel)
        }
    }

}
