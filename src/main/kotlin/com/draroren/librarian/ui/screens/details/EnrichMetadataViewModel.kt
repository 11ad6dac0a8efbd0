/*
 * Drives a metadata lookup screen: search asks the Google Books provider for matches and publishes
 * them, a loading flag and an error message as state flows. applyMetadata merges a chosen match
 * into a book and saves it through the repository. Each search cancels the one before it, and a
 * generation counter lets only the newest search write state.
 */
package com.draroren.librarian.ui.screens.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.metadata.GoogleBooksMetadataProvider
import com.draroren.librarian.domain.metadata.GoogleBooksResult
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EnrichMetadataViewModel(
    private val provider: GoogleBooksMetadataProvider,
    private val bookRepository: BookRepository,
) : ViewModel() {

    private val _results = MutableStateFlow<List<GoogleBooksResult>>(emptyList())
    val results: StateFlow<List<GoogleBooksResult>> = _results.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var searchJob: Job? = null
    /**
     * Each search bumps this counter and keeps its own copy of the value; a search writes state
     * only while the two still match, so a superseded search changes nothing.
     */
    private var searchGeneration = 0

    fun search(title: String, author: String?) {
        searchJob?.cancel()
        val generation = ++searchGeneration
        searchJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // Old matches are cleared so none show while the new query runs.
            _results.value = emptyList()
            try {
                val found = provider.searchByTitleAuthor(title, author)
                if (generation == searchGeneration) _results.value = found
            } catch (e: Exception) {
                // Cancelling an older search also lands in this catch, but the generation check
                // keeps that search from showing an error.
                if (generation == searchGeneration) {
                    _error.value = "Could not reach Google Books. Check your internet connection."
                }
            } finally {
                if (generation == searchGeneration) _isLoading.value = false
            }
        }
    }

    suspend fun applyMetadata(book: Book, result: GoogleBooksResult): Result<Unit> {
        val updated = book.copy(
            title = result.title,
            author = result.authors.firstOrNull() ?: book.author,
            description = result.description ?: book.description,
            coverUrl = result.coverUrl ?: book.coverUrl,
        )
        return bookRepository.updateBookLocally(updated)
    }
}
