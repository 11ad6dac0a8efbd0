package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.FuzzyMatch
import io.github.aakira.napier.Napier
import java.util.Locale
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val bookRepository: BookRepository,
) : ViewModel(), PlayerCommandHandler {

    // Id of the most recent loadBook request.
    private var activeLoadBookRequestId = 0L

    fun switchToBookByFuzzyName(spokenName: String) {
        viewModelScope.launch {
            // If loading the list fails, or no title matches, the request is dropped.
            val books = bookRepository.getAllBooks().getOrNull() ?: return@launch
            val match = FuzzyMatch.bestMatch(spokenName, books) { it.title }
            if (match != null) {
                loadBook(match, autoPlay = true)
            }
        }
    }

    fun loadBook(book: Book, isMetadataRefresh: Boolean = false, autoPlay: Boolean = false) {
        // The id is taken before launching, so each call gets a distinct, higher id than every
        // earlier call, whatever order the coroutines run in.
        val requestId = ++activeLoadBookRequestId
        viewModelScope.launch {
            loadBookSuspend(book, requestId, isMetadataRefresh, autoPlay)
        }
    }

    fun loadBookById(bookId: Int, startPositionMs: Long? = null, autoPlay: Boolean = false) {
        viewModelScope.launch {
            loadBookByIdSuspend(bookId, startPositionMs, autoPlay)
        }
    }

    // Finds a downloaded local copy of the requested book, first by API id, then by title/author.
    private suspend fun resolvePlayableBook(book: Book?, requestedBookId: Int): Book? {
        if (book.isPlayableLocalBook()) return book

        val localBooks = bookRepository.getLocalBooks().getOrNull().orEmpty()

        localBooks.firstOrNull { it.isPlayableLocalBook() && it.apiId == requestedBookId }?.let { return it }

        // A null book has no title/author to match, so null is returned.
        val sourceBook = book ?: return book
        val requestedKey = sourceBook.playbackMatchKey()
        val resolved = localBooks
            .filter { it.isPlayableLocalBook() }
            .firstOrNull { it.playbackMatchKey() == requestedKey }
            ?: return book

        Napier.i(
            "Resolved requested bookId=$requestedBookId to local playable bookId=${resolved.id} via title/author match",
            tag = "PlayerVM",
        )

        // The API id is written back only when the local copy has none and its own id differs from
        // the requested one.
        if (resolved.apiId == null && resolved.id != requestedBookId) {
            bookRepository.updateApiIds(
                bookId = resolved.id,
                apiId = requestedBookId,
                apiAuthorId = sourceBook.authorId,
                apiSeriesId = sourceBook.seriesId,
            )
        }

        return resolved.copy(apiId = resolved.apiId ?: requestedBookId)
    }

    private fun Book?.isPlayableLocalBook(): Boolean =
        this != null && isDownloaded && !contentPath.isNullOrBlank()

    /**
     * A null title or author counts as empty, so such books match only others missing the same
     * field.
     */
    private fun Book.playbackMatchKey(): String =
        "${title.normalizedPlaybackKey()}|${author.normalizedPlaybackKey()}"

    /**
     * Example: "  The   Hobbit " becomes "the hobbit". A null gives "". Locale.ROOT keeps
     * lowercasing the same on every device locale.
     */
    private fun String?.normalizedPlaybackKey(): String =
        orEmpty().trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

}
