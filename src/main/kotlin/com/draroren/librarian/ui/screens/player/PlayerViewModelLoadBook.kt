/*
 * Runs the background part of loading a book into the player for PlayerViewModel. It first puts
 * the UI into a loading state for the book. When the book is downloaded, it re-scans and re-reads
 * the book from the repository. It then asks audioPlayer to load the book and turns any failure
 * into a PlayerError. On success it loads chapters, applies per-book or default speed, equalizer,
 * voice boost and pitch, clears the loading flag, starts cover extraction and metadata refresh in
 * the given scope on Dispatchers.Default, checks remote progress and plays if autoPlay is set.
 * After each suspending stage, requestId is compared with activeLoadBookRequestId so that a
 * superseded call returns without writing any further state.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.audio.resolveLoadedBookEqualizerSettings
import com.draroren.librarian.audio.resolveLoadedBookPitchSemitones
import com.draroren.librarian.audio.resolveLoadedBookPlaybackSpeed
import com.draroren.librarian.audio.resolveLoadedBookVoiceBoost
import com.draroren.librarian.domain.audio.AudioPlayerError
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ========== PlayerViewModel extension - loadBook background work ==========

/** Body of the coroutine launched by [loadBook]. */
internal suspend fun PlayerViewModel.loadBookWork(
    scope: CoroutineScope,
    book: Book,
    requestId: Long,
    isMetadataRefresh: Boolean,
    autoPlay: Boolean
) {
    // The requestId in this log is the same value that the stale-result checks below compare
    // against activeLoadBookRequestId.
    Napier.i(
        "Loading book id=${book.id}, title='${book.title}', contentPath='${book.contentPath}', localCoverPath='${book.localCoverPath}' (requestId=$requestId)",
        tag = "PlayerVM"
    )
    // Reset basic state
    _uiState.value = _uiState.value.copy(
        playbackInfo = _uiState.value.playbackInfo.copy(
            book = book,
            state = PlaybackState.LOADING,
            currentPositionMs = book.positionMs,
            durationMs = book.durationMs,
            currentChapter = null,
            error = null,
            totalBookPositionMs = book.positionMs,
            totalBookDurationMs = book.durationMs
        ),
        error = null,
        playerError = null,
        lastLoadedBook = book,
        isLoadingBook = true
    )

    // The outer try turns any exception not handled by an inner try into a CRITICAL PlayerError
    // with code EXCEPTION; failures in the scan, chapters and settings steps are only logged and
    // skipped.
    try {
        // Ensure book is in database if downloaded
        val contentPath = book.contentPath
        // Only a downloaded book with a non-null contentPath is scanned; any other book becomes
        // updatedBook unchanged.
        val updatedBook = if (book.isDownloaded && contentPath != null) {
            try {
                // The scan is given only the id and the local content path, with serverBook set to
                // null.
                bookRepository.scanAndImportBook(
                    bookId = book.id,
                    contentPath = contentPath,
                    serverBook = null
                )
                
                // Re-fetch the book after scanning to get updated position and other metadata
                val reFetched = bookRepository.getBook(book.id).getOrNull()
                // If the re-fetch fails or finds nothing, getOrNull yields null and the caller's
                // book is used, so a missing row does not stop the load.
                if (reFetched != null) {
                    Napier.d("Use updated book after scan: pos=${reFetched.positionMs}, chapters=${reFetched.chapters.size}, files=${reFetched.audioFiles.size}", tag = "PlayerVM")
                    reFetched
                } else book
            } catch (e: Exception) {
                // A scan failure is not fatal: the original book is used and loading continues to
                // audioPlayer.loadBook.
                Napier.e("Failed to ensure book in DB: ${e.message}", tag = "PlayerVM")
                book
            }
        } else book

        // A newer loadBook superseded this call while it was awaiting. Discard
        // all resulting state mutations so they cannot clobber the newer load.
        if (requestId != activeLoadBookRequestId) {
            Napier.e(
                "Discarding stale loadBook result for id=${book.id}, title='${book.title}' (requestId=$requestId, superseded by=$activeLoadBookRequestId)",
                tag = "PlayerVM"
            )
            // Returning here skips every later write, including clearing isLoadingBook, and leaves
            // the state to whichever request is now active.
            return
        }

        // Update UI with the refreshed book instance so metadata (chapters/files/position) is correct
        _uiState.update { it.copy(lastLoadedBook = updatedBook) }

        // Log load book event
        analyticsService?.logEvent(
            name = "load_book",
            params = mapOf(
                "book_title" to updatedBook.title.ifBlank { "unknown" }
            )
        )

        // Load book into player
        val result = audioPlayer.loadBook(updatedBook)

        // Re-check after the load returns: if superseded, drop the result.
        if (requestId != activeLoadBookRequestId) {
            Napier.e(
                "Discarding stale audioPlayer.loadBook result for id=${book.id}, title='${book.title}' (requestId=$requestId, superseded by=$activeLoadBookRequestId)",
                tag = "PlayerVM"
            )
            // This guard follows audioPlayer.loadBook, whose suspension is another point where a
            // newer request can replace this one; the player result is dropped without mapping any
            // error.
            return
        }

        if (result.isFailure) {
            val error = result.exceptionOrNull()
            // Each AudioPlayerError subtype maps to a localized message, severity, retry flag and
            // errorCode. Only UnsupportedFormat and NoBookLoaded are not retryable, and
            // NoBookLoaded is the only WARNING. Any other exception, or a null one, falls to
            // GENERAL_ERROR.
            val playerError = when (error) {
                is AudioPlayerError.FileNotFound -> PlayerError(
                    message = getString("player_error_file_not_found"),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "FILE_NOT_FOUND"
                )
                is AudioPlayerError.FilesMissing -> PlayerError(
                    message = getString("player_error_files_missing"),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "FILES_MISSING"
                )
                is AudioPlayerError.UnsupportedFormat -> PlayerError(
                    message = getString("player_error_unsupported_format"),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = false,
                    errorCode = "UNSUPPORTED_FORMAT"
                )
                is AudioPlayerError.PlaybackError -> {
                    // Check for source error specifically
                    val isSourceError = error.message?.contains("Source error", ignoreCase = true) == true
                    // Example: a PlaybackError whose message contains "source error" in any letter
                    // case yields SOURCE_ERROR with the fixed player_source_error text. Any other
                    // message, or a null message, yields PLAYBACK_ERROR with
                    // UserErrors.message(error) filled into the text.
                    PlayerError(
                        message = if (isSourceError) getString("player_source_error") else getString("player_error_playback", UserErrors.message(error)),
                        severity = ErrorSeverity.ERROR,
                        isRetryable = true,
                        errorCode = if (isSourceError) "SOURCE_ERROR" else "PLAYBACK_ERROR"
                    )
                }
                is AudioPlayerError.NoBookLoaded -> PlayerError(
                    message = getString("player_error_no_book_loaded"),
                    severity = ErrorSeverity.WARNING,
                    isRetryable = false,
                    errorCode = "NO_BOOK"
                )
                is AudioPlayerError.UnknownError -> PlayerError(
                    message = getString("player_error_unknown", error.message),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "UNKNOWN"
                )
                else -> PlayerError(
                    message = getString("player_error_failed_to_load", UserErrors.message(error)),
                    severity = ErrorSeverity.ERROR,
                    isRetryable = true,
                    errorCode = "GENERAL_ERROR"
                )
            }
            Napier.e("Failed to load book '${book.title}': ${playerError.message}", error, tag = "PlayerVM")
            // The failure state keeps the caller's book as lastLoadedBook rather than updatedBook,
            // and it clears isLoadingBook.
            _uiState.value = _uiState.value.copy(
                error = playerError.message,
                playerError = playerError,
                lastLoadedBook = book, // ensure UI shows book with correct title even on error
                isLoadingBook = false
            )
            return
        }

        // Load chapters
        val chapters = try {
            // A chapter failure becomes an empty list rather than failing the load, because the
            // audio is already loaded at this point.
            audioPlayer.getChapters()
        } catch (e: Exception) {
            Napier.w("Failed to load chapters: ${e.message}", tag = "PlayerVM")
            emptyList()
        }
        // This assignment runs even for an empty list, so it replaces the chapters of any
        // previously loaded book.
        _chapters.value = chapters

        // Apply saved per-book playback speed, or default to global
        try {
            // first() reads one snapshot of the settings instead of collecting them, so later
            // settings changes do not reach this load.
            val currentSettings = settingsManager.settings.first()
            // Each of the four resolvers takes the book and a global default from the settings.
            // The results are sent to the player in the order speed, equalizer, voice boost,
            // pitch. An exception anywhere in this block skips the remaining steps and is only
            // logged.
            val speedToApply = resolveLoadedBookPlaybackSpeed(
                book = updatedBook,
                defaultSpeed = currentSettings.defaultPlaybackSpeed
            )
            val eqToApply = resolveLoadedBookEqualizerSettings(
                book = updatedBook,
                defaultSettings = currentSettings.equalizerSettings
            )
            val vbToApply = resolveLoadedBookVoiceBoost(
                book = updatedBook,
                defaultBoost = currentSettings.voiceBoost
            )
            
            val ptToApply = resolveLoadedBookPitchSemitones(
                book = updatedBook,
                defaultPitch = currentSettings.pitchSemitones
            )

            audioPlayer.setPlaybackSpeed(speedToApply)
            audioPlayer.setEqualizer(eqToApply)
            audioPlayer.setVoiceBoost(vbToApply)
            audioPlayer.setPitch(ptToApply)
            
            // If speed changed, also save it to the book
            if (updatedBook.playbackSpeed != null && updatedBook.playbackSpeed != speedToApply) {
                // Example: a stored speed of 1.25 with a resolved speed of 1.0 rewrites the book
                // with 1.0 and stamps lastPlayedAt; a null stored speed is never written. The book
                // is read again so the write starts from the latest stored row, falling back to
                // updatedBook.
                val bookToUpdate = bookRepository.getBook(updatedBook.id).getOrNull() ?: updatedBook
                bookRepository.updateBookLocally(
                    bookToUpdate.copy(playbackSpeed = speedToApply, lastPlayedAt = PlatformTime.currentTimeMillis())
                )
            }
        } catch (e: Exception) {
            Napier.e("Failed to set playback speed: ${e.message}", tag = "PlayerVM")
        }

        Napier.d("Book loaded successfully, clearing isLoadingBook", tag = "PlayerVM")

        // Determine if we need to extract cover BEFORE building final state
        val needsCoverExtraction = (updatedBook.localCoverPath.isNullOrBlank() && updatedBook.coverUrl.isBlank())

        // Re-check after the settings and repository calls: if superseded, drop the result.
        if (requestId != activeLoadBookRequestId) {
            // This third guard follows the settings and repository awaits; a stale call returns
            // before clearing isLoadingBook or launching any background work.
            Napier.e(
                "Discarding stale loadBook settings result for id=${book.id}, title='${book.title}' (requestId=$requestId, superseded by=$activeLoadBookRequestId)",
                tag = "PlayerVM"
            )
            return
        }

        // Set the audio-ready state first.
        _uiState.value = _uiState.value.copy(
            lastLoadedBook = updatedBook,
            isLoadingBook = false,
            isExtractingCover = needsCoverExtraction
        )

        // === BACKGROUND WORK ===

        // 1. Cover extraction (runs on Default)
        val coverSourcePath = updatedBook.contentPath
        // needsCoverExtraction is true only when the local cover path is null or blank and
        // coverUrl is blank. Extraction also needs a contentPath and is skipped on metadata
        // refreshes, although isExtractingCover was set from needsCoverExtraction alone.
        if (needsCoverExtraction && coverSourcePath != null && !isMetadataRefresh) {
            // The job is launched in the caller's scope, not awaited, so this function goes on
            // without the cover. this@loadBookWork passes the view model, not the launched
            // coroutine.
            scope.launch(Dispatchers.Default) {
                rescanMissingCover(updatedBook, this@loadBookWork, coverSourcePath)
            }
        }

        // 2. Metadata refresh (runs on Default).
        resetProgressTracking(book.id)
        // The refresh starts only on a normal load, so a load made with isMetadataRefresh set does
        // not start another refresh.
        if (!isMetadataRefresh) {
            // Do not await here: playback must be able to start without waiting for the refresh.
            scope.launch(Dispatchers.Default) {
                refreshMetadata(updatedBook)
            }
        }

        // 3. Remote progress check
        checkRemoteProgress(updatedBook)

        // Auto-play only when requested by the caller.
        if (autoPlay) {
            Napier.i(
                "Auto-playing explicit book load: id=${updatedBook.id}, title='${updatedBook.title}'",
                tag = "PlayerVM"
            )
            // recordPlayStarted runs before play(), and both come after the last stale-result
            // check and the remote progress check.
            recordPlayStarted()
            audioPlayer.play()
        }

    } catch (error: Exception) {
        // The error is built and logged before the stale check, so every exception reaches the log
        // even when its state change is then discarded.
        val playerError = PlayerError(
            message = UserErrors.message(error),
            severity = ErrorSeverity.CRITICAL,
            isRetryable = true,
            errorCode = "EXCEPTION"
        )

        Napier.e("Exception while loading book '${book.title}'", error, tag = "PlayerVM")

        // Drop result if a newer load has superseded this call
        if (requestId != activeLoadBookRequestId) {
            Napier.e(
                "Discarding stale loadBook exception for id=${book.id}, title='${book.title}' (requestId=$requestId, superseded by=$activeLoadBookRequestId)",
                tag = "PlayerVM"
            )
            return
        }

        // update writes the error state and also clears loadingMessage; lastLoadedBook and
        // playbackInfo keep the values written earlier.
        _uiState.update { state ->
            state.copy(
                isLoadingBook = false,
                error = playerError.message,
                playerError = playerError,
                loadingMessage = null
            )
        }
    }

}
