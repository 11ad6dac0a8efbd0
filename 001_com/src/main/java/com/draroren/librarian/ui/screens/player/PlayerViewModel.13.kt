package com.draroren.librarian.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.audio.PlayerCommandHandler
import com.draroren.librarian.domain.metadata.PlatformMetadataExtractor
import com.draroren.librarian.domain.metadata.SharedMetadataExtractor
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.isFileNotFound
import com.draroren.librarian.util.isPermissionDenied
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.filesystem.LibraryPaths
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for playback logic and state management.
 */
class PlayerViewModel(
    internal val settingsManager: SettingsManager,
    internal val bookRepository: BookRepository,
    private val sharedMetadataExtractor: SharedMetadataExtractor,
    private val platformMetadataExtractor: PlatformMetadataExtractor,
) : ViewModel(), PlayerCommandHandler {

    /** Backing MutableStateFlow for UI state. */
    internal val _uiState = MutableStateFlow(PlayerUiState())

    /**
     * Load a book from a local directory.
     * Extracts metadata from the directory, merges it with any stored book,
     * starts loading it for playback and persists it in the background.
     *
     * @param directoryPath Path of the book's directory
     */
    fun loadBookFromDirectory(directoryPath: String) {
        viewModelScope.launch {
            // Only the error fields are reset here; the rest of the current UI state stays until
            // the new book is loaded or the load fails.
            _uiState.value = _uiState.value.copy(error = null, errorDetail = null)

            try {
                // Takes a one-time snapshot of the settings; later changes to the library path do
                // not affect this load.
                val settings = settingsManager.getSettings().first()
                val libraryRoot = settings.localLibraryPath

                // Use shared utility for consistent ID generation
                val bookId = LibraryPaths.bookIdForPath(libraryRoot, directoryPath)

                Napier.d("Generated book ID $bookId for path: $directoryPath", tag = "PlayerVM")

                // Check if book is already in repository
                val existingBook = bookRepository.getBook(bookId).getOrNull()

                // Extract metadata from the directory
                val extractedMetadata = sharedMetadataExtractor.extractMetadata(directoryPath, platformMetadataExtractor)

                // The prefix is checked in order: an absolute path or file URI is kept, anything
                // starting with "http" (including "https") gives no local path, and any other
                // value is treated as a name inside the book folder. For example, "cover.jpg" in
                // "/books/Dune" becomes "/books/Dune/cover.jpg". A remote cover replaces a
                // previously stored local cover path with null.
                val persistentCoverPath = when {
                    extractedMetadata.coverUrl != null -> {
                        // Absolute path or file URI: use as is
                        if (extractedMetadata.coverUrl.startsWith("/")) {
                            extractedMetadata.coverUrl
                        } else if (extractedMetadata.coverUrl.startsWith("file:")) {
                            extractedMetadata.coverUrl
                        } else if (extractedMetadata.coverUrl.startsWith("http")) {
                            // Remote URLs are not stored as a local cover path
                            null
                        } else {
                            // Fallback: Assume it's a relative name in this folder
                            "$directoryPath/${extractedMetadata.coverUrl}"
                        }
                    }
                    // No cover extracted: keep the existing book's local cover
                    else -> {
                        // Null for a book seen for the first time.
                        existingBook?.localCoverPath
                    }
                }

                // Only remote cover URLs are kept as coverUrl
                var book = existingBook ?: Book(
                    id = bookId,
                    title = extractedMetadata.title ?: directoryPath.substringAfterLast('/').ifBlank {
                        "Local Audio"
                    },
                    author = extractedMetadata.author,
                    narrator = extractedMetadata.narrator,
                    series = extractedMetadata.series,
                    seriesId = null,
                    seriesNumber = extractedMetadata.seriesNumber,
                    genres = extractedMetadata.genres,
                    description = extractedMetadata.description,
                    duration = extractedMetadata.duration,
                    rating = extractedMetadata.rating,
                    publishedYear = extractedMetadata.publishedYear,
                    coverUrl = extractedMetadata.coverUrl?.takeIf { it.startsWith("http") } ?: "",
                    audioUrl = "",
                    fileSize = null,
                    storagePath = ""
                )

                // Prefer non-null extracted values, fall back to the stored ones
                book = book.copy(
                    title = extractedMetadata.title ?: book.title,
                    author = extractedMetadata.author ?: book.author,
                    narrator = extractedMetadata.narrator ?: book.narrator,
                    series = extractedMetadata.series ?: book.series,
                    seriesNumber = extractedMetadata.seriesNumber ?: book.seriesNumber,
                    genres = extractedMetadata.genres.takeIf { it.isNotEmpty() } ?: book.genres,
                    description = extractedMetadata.description ?: book.description,
                    duration = extractedMetadata.duration ?: book.duration,
                    rating = extractedMetadata.rating ?: book.rating,
                    publishedYear = extractedMetadata.publishedYear ?: book.publishedYear,
                    coverUrl = extractedMetadata.coverUrl?.takeIf { it.startsWith("http") } ?: book.coverUrl,
                    isLocal = true,
                    localPath = directoryPath,
                    localCoverPath = persistentCoverPath
                )

                // Playback loading starts before the book is saved, so storage latency does not
                // delay it.
                loadBook(book)

                // Persist in background without blocking playback
                viewModelScope.launch {
                    // This runs as a separate coroutine of viewModelScope, so a failure while
                    // persisting never reaches the catch below and does not set a player error.
                    persistLoadedBook(book, directoryPath)
                }
            } catch (e: Exception) {
                // Map the exception to a user-facing error
                val errorInfo = when {
                    // The first matching branch wins, so an exception that is both a missing file
                    // and a permission failure is reported as a missing file. This is the only
                    // case marked non-recoverable.
                    e.isFileNotFound() -> PlayerError(
                        message = getString("player_error_audio_file_not_found"),
                        severity = ErrorSeverity.ERROR,
                        isRecoverable = false,
                        errorCode = "FILE_NOT_FOUND"
                    )
                    e.isPermissionDenied() -> PlayerError(
                        message = getString("player_error_permission_denied"),
                        severity = ErrorSeverity.ERROR,
                        isRecoverable = true,
                        errorCode = "PERMISSION_DENIED"
                    )
                    else -> PlayerError(
                        message = UserErrors.message(e),
                        severity = ErrorSeverity.ERROR,
                        isRecoverable = true,
                        errorCode = "LOAD_FAILED"
                    )
                }

                // The book is cleared together with the loading flags, so the UI does not keep
                // showing a half-loaded or previous book next to the error.
                _uiState.update {
                    it.copy(
                        book = null,
                        isLoadingDetails = false,
                        error = errorInfo.message,
                        errorDetail = errorInfo,
                        loadingMessage = null
                    )
                }
                Napier.e("Error loading book from directory: ${e.message}", e, tag = "PlayerVM")
            }
        }
    }

    /**
     * Get list of all library books.
     */
    suspend fun getLibraryBooks(): List<Book> {
        // A repository failure also gives an empty list, so callers cannot tell a failed read from
        // an empty library.
        return bookRepository.getAllBooks().getOrNull() ?: emptyList()
    }

}
