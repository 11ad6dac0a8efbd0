package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.PlayerBookTitleAuthorInfo
import com.draroren.librarian.ui.components.PlayerControlButton
import com.draroren.librarian.ui.components.PlayerFullBookProgress
import com.draroren.librarian.ui.components.PlayerPrimaryControls
import org.koin.compose.koinInject

/**
 * Player screen for the `player`, `player?dir=` and `player/{id}?startPosition=` routes.
 * A positive [bookId] loads that book (unless it is already loaded and no start position is
 * given) and starts it; [dirPath] loads a local folder; neither keeps the current book.
 */
@Composable
fun PlayerScreen(
    navController: NavController,
    bookId: Int? = null,
    dirPath: String? = null,
    startPosition: Long? = null,
) {
    val playerViewModel: PlayerViewModel = koinInject()
    val uiState by playerViewModel.uiState.collectAsState()

    LaunchedEffect(bookId, dirPath, startPosition) {
        val loadedId = playerViewModel.uiState.value.lastLoadedBook?.id
        when {
            dirPath != null -> playerViewModel.loadBookFromDirectory(dirPath)
            bookId != null && bookId > 0 && (bookId != loadedId || startPosition != null) ->
                playerViewModel.loadBookById(bookId, startPosition, autoPlay = true)
        }
    }

    val info = uiState.playbackInfo
    val book = info.book ?: uiState.lastLoadedBook
    Scaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(book?.title ?: "Player", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            if (book == null) {
                if (uiState.isLoadingBook) CircularProgressIndicator() else Text("No book selected")
            } else {
                PlayerBookTitleAuthorInfo(title = book.title, author = book.author ?: "")
                PlayerFullBookProgress(
                    currentPositionMs = info.totalBookPositionMs,
                    durationMs = info.totalBookDurationMs.takeIf { it > 0 } ?: info.durationMs,
                    playbackSpeed = info.playbackSpeed,
                    showSpeedButton = false,
                    showTimeRemaining = false,
                    compactProgressText = false,
                    isPlaying = info.state == PlaybackState.PLAYING,
                    onSeekTo = { playerViewModel.seekTo(it) },
                    onShowSpeedSelector = { playerViewModel.showSpeedSelector() },
                    modifier = Modifier.fillMaxWidth(),
                )
                PlayerPrimaryControls(
                    isLoading = uiState.isLoadingBook,
                    playbackState = uiState.effectivePlaybackState,
                    enabled = !uiState.isLoadingBook,
                    leftButtons = listOf(
                        PlayerControlButton(Icons.Default.SkipPrevious, "Previous chapter", onClick = { playerViewModel.previousChapter() }),
                        PlayerControlButton(Icons.Default.Replay10, "Back 10 seconds", onClick = { playerViewModel.skipBackward10Seconds() }),
                    ),
                    rightButtons = listOf(
                        PlayerControlButton(Icons.Default.Forward10, "Forward 10 seconds", onClick = { playerViewModel.skipForward10Seconds() }),
                        PlayerControlButton(Icons.Default.SkipNext, "Next chapter", onClick = { playerViewModel.nextChapter() }),
                    ),
                    onPlayPause = { playerViewModel.togglePlayPause() },
                )
            }
            (uiState.playerError?.message ?: uiState.error)?.let { Text(it) }
        }
    }
}
