/*
 * Shows the current chapter's title, its elapsed and total time, and a wavy progress bar, all
 * derived from a global playback position. The global position is converted into a
 * chapter-relative offset and a 0..1 fraction for display. A drag on the bar is converted back
 * into a global position and passed to onSeekTo. Tapping the title calls onShowChapterSelector.
 * The composable holds no state, so the caller must supply fresh positions on each recomposition.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.ui.util.formatSpeedAdjustedDuration
import com.draroren.librarian.ui.util.stringResource

/**
 * Takes every time value in milliseconds, with currentPositionMs on the same global timeline as
 * chapterStartMs. A position before the chapter start clamps to 0, and a position past its end
 * clamps to chapterDurationMs. For example, a position of 165000 in a chapter starting at 77000
 * gives an offset of 88000.
 */
@Composable
fun PlayerChapterProgress(
    chapterTitle: String,
    chapterStartMs: Long,
    chapterDurationMs: Long,
    currentPositionMs: Long,
    playbackSpeed: Float,
    isPlaying: Boolean,
    onSeekTo: (Long) -> Unit,
    onShowChapterSelector: () -> Unit,
    modifier: Modifier = Modifier,
    progressActiveColor: Color = MaterialTheme.colorScheme.primary,
    progressInactiveColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    textColor: Color = MaterialTheme.colorScheme.primary,
    timeColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Calculate relative position within the chapter
    val chapterRelativePosition = (currentPositionMs - chapterStartMs).coerceIn(0, chapterDurationMs)

    // A zero-length chapter yields 0 instead of dividing by zero, and the bar below is also
    // disabled for it. Otherwise, 88000 / 427140 gives about 0.206.
    val chapterPercentage = if (chapterDurationMs > 0) {
        (chapterRelativePosition.toFloat() / chapterDurationMs.toFloat()).coerceIn(0f, 1f)
    } else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 0.dp, vertical = 12.dp),
    ) {
        // Chapter info row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chapter title and icon
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a content description but no click handler, so only the title opens
                // the chapter selector.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.List,
                    contentDescription = stringResource("chapter_cd"),
                    modifier = Modifier.size(18.dp),
                    tint = textColor,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The title is kept to one ellipsized line so that a long title cannot push the
                // time text out of the SpaceBetween row.
                Text(
                    text = chapterTitle,
                    style = TextStyle(fontSize = 18.sp),
                    color = textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                    modifier = Modifier.clickable(onClick = onShowChapterSelector),
                )
            }

            // Time display (Current Position / Total Chapter Duration)
            val currentTimeFormatted = formatSpeedAdjustedDuration(chapterRelativePosition, playbackSpeed)
            // The elapsed and total values are formatted with the same playback speed, so the pair
            // stays in consistent units.
            val totalTimeFormatted = formatSpeedAdjustedDuration(chapterDurationMs, playbackSpeed)

            Text(
                text = "$currentTimeFormatted / $totalTimeFormatted",
                style = TextStyle(fontSize = 16.sp),
                color = timeColor,
                fontSize = 16.sp,
            )
        }

        // The bar's callback clamps the dragged fraction and adds it to the chapter start, so a
        // seek never leaves the chapter. For example, 0.5 of 427140 gives 77000 + 213570 = 290570.
        Spacer(modifier = Modifier.height(0.dp))

        // Chapter progress indicator; seeking maps the fraction back to a global position
        WavyChapterProgressIndicator(
            progress = chapterPercentage,
            onProgressChange = { newProgress ->
                val clampedProgress = newProgress.coerceIn(0f, 1f)
                val targetGlobalPos = chapterStartMs + (chapterDurationMs * clampedProgress).toLong()
                onSeekTo(targetGlobalPos)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp),
            enabled = chapterDurationMs > 0,
            isPlaying = isPlaying,
            activeColor = progressActiveColor,
            inactiveColor = progressInactiveColor,
        )
    }
}

@Preview
@Composable
private fun PlayerChapterProgressPreview() {
    MaterialTheme {
        // The sample values give an offset of 88000 into a 427140 ms chapter, so the bar shows
        // about 21% filled at 1.8x speed.
        PlayerChapterProgress(
            chapterTitle = "1: Speedmaster 1939",
            currentPositionMs = 165_000L,
            chapterStartMs = 77_000L,
            chapterDurationMs = 427_140L,
            playbackSpeed = 1.8f,
            isPlaying = true,
            onSeekTo = {},
            onShowChapterSelector = {},
        )
    }
}
