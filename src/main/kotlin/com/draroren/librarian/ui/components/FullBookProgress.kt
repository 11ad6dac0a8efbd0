/*
 * Shows how far playback has got through a whole book: a wavy seek bar, elapsed and total time
 * under it, an optional speed label that opens a speed selector, and an optional remaining-time
 * line. Position and duration become a 0 to 1 fraction for the bar. A drag on the bar turns a
 * fraction back into milliseconds for onSeekTo. Every time label passes playbackSpeed to the
 * formatting helpers.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.ui.util.formatSpeedAdjustedDuration
import com.draroren.librarian.ui.util.formatTimeRemaining
import com.draroren.librarian.ui.util.stringResource

@Composable
fun PlayerFullBookProgress(
    currentPositionMs: Long,
    durationMs: Long,
    playbackSpeed: Float,
    showSpeedButton: Boolean,
    showTimeRemaining: Boolean,
    compactProgressText: Boolean,
    isPlaying: Boolean,
    onSeekTo: (Long) -> Unit,
    onShowSpeedSelector: () -> Unit,
    modifier: Modifier = Modifier,
    timeTextColor: Color = MaterialTheme.colorScheme.onSurface
) {
    // The fraction is not clamped. For example, 1,860,000 of 3,600,000 ms gives about 0.517. A
    // duration of zero or less gives 0 instead of dividing by zero.
    val progress = if (durationMs > 0) {
        currentPositionMs.toFloat() / durationMs.toFloat()
    } else {
        0f
    }
    // The remaining-time line is drawn 2 sp smaller than this size, so it is 14 or 12 sp.
    val timeTextSize = if (compactProgressText) 14.sp else 16.sp

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
        // This does the reverse of the progress calculation: 0.25 of a 3,600,000 ms book seeks to
        // 900,000 ms. The lambda is rebuilt only when durationMs or onSeekTo changes, so it never
        // multiplies by an old duration.
        val onProgressChange = remember(durationMs, onSeekTo) {
            { newProgress: Float ->
                onSeekTo((newProgress * durationMs).toLong())
            }
        }

        WavyAudioProgressIndicator(
            progress = progress,
            onProgressChange = onProgressChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp),
            enabled = durationMs > 0,
            isPlaying = isPlaying
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = formatSpeedAdjustedDuration(currentPositionMs, playbackSpeed),
                color = timeTextColor,
                fontSize = timeTextSize
            )

            if (showSpeedButton) {
                Text(
                    text = stringResource("speed_value_format", playbackSpeed),
                    color = timeTextColor,
                    fontSize = timeTextSize,
                    modifier = Modifier
                        .wrapContentWidth()
                        .wrapContentHeight()
                        .clickableWithoutRipple(
                            remember(onShowSpeedSelector) {
                                { onShowSpeedSelector() }
                            }
                        )
                )
            }

            Text(
                text = formatSpeedAdjustedDuration(durationMs, playbackSpeed),
                color = timeTextColor,
                fontSize = timeTextSize
            )
        }

        if (showTimeRemaining) {
            // Arrangement.End pushes the remaining-time text to the right edge, under the total
            // duration.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(
                        "remaining_format",
                        formatTimeRemaining(currentPositionMs, durationMs, playbackSpeed)
                    ),
                    color = timeTextColor.copy(alpha = 0.8f),
                    fontSize = (timeTextSize.value - 2).sp
                )
            }
        }
    }
}

/**
 * The clickable modifier is built inside composed, so it is set up in the composition of each
 * element that uses it.
 */
fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
    return composed {
        clickable(onClick = onClick)
    }
}

/**
 * The preview shows 31 minutes of a 60-minute book at 1x speed, with the speed label and remaining
 * time both turned on.
 */
@Preview
@Composable
private fun PlayerFullBookProgressPreview() {
    MaterialTheme {
        PlayerFullBookProgress(
            currentPositionMs = 1860000L,
            durationMs = 3600000L,
            playbackSpeed = 1.0f,
            showSpeedButton = true,
            showTimeRemaining = true,
            compactProgressText = false,
            isPlaying = true,
            onSeekTo = {},
            onShowSpeedSelector = {}
        )
    }
}
