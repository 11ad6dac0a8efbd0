package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.cover.CoverLookupService
import com.draroren.librarian.domain.metadata.BackgroundMetadataWorker
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.util.ViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryViewModel constructor(
    private val metadataWorker: BackgroundMetadataWorker,
    private val coverLookupService: CoverLookupService,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LibraryUiState())

    /**
     * Works on a snapshot of the books in the UI state at launch time, so books added later are
     * not picked up until this is called again.
     */
    fun generateMissingMetadata() {
        viewModelScope.launch {
            try {
                Napier.i(
                    message = "Starting background metadata generation",
                    tag = "LibraryViewModel",
                )

                // Find all books without lastScannedAt (metadata not yet generated)
                val booksWithoutMetadata =
                    _uiState.value.books
                        .filter { it.contentPath != null && it.lastScannedAt == null }

                if (booksWithoutMetadata.isEmpty()) {
                    Napier.i(
                        message = "No books missing metadata",
                        tag = "LibraryViewModel",
                    )
                    return@launch
                }

                Napier.i(
                    message = "Found ${booksWithoutMetadata.size} books without metadata",
                    tag = "LibraryViewModel",
                )

                // The filter already drops null paths; the let only narrows the type so each
                // Triple holds a non-null path.
                val books =
                    booksWithoutMetadata.mapNotNull { book ->
                        book.contentPath?.let { contentPath ->
                            Triple(book.id, contentPath, book.title)
                        }
                    }

                // Any exception from queueing is logged and not rethrown, so callers get no
                // failure signal.
                metadataWorker.queueBooks(books)
            } catch (e: Exception) {
                Napier.e(
                    message = "Error generating missing metadata: ${e.message}",
                    throwable = e,
                    tag = "LibraryViewModel",
                )
            }
        }
    }

    fun resyncBookMetadata(book: Book) {
        viewModelScope.launch {
            resyncBookMetadataWork(book, this@LibraryViewModel)
        }
    }

    fun pullBookFromServer(book: Book) {
        viewModelScope.launch {
            pullBookFromServerWork(book, this@LibraryViewModel)
        }
    }
    // --- Cover lookup ---

    private val _coverLookupInProgress = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Ids of books with a cover lookup or download running, which the UI can observe.
     */
    val coverLookupInProgress: StateFlow<Set<Int>> = _coverLookupInProgress

    fun fetchCoverFromApi(
        book: Book,
        onResult: ((Boolean) -> Unit) = {},
    ) {
        viewModelScope.launch {
            // The id is added before the try, so the finally can always remove it.
            _coverLookupInProgress.update { it + book.id }
            try {
                val coverBytes =
                    coverLookupService.fetchCoverFromApi(book)
                        ?: run {
                            onResult(false)
                            // Returning here still runs the finally, so the id is cleared on the
                            // not-found path too.
                            return@launch
                        }
                saveCoverBytes(book, coverBytes.bytes)
                // Success is reported only after the bytes are saved; if saving throws, the catch
                // reports false instead.
                onResult(true)
            } catch (e: Exception) {
                Napier.e(
                    message = "Failed to fetch cover from API for ${book.title}: ${e.message}",
                    throwable = e,
                    tag = "LibraryViewModel",
                )
                onResult(false)
            } finally {
                // Runs on success, null result and exception alike, so the id never stays in the
                // set.
                _coverLookupInProgress.update { it - book.id }
            }
        }
    }

    fun downloadCoverFromUrl(
        book: Book,
        imageUrl: String,
        onResult: ((Boolean) -> Unit) = {},
    ) {
        viewModelScope.launch {
            _coverLookupInProgress.update { it + book.id }
            try {
                val coverBytes =
                    coverLookupService.downloadFromUrl(imageUrl)
                        ?: run {
                            Napier.w(
                                message = "Failed to download cover from URL: $imageUrl",
                                tag = "LibraryViewModel",
                            )
                            onResult(false)
                            return@launch
                        }
                saveCoverBytes(book, coverBytes.bytes)
                onResult(true)
            } catch (e: Exception) {
                Napier.e(
                    message = "Failed to download cover from URL: ${e.message}",
                    throwable = e,
                    tag = "LibraryViewModel",
                )
                onResult(false)
            } finally {
                _coverLookupInProgress.update { it - book.id }
            }
        }
    }

}
