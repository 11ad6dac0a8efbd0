package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.data.remote.dto.BookDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.seriesNumberNumeric
import com.draroren.librarian.domain.repository.BookRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val controller: PlayerController,
    private val bookRepository: BookRepository,
    private val remoteBookRepository: RemoteBookRepository,
    private val authRepository: AuthRepository,
    val gestureSettings: GestureSettings,
    private val autoDownloadManager: AutoDownloadManager,
    private val downloadManager: DownloadManager,
    private val offlineSyncQueue: OfflineSyncQueue
) : ViewModel(), PlayerCommandHandler {

    /** Search remote API for the next incomplete book in the same series. */
    private suspend fun findNextBookInSeriesRemote(currentBook: Book, localBooks: List<Book>): Book? {
        // Without a numeric position there is nothing to compare against.
        val currentSeq = currentBook.seriesNumberNumeric ?: return null
        val localApiIds = localBooks.mapNotNull { it.apiId }.toSet()
        val localFinishedApiIds = localBooks
            .filter { it.isFinished || it.status == BookStatus.Finished }
            .mapNotNull { it.apiId }.toSet()
        // Lower-cased series name -> series numbers present locally
        val localSeriesNumbers = localBooks.mapNotNull { b ->
            val key = b.series?.lowercase() ?: return@mapNotNull null
            val num = b.seriesNumberNumeric ?: return@mapNotNull null
            key to num
        }.groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
        val localFinishedSeriesNumbers = localBooks
            .filter { it.isFinished || it.status == BookStatus.Finished }
            .mapNotNull { b ->
                val key = b.series?.lowercase() ?: return@mapNotNull null
                val num = b.seriesNumberNumeric ?: return@mapNotNull null
                key to num
            }.groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }

        // Prefer the series id; otherwise search by series name and keep only exact name matches.
        val remoteBooks = when {
            // Only the first page of up to 100 books is checked, so later entries in a longer
            // series are never offered.
            currentBook.seriesId != null ->
                remoteBookRepository.getBooksBySeries(currentBook.seriesId, 1, 100).allBooks
            // A name search can return other series, so a result is kept only if one of its series
            // names matches exactly, ignoring case; the filters below read the entry for this
            // series, or its first entry when none matches.
            currentBook.series?.isNotBlank() == true -> {
                val seriesName = currentBook.series
                remoteBookRepository.searchBooks(SearchRequest(q = seriesName, limit = 100))
                    .allBooks
                    .filter { dto ->
                        dto.series?.any { s -> s.name?.equals(seriesName, ignoreCase = true) == true } == true
                    }
            }
            else -> return null
        }

        // A book's entry for this series, or its first entry when none matches.
        fun BookDto.entryForThisSeries() = series?.firstOrNull { s ->
            if (currentBook.seriesId != null) s.id == currentBook.seriesId
            else s.name?.equals(currentBook.series, ignoreCase = true) == true
        } ?: series?.firstOrNull()

        // Picks the lowest remaining sequence number; returns null when nothing is left.
        return remoteBooks
            .filter { dto ->
                val entry = dto.entryForThisSeries()
                val seq = entry?.seriesNumber?.toDoubleOrNull() ?: return@filter false
                // Keep only entries whose series number for this series parses and is above the current one,
                // and that are not finished locally, matched by apiId or by lower-cased series
                // name plus number. For example, with current 2, remote 3 and 4, and local 3
                // finished, only 4 is left.
                seq > currentSeq &&
                    dto.id !in localFinishedApiIds &&
                    localFinishedSeriesNumbers[entry?.name?.lowercase()]
                        ?.contains(seq) != true
            }
            .minByOrNull { it.entryForThisSeries()?.seriesNumber?.toDoubleOrNull() ?: Double.MAX_VALUE }
            ?.let { dto ->
                val seriesInfo = dto.entryForThisSeries()
                // A local copy without a matching apiId still counts as owned when the same series
                // name and number exist locally, whatever its status.
                val isOwned = dto.id in localApiIds ||
                    (seriesInfo?.name?.lowercase()?.let { key ->
                        val seq = seriesInfo.seriesNumber?.toDoubleOrNull()
                        seq != null && localSeriesNumbers[key]?.contains(seq) == true
                    } == true)
                // Fields the remote result lacks are left null or set to empty strings.
                Book(
                    id = dto.id,
                    title = dto.title,
                    author = dto.authorsList?.firstOrNull(),
                    authorId = dto.authorId,
                    narrator = dto.narrator?.firstOrNull(),
                    series = seriesInfo?.name,
                    seriesId = seriesInfo?.id,
                    seriesNumber = seriesInfo?.seriesNumber,
                    genres = dto.genresList ?: emptyList(),
                    description = dto.description,
                    durationSeconds = null,
                    chapterCount = null,
                    year = dto.year,
                    coverUrl = dto.coverUrl ?: "",
                    localCoverPath = "",
                    totalSizeBytes = dto.totalSize?.toLong(),
                    createdAt = dto.createdAt ?: "",
                    isOwned = isOwned,
                    apiId = dto.id
                )
            }
    }
}
