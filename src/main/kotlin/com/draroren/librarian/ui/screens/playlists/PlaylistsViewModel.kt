/*
 * Holds the state for a playlist list screen and a playlist detail screen as two StateFlows.
 * Remote playlists come from BookApi, local notes from PlaylistNoteRepository, and read status and
 * catalog search from BookRepository. Each public action either writes the state directly or
 * launches in viewModelScope and writes a new copy of one state object, so the UI only observes
 * state and calls these methods. The list loads on creation, while the detail state stays empty
 * until loadPlaylistDetail is called with an id. Create, delete, add and remove call the API and
 * then trigger a fresh load, whereas toggleItemRead edits state first and rolls back on failure.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.AddBookToPlaylistRequest
import com.draroren.librarian.data.remote.dto.CreatePlaylistRequest
import com.draroren.librarian.data.remote.dto.PlaylistItemDto
import com.draroren.librarian.data.remote.dto.SearchRequest
import com.draroren.librarian.data.repository.BookRepository
import com.draroren.librarian.data.repository.PlaylistNoteRepository
import com.draroren.librarian.domain.mapper.toDomainModel
import com.draroren.librarian.domain.model.PlaylistNote
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlaylistsViewModel(
    private val bookApi: BookApi,
    private val bookRepository: BookRepository,
    private val playlistNoteRepository: PlaylistNoteRepository,
) : ViewModel() {

    /**
     * Only this class writes the list state; uiState exposes it read-only.
     */
    private val _uiState = MutableStateFlow(PlaylistsUiState())
    val uiState: StateFlow<PlaylistsUiState> = _uiState

    /**
     * Holds one playlist at a time: each load replaces playlist, items and notes, but the catalog
     * search fields are kept.
     */
    private val _detailState = MutableStateFlow(PlaylistDetailUiState())
    val detailState: StateFlow<PlaylistDetailUiState> = _detailState

    /**
     * The pending or running catalog search, kept so that a new keystroke or clearCatalogSearch
     * can cancel it.
     */
    private var catalogSearchJob: Job? = null

    init {
        loadPlaylists()
    }

    fun loadPlaylists() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val result = bookApi.getPlaylists()
            val response = result.getOrNull()
            // A failed request leaves an empty list, sets the error and clears isLoading.
            _uiState.value = _uiState.value.copy(
                playlists = response?.playlists ?: emptyList(),
                isLoading = false,
                error = result.exceptionOrNull()?.let { UserErrors.message(it) },
            )
        }
    }

    /**
     * On failure, playlist becomes null and items empty, but notes are still read from the local
     * repository, so stored notes show even when the request fails.
     */
    fun loadPlaylistDetail(playlistId: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isLoading = true, error = null)
            val result = bookApi.getPlaylist(playlistId)
            val response = result.getOrNull()
            _detailState.value = _detailState.value.copy(
                playlist = response?.playlist,
                items = response?.items ?: emptyList(),
                notes = playlistNoteRepository.getNotesForPlaylist(playlistId),
                isLoading = false,
                error = result.exceptionOrNull()?.let { UserErrors.message(it) },
            )
        }
    }

    /**
     * Unlike loadPlaylists, a failure keeps the current list, sets no error and toggles
     * isRefreshing instead of isLoading, so existing content stays visible.
     */
    fun refreshPlaylistsInBackground() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            val response = bookApi.getPlaylists().getOrNull()
            _uiState.value = _uiState.value.copy(
                playlists = response?.playlists ?: _uiState.value.playlists,
                isRefreshing = false,
            )
        }
    }

    /**
     * A null response keeps the previous playlist and items, but notes are reloaded from the local
     * repository either way.
     */
    fun refreshPlaylistDetailInBackground(playlistId: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isRefreshing = true)
            val response = bookApi.getPlaylist(playlistId).getOrNull()
            _detailState.value = _detailState.value.copy(
                playlist = response?.playlist ?: _detailState.value.playlist,
                items = response?.items ?: _detailState.value.items,
                notes = playlistNoteRepository.getNotesForPlaylist(playlistId),
                isRefreshing = false,
            )
        }
    }

    fun toggleItemRead(item: PlaylistItemDto) {
        // The new value comes from the item passed in, not from current state: for an item with
        // isRead false this sends true, and a rollback restores false.
        val newIsRead = !item.isRead
        viewModelScope.launch {
            // Update local state optimistically first for instant UI feedback
            val currentItems = _detailState.value.items
            // Matching is by bookId, so every entry in the list with that bookId flips together.
            val updatedItems = currentItems.map {
                if (it.bookId == item.bookId) it.copy(isRead = newIsRead) else it
            }
            _detailState.value = _detailState.value.copy(items = updatedItems)

            // If syncing fails, it is logged and the optimistic local change is undone.
            bookRepository.markBookRead(item.bookId, newIsRead)
                .onFailure { error ->
                    Napier.w("Failed to sync read status: ${error.message}", tag = "PlaylistsViewModel")
                    // update applies the rollback to the latest state, so changes written while
                    // the request ran are kept and only this book's flag is reverted.
                    _detailState.update { state ->
                        state.copy(items = state.items.map { if (it.bookId == item.bookId) it.copy(isRead = item.isRead) else it })
                    }
                }
        }
    }

    fun showCreateDialog() {
        _uiState.value = _uiState.value.copy(showCreateDialog = true)
    }

    fun dismissCreateDialog() {
        _uiState.value = _uiState.value.copy(showCreateDialog = false)
    }

    fun createPlaylist(name: String, description: String?) {
        viewModelScope.launch {
            try {
                bookApi.createPlaylist(
                    CreatePlaylistRequest(name = name, description = description?.ifBlank { null })
                )
                // Reached only if the call does not throw; an exception leaves the dialog open and
                // is only logged.
                _uiState.value = _uiState.value.copy(showCreateDialog = false)
                // loadPlaylists launches its own coroutine, so this returns before the list is
                // reloaded.
                loadPlaylists()
            } catch (e: Exception) {
                Napier.e("Failed to create playlist", throwable = e, tag = "PlaylistsViewModel")
            }
        }
    }

    fun deletePlaylist(playlistId: Int) {
        viewModelScope.launch {
            try {
                bookApi.deletePlaylist(playlistId)
                loadPlaylists()
            } catch (e: Exception) {
                Napier.e("Failed to delete playlist", throwable = e, tag = "PlaylistsViewModel")
            }
        }
    }

    fun removeBookFromPlaylist(playlistId: Int, bookId: Int) {
        viewModelScope.launch {
            try {
                bookApi.removeBookFromPlaylist(playlistId, bookId)
                loadPlaylistDetail(playlistId)
            } catch (e: Exception) {
                Napier.e("Failed to remove book from playlist", throwable = e, tag = "PlaylistsViewModel")
            }
        }
    }

    fun addApiBookToPlaylist(playlistId: Int, apiBookId: Int, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                bookApi.addBookToPlaylist(playlistId, AddBookToPlaylistRequest(apiBookId))
                loadPlaylistDetail(playlistId)
                // This fires as soon as the add request returns, before the detail reload launched
                // above has finished.
                onResult(true)
            } catch (e: Exception) {
                Napier.e("Failed to add book to playlist", throwable = e, tag = "PlaylistsViewModel")
                onResult(false)
            }
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    fun addNoteToPlaylist(playlistId: Int, title: String, author: String?, note: String?) {
        viewModelScope.launch {
            val newNote = PlaylistNote(
                Uuid.random().toString(),
                playlistId,
                title,
                author,
                note,
                PlatformTime.currentTimeMillis(),
            )
            playlistNoteRepository.addNote(newNote)
            // Notes are read back from the repository after the write rather than appended in
            // memory.
            _detailState.value = _detailState.value.copy(
                notes = playlistNoteRepository.getNotesForPlaylist(playlistId),
            )
        }
    }

    fun removeNoteFromPlaylist(playlistId: Int, noteId: String) {
        viewModelScope.launch {
            playlistNoteRepository.removeNote(noteId)
            _detailState.value = _detailState.value.copy(
                notes = playlistNoteRepository.getNotesForPlaylist(playlistId),
            )
        }
    }

    fun updateCatalogSearchQuery(query: String) {
        // The query is stored before any debounce, so the text field reflects each keystroke at
        // once.
        _detailState.value = _detailState.value.copy(catalogSearchQuery = query)
        // Cancelling the previous job means only the last query typed within 400 ms is searched:
        // typing "ab" then "abc" 200 ms apart cancels the "ab" search during its delay.
        catalogSearchJob?.cancel()
        if (query.isBlank()) {
            // A blank query clears the results and starts no search.
            _detailState.value = _detailState.value.copy(catalogSearchResults = emptyList(), isCatalogSearchLoading = false)
            return
        }
        catalogSearchJob = viewModelScope.launch {
            // Debounce typing before hitting the catalog
            delay(400)
            _detailState.value = _detailState.value.copy(isCatalogSearchLoading = true)
            try {
                val results = bookRepository.searchBooks(SearchRequest(query = query))
                _detailState.value = _detailState.value.copy(
                    catalogSearchResults = results.allBooks.map { it.toDomainModel() },
                    isCatalogSearchLoading = false,
                )
            } catch (e: Exception) {
                Napier.e("Catalog search failed", throwable = e, tag = "PlaylistsViewModel")
                // On failure the previous results stay in place and only the loading flag is
                // cleared.
                _detailState.value = _detailState.value.copy(isCatalogSearchLoading = false)
            }
        }
    }

    fun clearCatalogSearch() {
        // Cancels any pending search so it cannot refill the results after they are cleared.
        catalogSearchJob?.cancel()
        _detailState.value = _detailState.value.copy(
            catalogSearchQuery = "",
            catalogSearchResults = emptyList(),
            isCatalogSearchLoading = false,
        )
    }
}
