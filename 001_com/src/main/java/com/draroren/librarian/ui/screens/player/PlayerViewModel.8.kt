package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.seriesNumberNumeric

class PlayerViewModel(
    private val remoteBookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {

    // Drops a parenthesised suffix (e.g. a role) from an author name.
    private fun baseAuthorName(author: String?): String? {
        if (author.isNullOrBlank()) return null
        // The greedy match removes everything from the first "(" to the last ")", so "Name
        // (Editor)" becomes "Name". A name that is only a parenthesised part returns null.
        return author.replace(Regex("\\s*\\(.*\\)\\s*"), "").trim().takeIf { it.isNotEmpty() }
    }

    private suspend fun fetchRemoteAuthorBooks(
        currentBook: Book,
        localBooks: List<Book>,
        exclude: Set<Int>
    ): List<Book> {
        val remoteList = if (currentBook.authorId != null) {
            // Only the first page of up to 50 books is considered.
            val resp = remoteBookRepository.getBooksByAuthor(currentBook.authorId, page = 1, limit = 50)
            resp.allBooks
        } else {
            // Without an author id, a blank or fully parenthesised author name gives an empty list
            // and skips the search.
            val baseName = baseAuthorName(currentBook.author) ?: return emptyList()
            val results = remoteBookRepository.searchBooks(
                com.draroren.librarian.data.remote.dto.SearchRequest(query = baseName, limit = 50)
            )
            // Search hits are kept only when one listed author reduces to the same base name,
            // ignoring case.
            results.allBooks.filter { dto ->
                dto.authorsList?.any { name ->
                    baseAuthorName(name).equals(baseName, ignoreCase = true)
                } == true
            }
        }

        val libraryTitles = localBooks.map { it.title.lowercase() }.toSet()
        val currentTitle = currentBook.title.lowercase()
        val normalizedLibraryIds = localBooks.mapNotNull { it.apiId }.toSet()
        // Local books without a series or a parsable number add nothing, so they never block a
        // remote book.
        val normalizedLibrarySeriesNumerics = localBooks.mapNotNull { b ->
            val sn = b.series?.lowercase()
            val n = sn?.let { b.seriesNumberNumeric }
            if (sn == null || n == null) null else sn to n
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
        val filtered = remoteList.filter { dto ->
            val remoteSeries = dto.series?.firstOrNull()?.name?.lowercase()
            // The number is parsed as a double, so "2" and "2.0" match. An unparsable number skips
            // the series check.
            val remoteNumber = dto.series?.firstOrNull()?.seriesNumber?.toDoubleOrNull()
            dto.title.lowercase() != currentTitle &&
                    // Exclude if we already have a local book with the same title
                    !libraryTitles.contains(dto.title.lowercase()) &&
                    // And also exclude if it belongs to a local series at the same number
                    !(remoteSeries != null && remoteNumber != null &&
                            normalizedLibrarySeriesNumerics[remoteSeries]?.contains(remoteNumber) == true)
        }
        // Books whose id is already local are not removed, only flagged inLibrary.
        return filtered.map { dto ->
            com.draroren.librarian.domain.model.Book(
                id = dto.id,
                apiId = dto.id, // Set apiId to remote ID for remote items
                title = dto.title,
                author = dto.authorsList?.firstOrNull(),
                authorId = dto.authorId,
                narrator = dto.narrator?.firstOrNull(),
                series = dto.series?.firstOrNull()?.name,
                seriesId = dto.series?.firstOrNull()?.id,
                seriesNumber = dto.series?.firstOrNull()?.seriesNumber,
                genresList = dto.genresList ?: emptyList(),
                description = dto.description,
                year = dto.year,
                coverUrl = dto.coverUrl ?: "",
                localFilePath = "",
                totalSize = dto.totalSize?.toLong(),
                createdAt = dto.createdAt ?: "",
                inLibrary = (dto.id in normalizedLibraryIds) ||
                        (dto.series?.firstOrNull()?.name?.lowercase()?.let { sn ->
                            dto.series?.firstOrNull()?.seriesNumber?.toDoubleOrNull()?.let { n ->
                                normalizedLibrarySeriesNumerics[sn]?.contains(n)
                            }
                        } == true)
            )
        }
    }
}
