package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository as RemoteBookRepository
import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.cover.CoverSearchOption
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val bookRepository: BookRepository,
    private val remoteBookRepository: RemoteBookRepository,
    private val coverLookupService: CoverLookupService,
    private val fileOperations: PlatformFileOperations
) : ViewModel() {

    private val _uiState = MutableStateFlow(LibraryUiState())
    private suspend fun saveCoverBytes(book: Book, bytes: ByteArray) {
        val contentPath = book.contentPath
        // With no content path there is nowhere to write, so nothing is saved and the book record
        // stays unchanged.
        if (contentPath.isNullOrBlank()) {
            Napier.w("No contentPath for book ${book.id}, cannot save cover", tag = "LibraryViewModel")
            return
        }
        val coverFileName = "cover.jpg"
        // Trailing slashes are trimmed so the join has exactly one separator: "books/42/" becomes
        // "books/42/cover.jpg". The stored coverPath is this joined string.
        val relativeCoverPath = contentPath.trimEnd('/') + "/" + coverFileName

        // The file is written before the record is updated. If the write throws, coverPath is
        // never set to a missing file.
        fileOperations.writeFile(contentPath, coverFileName, bytes)

        val updatedBook = book.copy(
            coverPath = relativeCoverPath,
            updatedAt = PlatformTime.currentTimeMillis()
        )
        bookRepository.updateFromServer(updatedBook)
        Napier.i("Saved cover for '${book.title}' -> $relativeCoverPath", tag = "LibraryViewModel")
    }

    /**
     * Auto-refresh covers for books missing them by fetching from the API.
     * Only processes books that have an apiId.
     */
    fun refreshMissingCoversFromApi() {
        viewModelScope.launch {
            val books = _uiState.value.books
            // This works from the books in the UI state at launch time. Books without an apiId are
            // skipped because the API lookup needs one.
            val needsCover = books.filter { it.apiId != null && coverLookupService.needsCover(it) }
            if (needsCover.isEmpty()) return@launch

            Napier.i("Auto-refreshing covers for ${needsCover.size} books from API", tag = "LibraryViewModel")
            for (book in needsCover) {
                // Each book has its own try, so one failed fetch or save is logged and the loop
                // moves on to the next book.
                try {
                    val result = coverLookupService.fetchCoverFromApi(book)
                    if (result != null) {
                        saveCoverBytes(book, result.bytes)
                    }
                } catch (e: Exception) {
                    Napier.w("Auto cover refresh failed for ${book.title}: ${e.message}", tag = "LibraryViewModel")
                }
            }
        }
    }

    fun getCoverSearchOptions(book: Book): List<CoverSearchOption> {
        return coverLookupService.buildSearchUrls(book)
    }

    fun bookNeedsCover(book: Book): Boolean = coverLookupService.needsCover(book)

    fun syncBookProgress(book: Book) {
        viewModelScope.launch {
            bookRepository.syncProgress(book)
        }
    }

    fun syncAllProgress() {
        viewModelScope.launch {
            bookRepository.syncAllProgress()
        }
    }

    fun updateBookStatus(book: Book, newStatus: BookStatus) {
        viewModelScope.launch {
            bookRepository.updateStatus(book.id, newStatus)
        }
    }

    fun updateMatch(bookId: Int, apiId: Int?, isDismissed: Boolean) {
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine still cancels. Any other failure is only
            // logged.
            runCatching { bookRepository.updateMatch(bookId, apiId, isDismissed) }
                .onFailure { cause ->
                    if (cause is CancellationException) throw cause
                    Napier.e("updateMatch failed: ${cause.message}", cause, tag = "LibraryViewModel")
                }
        }
    }

    /**
     * Search the remote server for books matching the query.
     * Returns results as local Book domain models, or an empty list on failure.
     */
    suspend fun searchRemoteBooks(query: String): List<Book> {
        return try {
            // Only the first page of up to 10 results is fetched.
            val request = SearchRequest(query = query, page = 1, pageSize = 10)
            val response = remoteBookRepository.searchBooks(request)
            response.allBooks.map { it.toDomainModel() }
        } catch (e: Exception) {
            Napier.w("Remote search failed: ${e.message}")
            emptyList()
        }
    }

    fun cycleBookStatus(book: Book) {
        // Repeated taps cycle NotStarted → Reading → Finished → NotStarted.
        val nextStatus = when (book.status) {
            BookStatus.NotStarted -> BookStatus.Reading
            BookStatus.Reading -> BookStatus.Finished
            BookStatus.Finished -> BookStatus.NotStarted
        }
        updateBookStatus(book, nextStatus)
    }

    companion object

}
