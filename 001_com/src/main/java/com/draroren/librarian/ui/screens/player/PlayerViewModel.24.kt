package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.util.UserErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds player screen state in _uiState. Each bookmark operation runs on Dispatchers.Default and
 * replaces the whole state with a copy.
 */
class PlayerViewModel(
    private val bookRepository: BookRepository
) : ViewModel(), PlayerCommandHandler {

    private val _uiState = MutableStateFlow(PlayerUiState())

    private fun loadBookmarks() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)
                val existingBook = _uiState.value.playbackInfo.book ?: return@launch

                val bookResult = bookRepository.getBook(existingBook.id)
                // If the repository call fails, the cached book is used so the list still reflects
                // what is already loaded.
                val refreshedBook = bookResult.getOrNull() ?: existingBook

                // The numeric id is the hash of the string id. stringId keeps the original, which
                // delete and update pass to the repository.
                val bookmarks = refreshedBook.bookmarks.map { info ->
                    Bookmark(
                        id = info.id.hashCode(),
                        bookId = refreshedBook.id,
                        positionMs = info.positionMs,
                        title = info.title,
                        note = info.note,
                        isAuto = info.isAuto,
                        createdAt = info.createdAt,
                        chapterIndex = info.chapterIndex,
                        chapterTitle = info.chapterTitle,
                        stringId = info.id
                    )
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    playbackInfo = _uiState.value.playbackInfo.copy(book = refreshedBook),
                    bookmarks = bookmarks
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = UserErrors.message(e))
            }
        }
    }

    /**
     * Delete a bookmark
     */
    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch(Dispatchers.Default) {
            val book = _uiState.value.playbackInfo.book ?: return@launch
            // A bookmark without a stringId cannot be addressed in the repository, so it is
            // skipped without showing a message.
            val bookmarkId = bookmark.stringId ?: return@launch
            try {
                val result = bookRepository.removeBookmark(book.id, bookmarkId)

                if (result.isSuccess) {
                    // Refresh bookmarks
                    loadBookmarks()
                    // The confirmation is shown through the same error field the screen uses for
                    // failures.
                    _uiState.value = _uiState.value.copy(error = "Bookmark deleted")

                    // Queue event for sync
                    eventSyncManager?.queueBookmarkDelete(
                        bookId = book.id,
                        positionMs = bookmark.positionMs,
                        bookmarkId = bookmarkId,
                        bookPath = book.contentPath,
                        bookRef = book
                    )
                } else {
                    _uiState.value = _uiState.value.copy(error = UserErrors.message(result.exceptionOrNull()))
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = UserErrors.message(e))
            }
        }
    }

    /**
     * Update a bookmark
     */
    fun updateBookmark(bookmark: Bookmark, title: String, note: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val book = _uiState.value.playbackInfo.book ?: return@launch
            val bookmarkId = bookmark.stringId ?: return@launch
            try {
                val result = bookRepository.updateBookmark(
                    bookId = book.id,
                    bookmarkId = bookmarkId,
                    title = title,
                    note = note.ifBlank { null }
                )

                if (result.isSuccess) {
                    // Refresh bookmarks
                    loadBookmarks()
                    _uiState.value = _uiState.value.copy(error = "Bookmark updated")
                } else {
                    _uiState.value = _uiState.value.copy(error = UserErrors.message(result.exceptionOrNull()))
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = UserErrors.message(e))
            }
        }
    }

}
