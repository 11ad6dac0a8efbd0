package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.seriesNumberNumeric
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.update

/**
 * Resolves the series / author context for [currentBook]. Populates
 * [PlayerUiState.nextInSeries], [PlayerUiState.localAuthorBooks], and the
 * resolved series/author fields.
 *
 * 1. Fetch the full book record from the local repository.
 * 2. When neither an author id nor a series id is known locally, resolve them
 *    from the remote API (by api id, or by a title search otherwise), and
 *    build an effective book with the resolved author/series.
 * 3. If series is present, look for the next local book by series number;
 *    fall back to [findNextBookInSeriesRemote] when none is found.
 * 4. If series yielded no next book and an author is known, gather other
 *    books by the same author from the local library; with fewer than 3,
 *    supplement them with the author's remote books (capped at 5).
 *
 * Writes the series/author slice of state via `update { it.copy(...) }`,
 * also when the lookup fails.
 */
internal suspend fun PlayerViewModel.prepareSeries(currentBook: Book) {
    // These are declared outside the try so the final state update publishes whatever was resolved
    // before any failure. On an early exception, they stay null or empty.
    var nextBook: Book? = null
    var nextBooks: List<Book> = emptyList()
    var bookAuthorId: Int? = null
    var bookAuthor: String? = null
    var bookSeriesId: Int? = null
    var bookSeries: String? = null

    try {
        // Refetch the full book object
        val fullBook = bookRepository.getBook(currentBook.id).getOrNull() ?: currentBook
        val allBooks = bookRepository.getAllBooks().getOrNull() ?: emptyList()

        bookAuthorId = fullBook.authorId
        bookAuthor = baseAuthorName(fullBook.author)
        bookSeriesId = fullBook.seriesId
        bookSeries = fullBook.series

        Napier.i(
            "book=${fullBook.title} author='${fullBook.author}' series='$bookSeries' seriesNum='${fullBook.seriesNumber}' authorId=$bookAuthorId",
            tag = "PlayerVM-Finish",
        )

        // Use local metadata first, fetch from API only if neither id is known
        if (bookAuthorId == null && bookSeriesId == null) {
            try {
                val remote = if (fullBook.apiId != null) {
                    remoteBookRepository.getBookById(fullBook.apiId)
                } else {
                    // Strip leading digits and spaces (e.g. track numbers) before searching
                    val cleanTitle = fullBook.title.trimStart('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
                    remoteBookRepository.searchBooks(
                        SearchRequest(
                            query = cleanTitle,
                            perPage = 5,
                        ),
                    ).allBooks.firstOrNull { it.title.contains(cleanTitle, true) }
                }
                if (remote != null) {
                    // Each remote value replaces the local one only when it is non-null, so a
                    // locally known author or series name survives a partial remote record.
                    bookAuthorId = remote.authorId ?: bookAuthorId
                    bookAuthor = remote.authorsList?.firstOrNull()?.let { baseAuthorName(it) } ?: bookAuthor
                    bookSeriesId = remote.series?.firstOrNull()?.id ?: bookSeriesId
                    bookSeries = remote.series?.firstOrNull()?.name ?: bookSeries
                    Napier.i("resolved from API: author=$bookAuthor seriesId=$bookSeriesId series=$bookSeries", tag = "PlayerVM-Finish")
                }
            } catch (e: Exception) {
                Napier.w("API metadata resolution failed: ${e.message}", tag = "PlayerVM-Finish")
            }
        }

        // Later lookups, including the series number and both remote fallbacks, see the
        // API-resolved author and series rather than the stored ones.
        val effectiveBook = fullBook.copy(
            author = bookAuthor,
            authorId = bookAuthorId,
            series = bookSeries,
            seriesId = bookSeriesId,
        )
        val effectiveNum = effectiveBook.seriesNumberNumeric

        // Resolve next in series
        if (bookSeries != null && effectiveNum != null) {
            val candidates = allBooks.filter {
                val cn = it.seriesNumberNumeric
                // The current book and anything finished, by flag or by status, are never
                // suggested.
                it.id != fullBook.id &&
                    !it.isFinished &&
                    it.status != BookStatus.Finished &&
                    it.series.equals(bookSeries, ignoreCase = true) &&
                    cn != null && cn > effectiveNum
            }
            // The lowest number above the current one wins. For example, if the current book is 2
            // and the candidates are 3 and 4.5, book 3 is picked.
            nextBook = candidates.sortedBy { it.seriesNumberNumeric ?: Double.MAX_VALUE }.firstOrNull()
            if (nextBook == null) {
                try {
                    nextBook = findNextBookInSeries(effectiveBook)
                } catch (e: Exception) {
                    Napier.w("Remote series lookup failed: ${e.message}", tag = "PlayerVM-Finish")
                }
            }
        }
        Napier.i("nextInSeries: ${nextBook?.title}", tag = "PlayerVM-Finish")

        // Fetch other books by same author as suggestions
        if (nextBook == null && bookAuthor != null) {
            val localAuthorBooks = allBooks.filter {
                it.id != fullBook.id && baseAuthorName(it.author).equals(bookAuthor, ignoreCase = true)
            }
            nextBooks = bestBookPerSeries(localAuthorBooks, fullBook.title)
            Napier.i("localAuthorBooks: ${nextBooks.size}", tag = "PlayerVM-Finish")

            // Supplement with remote author books if we have fewer than 3 local books
            if (nextBooks.size < 3) {
                try {
                    val excluded = emptySet<Int>()
                    val remoteBooks = fetchRemoteAuthorBooks(effectiveBook, allBooks, excluded)
                    val merged = localAuthorBooks + remoteBooks
                    nextBooks = bestBookPerSeries(merged, fullBook.title).take(5)
                    Napier.i("after remote supplement: ${nextBooks.size}", tag = "PlayerVM-Finish")
                } catch (e: Exception) {
                    Napier.w("Remote author lookup failed: ${e.message}", tag = "PlayerVM-Finish")
                }
            }
        }
    } catch (e: Exception) {
        Napier.e("Failed to find suggestions: ${e.message}", e, tag = "PlayerVM-Finish")
    }

    // Update state with all found data
    _uiState.update {
        it.copy(
            nextBookInSeries = nextBook,
            authorBooksForContinuation = nextBooks.take(5),
            finishedBookAuthorId = bookAuthorId,
            finishedBookAuthorName = bookAuthor,
            finishedBookSeriesId = bookSeriesId,
            finishedBookSeriesName = bookSeries,
            showContinueSeriesPrompt = true,
        )
    }
}
