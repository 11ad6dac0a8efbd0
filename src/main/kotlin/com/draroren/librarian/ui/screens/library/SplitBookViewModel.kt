/*
 * Drives the screen that splits one book's audio files into several new books. load fetches the
 * book and seeds editable groups from SplitSuggestionHeuristic. updateGroupTitle, addEmptyGroup
 * and moveFile then rewrite the group list inside the single SplitBookState flow, and confirmSplit
 * passes the non-empty groups to LocalLibraryCombiner.split by file name. load must run first,
 * because confirmSplit does nothing until the state holds a book with a content path. Every change
 * replaces the state with a modified copy rather than editing it in place.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.local.LocalLibraryCombiner
import com.draroren.librarian.domain.local.SplitSuggestionHeuristic
import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SplitBookViewModel(
    private val bookId: Int,
    private val bookRepository: BookRepository,
    private val localLibraryCombiner: LocalLibraryCombiner
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(SplitBookState())
    val uiState: StateFlow<SplitBookState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                val book = bookRepository.getBook(bookId).getOrNull()

                // A book needs at least two files to be split
                if (book == null || book.audioFiles.size < 2) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        book = book,
                        groups = emptyList()
                    )
                    return@launch
                }

                val suggestedGroups = SplitSuggestionHeuristic.suggestGroups(book.audioFiles)
                // Suggested groups carry only file names, so any name not found here is dropped
                // from its group, and when two files share a name the later one wins.
                val fileLookup = book.audioFiles.associateBy { it.name }

                val groups = suggestedGroups.map { group ->
                    SplitGroupUi(
                        title = group.title,
                        files = group.fileNames.mapNotNull { fileLookup[it] }
                    )
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    book = book,
                    groups = groups
                )
            } catch (e: Exception) {
                // Any exception thrown while loading or building groups becomes a user message,
                // and book and groups keep their previous values.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = UserErrors.message(e)
                )
            }
        }
    }

    fun updateGroupTitle(groupIndex: Int, title: String) {
        val currentGroups = _uiState.value.groups.toMutableList()
        // An out-of-range index is ignored rather than thrown.
        if (groupIndex !in currentGroups.indices) {
            return
        }
        currentGroups[groupIndex] = currentGroups[groupIndex].copy(title = title)
        _uiState.value = _uiState.value.copy(groups = currentGroups)
    }

    fun addEmptyGroup() {
        val currentGroups = _uiState.value.groups.toMutableList()
        currentGroups.add(
            SplitGroupUi(
                title = getString("split_book_new_book_title"),
                files = emptyList()
            )
        )
        _uiState.value = _uiState.value.copy(groups = currentGroups)
    }

    fun moveFile(file: AudioFileInfo, fromGroupIndex: Int, toGroupIndex: Int) {
        // Each group's file list is copied, so the edits below never touch the lists held by the
        // current state.
        val groups = _uiState.value.groups.map { it.copy(files = it.files.toMutableList()) }.toMutableList()
        if (fromGroupIndex !in groups.indices || toGroupIndex !in groups.indices) {
            return
        }
        // One equal entry is removed from the source and appended to the target; with equal
        // indices, the file simply moves to the end of its group.
        groups[fromGroupIndex] = groups[fromGroupIndex].copy(
            files = groups[fromGroupIndex].files - file
        )
        groups[toGroupIndex] = groups[toGroupIndex].copy(
            files = groups[toGroupIndex].files + file
        )

        // Groups emptied by the move, including unused ones from addEmptyGroup, are dropped, and
        // the full list is kept only if every group is empty.
        val nonEmptyGroups = groups.filter { it.files.isNotEmpty() }.ifEmpty { groups }
        _uiState.value = _uiState.value.copy(groups = nonEmptyGroups)
    }

    fun confirmSplit() {
        // Returns without action if there is no loaded book, no content path, or no group holding
        // files.
        val book = _uiState.value.book ?: return
        val contentPath = book.contentPath ?: return
        val groups = _uiState.value.groups.filter { it.files.isNotEmpty() }
        if (groups.isEmpty()) {
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSubmitting = true, error = null)

            // The combiner works by file name, so only the names are passed on.
            val splitGroups = groups.map { group ->
                LocalLibraryCombiner.SplitGroup(
                    title = group.title,
                    fileNames = group.files.map { it.name }
                )
            }

            // isSubmitting is cleared on both outcomes; success stores the new books, failure only
            // an error message.
            localLibraryCombiner.split(contentPath, splitGroups)
                .fold(
                    onSuccess = { newBooks ->
                        _uiState.value = _uiState.value.copy(
                            isSubmitting = false,
                            splitBooks = newBooks
                        )
                    },
                    onFailure = { error ->
                        _uiState.value = _uiState.value.copy(
                            isSubmitting = false,
                            error = UserErrors.message(error)
                        )
                    }
                )
        }
    }
}
