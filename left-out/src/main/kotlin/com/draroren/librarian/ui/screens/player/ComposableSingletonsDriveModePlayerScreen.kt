package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.stringResource

/**
 * Shared composable lambdas used by the drive-mode player screen.
 */
internal object `ComposableSingletons$DriveModePlayerScreenKt` {
    /**
     * Skip-back-30 icon shown inside its button.
     */
    internal val `lambda$1188336348`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Replay30,
            contentDescription = stringResource("drive_mode_skip_back_30_cd"),
            modifier = Modifier.fillMaxSize(),
            tint = Color.White,
        )
    }

    /**
     * Skip-forward-30 icon shown inside its button.
     */
    internal val `lambda$984160659`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Forward30,
            contentDescription = stringResource("drive_mode_skip_forward_30_cd"),
            modifier = Modifier.fillMaxSize(),
            tint = Color.White,
        )
    }

    /**
     * Preview of the drive-mode screen with a sample book half-way through playback.
     */
    internal val `lambda$917128036`: @Composable () -> Unit = {
        DriveModePlayerScreen(
            state = PlayerUiState(
                playbackInfo = PlaybackInfo(
                    book = Book(
                        id = 1,
                        title = "Preview Book",
                        author = "Preview Author",
                        durationSeconds = 3_600,
                    ),
                    playbackState = PlaybackState.PLAYING,
                    positionMs = 1_800_000L,
                    durationMs = 3_600_000L,
                ),
            ),
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
