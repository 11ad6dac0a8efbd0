/*
 * Draws a full-screen driving player from a single PlayerUiState snapshot and sends every user
 * action back out through the callback parameters, so playback, seeking, theme and speed changes
 * happen elsewhere and come back as a new uiState. The only state the screen keeps itself is a
 * control lock flag and an unlock countdown, both remembered locally and reset when the composable
 * leaves composition. While locked, the two skip buttons and the seek slider are disabled and
 * dimmed; play/pause, theme, voice, speed and exit stay usable. Unlocking needs a continuous hold
 * on the lock control, shown as a countdown in its label and in a centered bubble drawn over the
 * layout.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.player2.DriveModeConfig
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.stringResource

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * How long, in milliseconds, the lock control must stay pressed before the controls unlock; the
 * countdown in the gesture handler shows five one-second steps, which spans the same 5000 ms.
 */
private const val DRIVE_MODE_UNLOCK_HOLD_MS = 5000L

/**
 * Drive Mode player: large playback controls and a hold-to-unlock control lock.
 */
@Composable
fun DriveModePlayerScreen(
    uiState: PlayerUiState,
    onPlayPause: () -> Unit,
    onSkipBackward30: () -> Unit,
    onSkipForward30: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onExitDriveMode: () -> Unit,
    onVoiceCommand: () -> Unit,
    onShowSpeedSelector: () -> Unit,
    onToggleBrightness: () -> Unit,
    modifier: Modifier = Modifier,
    driveModeConfig: DriveModeConfig = DriveModeConfig(),
) {
    // May be null when nothing is loaded, in which case the title falls back to "No Book" and the
    // rest of the screen still renders.
    val book = uiState.playbackInfo.book
    // Only PLAYING counts as playing; any other state shows the play icon.
    val isPlaying = uiState.playbackInfo.state == PlaybackState.PLAYING
    val currentPosition = uiState.playbackInfo.currentPositionMs
    // Both position and duration are in milliseconds and feed the progress fraction, the time-left
    // text, the slider and the two time labels.
    val duration = uiState.playbackInfo.durationMs
    // Fraction of the book played, as the slider expects for its default 0..1 range; for example
    // 30,000 ms of 120,000 ms gives 0.25, and a zero duration gives 0f instead of dividing by
    // zero.
    val progress = if (duration > 0L) currentPosition.toFloat() / duration else 0f
    // Passed straight into the speed label format; this screen never changes it, it only opens the
    // selector.
    val playbackSpeed = uiState.playbackInfo.playbackSpeed
    // Read from state rather than kept locally, so the icon only flips after onToggleBrightness
    // leads to a new uiState.
    val isBrightTheme = uiState.driveModeIsBrightTheme

    // Local to this composable: locking is never reported to the caller, and it only affects which
    // controls get enabled = false here.
    var isLocked by remember { mutableStateOf(false) }
    // Null means no unlock hold is in progress; a non-null value drives both the lock label text
    // and the overlay bubble at the bottom of the Box.
    var unlockSecondsRemaining by remember { mutableStateOf<Int?>(null) }

    // Theme-dependent colors
    val backgroundColor = MaterialTheme.colorScheme.surface
    val primaryTextColor = MaterialTheme.colorScheme.onSurface
    // Onsurface at 70% alpha, reused for all secondary text, the lock and mic icons, and the
    // slider's inactive track.
    val secondaryTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)

    // The Box layers its children in order, so the unlock bubble, declared after the Column, draws
    // on top of the controls.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Theme toggle button - positioned in top-left corner
        IconButton(
            onClick = onToggleBrightness,
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp),
        ) {
            // The icon and description name the mode a tap switches to, not the current one.
            Icon(
                imageVector = if (isBrightTheme) Icons.Default.DarkMode else Icons.Default.LightMode,
                contentDescription = if (isBrightTheme) "Switch to dark mode" else "Switch to bright mode",
                modifier = Modifier.size(32.dp),
                tint = if (isBrightTheme) Color(0xFF666666) else Color.Gray,
            )
        }

        // The Spacers below use weights 0.15, 0.2, 0.4 and 0.2, so the leftover height is split
        // among them in that ratio after the fixed-size content is measured.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Push content down from the top
            Spacer(modifier = Modifier.weight(0.15f))

            // Book title - larger, centered
            Text(
                text = book?.title ?: "No Book",
                fontWeight = FontWeight.Medium,
                fontSize = 32.sp,
                color = primaryTextColor,
                textAlign = TextAlign.Center,
                lineHeight = 38.sp,
                modifier =
                    Modifier
                        .padding(bottom = 8.dp),
            )

            // Stats line - "Chapter 4 • 1 hr 14 min left"
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 32.dp),
            ) {
                // Chapter info from the current chapter index
                val chapterInfo =
                    uiState.playbackInfo.currentChapter?.let { chapter ->
                        "Chapter ${chapter.index + 1}" // index is 0-based, display as 1-based
                    } ?: "Chapter"

                // Time left in book
                val timeLeft =
                    if (duration > currentPosition && duration > 0L) {
                        // Only reached when there is time left, so the difference is always
                        // positive; for example 7,200,000 - 2,760,000 gives 4,440,000 ms. A
                        // finished or unknown-length book shows "0m" instead.
                        formatDuration(duration - currentPosition)
                    } else {
                        "0m"
                    }

                // Shows the chapter index plus one, or just "Chapter" when currentChapter is null.
                Text(
                    text = chapterInfo,
                    fontWeight = FontWeight.Normal,
                    fontSize = 24.sp,
                    color = secondaryTextColor,
                    textAlign = TextAlign.Center,
                )

                // A bullet character separating the chapter and the time-left text.
                Text(
                    text = "\u2022",
                    fontSize = 24.sp,
                    color = secondaryTextColor,
                )

                // timeLeft is inserted into a format resource, so wording and order come from the
                // string table.
                Text(
                    text = stringResource("drive_mode_time_left_fmt", timeLeft),
                    fontWeight = FontWeight.Normal,
                    fontSize = 24.sp,
                    color = secondaryTextColor,
                    textAlign = TextAlign.Center,
                )
            }

            // Space between stats and controls
            Spacer(modifier = Modifier.weight(0.2f))

            // Primary controls
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Rewind 30s button - smaller, below play
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier =
                        Modifier
                            .offset(y = 120.dp),
                ) {
                    // Disabled and dimmed to 35% alpha while locked; the parent's 120 dp y-offset
                    // moves it below the play button visually without changing the Row's measured
                    // height.
                    Button(
                        onClick = onSkipBackward30,
                        modifier =
                            Modifier
                                .size(84.dp)
                                .alpha(if (isLocked) 0.35f else 1f)
                                .clip(CircleShape),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                        contentPadding = PaddingValues(0.dp),
                        enabled = !isLocked,
                    ) {
                        // Uses the Unicode minus sign rather than a hyphen, so it matches the
                        // width of the plus in "+30".
                        Text(
                            text = "\u221230",
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.fillMaxSize(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // The play/pause button after this spacer has no enabled flag, so it stays usable
                // while the controls are locked.
                Spacer(modifier = Modifier.width(16.dp))

                // Primary play/pause button
                Button(
                    onClick = onPlayPause,
                    modifier =
                        Modifier
                            .size(140.dp)
                            .clip(CircleShape),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The icon fills the whole 140 dp button because its content padding is zero.
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) stringResource("player_cd_pause") else stringResource("player_cd_play"),
                        modifier = Modifier.fillMaxSize(),
                        tint = Color.White,
                    )
                }

                Spacer(modifier = Modifier.width(16.dp))

                // Skip forward 30s button - smaller, below play
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier =
                        Modifier
                            .offset(y = 120.dp),
                ) {
                    // Same lock handling and offset as the rewind button, mirrored on the other
                    // side of play/pause.
                    Button(
                        onClick = onSkipForward30,
                        modifier =
                            Modifier
                                .size(84.dp)
                                .alpha(if (isLocked) 0.35f else 1f)
                                .clip(CircleShape),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                        contentPadding = PaddingValues(0.dp),
                        enabled = !isLocked,
                    ) {
                        // Plain text label; the button itself does not know the skip amount,
                        // onSkipForward30 does.
                        Text(
                            text = "+30",
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.fillMaxSize(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // Space above the progress bar
            Spacer(modifier = Modifier.weight(0.4f))

            // Progress bar and time labels
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The slider keeps no value of its own: each drag step calls onSeekTo with a
                // millisecond position, for example 0.5 of 7,200,000 ms seeks to 3,600,000, and
                // the thumb only moves once a new uiState arrives with the updated position.
                Slider(
                    value = progress,
                    onValueChange = { newProgress ->
                        onSeekTo((newProgress * duration).toLong())
                    },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .alpha(if (isLocked) 0.35f else 1f)
                            .padding(horizontal = 16.dp),
                    enabled = !isLocked,
                    colors =
                        SliderDefaults.colors(
                            thumbColor = Color(0xFFFF9800),
                            activeTrackColor = Color(0xFFFF9800),
                            inactiveTrackColor = secondaryTextColor,
                        ),
                )

                // Progress time labels
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Elapsed time on the left, formatted from the same millisecond value that
                    // feeds the slider.
                    Text(
                        text = formatDuration(currentPosition),
                        fontSize = 20.sp,
                        color = secondaryTextColor,
                    )

                    // Total length on the right; with a zero duration this shows whatever
                    // formatDuration gives for 0.
                    Text(
                        text = formatDuration(duration),
                        fontSize = 20.sp,
                        color = secondaryTextColor,
                    )
                }
            }

            // Spacer between progress and bottom controls
            Spacer(modifier = Modifier.weight(0.2f))

            // Always visible bottom controls row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Lock button - centered in its weighted column
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .pointerInput(isLocked) {
                                // The detector is keyed on isLocked, so it restarts whenever the
                                // lock flips; each press either locks at once or starts an unlock
                                // hold, depending on the state at press time.
                                detectTapGestures(
                                    onPress = {
                                        if (!isLocked) {
                                            // Locking happens as soon as the finger goes down,
                                            // without waiting for release or a hold.
                                            isLocked = true
                                            // Returns from the press handler only, so this press
                                            // does not also start an unlock countdown.
                                            return@detectTapGestures
                                        }

                                        // Unlock only if the press is held for the full hold time
                                        unlockSecondsRemaining = 5
                                        val released =
                                            withTimeoutOrNull(DRIVE_MODE_UNLOCK_HOLD_MS) {
                                                // Wraps the countdown as a child, so when the 5000
                                                // ms timeout cancels this block the countdown is
                                                // cancelled with it.
                                                coroutineScope {
                                                    // Sets the shown seconds to 5, 4, 3, 2, 1, one
                                                    // second apart, while the press is held.
                                                    val countdown =
                                                        launch {
                                                            repeat(5) { index ->
                                                                unlockSecondsRemaining = 5 - index
                                                                delay(1_000L)
                                                            }
                                                        }
                                                    // Suspends until the finger lifts or the gesture is
                                                    // cancelled; either way the block then finishes with
                                                    // a non-null result, which keeps the lock on.
                                                    tryAwaitRelease()
                                                    // Needed because coroutineScope waits for its
                                                    // children; without this cancel an early release
                                                    // would still sit through the remaining countdown
                                                    // seconds.
                                                    countdown.cancel()
                                                }
                                            }

                                        unlockSecondsRemaining = null
                                        if (released == null) {
                                            // A null result means the timeout ran out before the
                                            // release, i.e. the press lasted the full hold time,
                                            // and only that case unlocks.
                                            isLocked = false
                                        }
                                    },
                                )
                            },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon and its description reflect the current lock state, telling the
                    // user whether a press will lock or must be held.
                    Icon(
                        imageVector = if (isLocked) Icons.Default.Lock else Icons.Default.LockOpen,
                        contentDescription =
                            if (isLocked) {
                                stringResource("drive_mode_hold_to_unlock_controls_cd")
                            } else {
                                stringResource("drive_mode_lock_controls_cd")
                            },
                        modifier = Modifier.size(28.dp),
                        tint = secondaryTextColor,
                    )
                    // The countdown text takes priority while a hold is in progress; otherwise the
                    // label shows the locked or lock text.
                    Text(
                        text =
                            unlockSecondsRemaining?.let {
                                stringResource("drive_mode_hold_seconds_fmt", it)
                            } ?: if (isLocked) {
                                stringResource("drive_mode_locked")
                            } else {
                                stringResource("drive_mode_lock")
                            },
                        fontSize = 14.sp,
                        color = secondaryTextColor,
                        textAlign = TextAlign.Center,
                    )
                }

                // Voice button - centered in its weighted column, always active
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clickable { onVoiceCommand() },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The voice control stays clickable while locked; its whole weighted column is
                    // the tap target.
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = stringResource("drive_mode_voice_commands_cd"),
                        modifier =
                            Modifier
                                .size(28.dp)
                                .padding(bottom = 4.dp),
                        tint = secondaryTextColor,
                    )
                    // Label for the voice control, from the string table.
                    Text(
                        text = stringResource("drive_mode_voice"),
                        fontSize = 14.sp,
                        color = secondaryTextColor,
                    )
                }

                // Speed button - always active
                Text(
                    text = stringResource("drive_mode_speed_fmt", playbackSpeed),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier =
                        Modifier
                            .background(
                                color = MaterialTheme.colorScheme.primary,
                                shape = CircleShape,
                            ).padding(horizontal = 16.dp, vertical = 8.dp)
                            .clickable { onShowSpeedSelector() },
                )

                // Exit button - weighted, with start padding, always active
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(start = 28.dp)
                            .clickable { onExitDriveMode() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The exit control ignores the lock, so the user can always leave drive mode.
                    Text(
                        text = stringResource("drive_mode_exit"),
                        fontSize = 16.sp,
                        color = secondaryTextColor,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Shown only while a hold is in progress; the offsets and diameter come from
        // driveModeConfig as plain numbers turned into dp, measured from the screen center.
        unlockSecondsRemaining?.let { seconds ->
            Column(
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .offset(
                            x = driveModeConfig.unlockBubbleOffsetX.dp,
                            y = driveModeConfig.unlockBubbleOffsetY.dp,
                        ).size(driveModeConfig.unlockBubbleSize.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The seconds left in the hold, matching the value in the lock label.
                Text(
                    text = seconds.toString(),
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                )
                // A fixed caption under the number, using the same on-primary color on the primary
                // bubble.
                Text(
                    text = stringResource("drive_mode_hold_to_unlock"),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

@Preview
@Composable
private fun DriveModePlayerScreenPreview() {
    MaterialTheme {
    }
}
