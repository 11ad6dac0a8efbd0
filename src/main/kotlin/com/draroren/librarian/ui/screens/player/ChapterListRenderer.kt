/*
 * Draws a skin's chapter list as a rounded, shadowed, scrollable column whose colors come from the
 * element's themeable map, falling back to named theme colors. It finds the active chapter from
 * the playback state's chapter title or position, and a launched effect scrolls to it whenever
 * that index changes. Tapping a row turns the chapter's start into a fraction of the total
 * duration and sends it to onAction as a "seek:" string, so the renderer never drives playback
 * itself.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.stringResource

/**
 * Renders the chapter list element.
 * Auto-scrolls to the currently-playing chapter and calls back via seek
 * when a chapter is tapped.
 */
class ChapterListRenderer(
    private val theme: ColorTheme,
) : ElementRenderer {

    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?,
    ) {
        // The themeable map may be null; each lookup below then falls back to a named theme color.
        val themeConfig = element.themeable

        // For example, a themeable entry "activeColor" to "accent" passes "accent" to
        // getThemeColor, while a missing key or null map uses "primary".
        val activeColor = themeConfig?.get("activeColor")
            ?.let { getThemeColor(it, theme) }
            ?: getThemeColor("primary", theme)

        val textColor = themeConfig?.get("textColor")
            ?.let { getThemeColor(it, theme) }
            ?: getThemeColor("text", theme)

        val bgColor = resolveBackgroundColor(element, theme)

        // Kept across recompositions so the list keeps its scroll offset and the effect below can
        // animate it.
        val listState = rememberLazyListState()

        val chapters = playbackState.chapters
        val currentChapterTitle = playbackState.chapterTitle
        val positionMs = playbackState.currentPositionMs

        //* Determine active chapter index
        val activeIndex = remember(chapters, currentChapterTitle, positionMs) {
            // One predicate tests title and time range per chapter, so the first chapter in list
            // order meeting either wins. With chapters at 0 ms and 60000 ms, each 60000 ms long,
            // position 90000 gives index 1, and so does exactly 60000, because the range is
            // half-open. It yields -1 for an empty list, or when the title is blank and the
            // position is null or outside every chapter.
            chapters.indexOfFirst { chapter ->
                // Primary: exact title match when we have one
                (currentChapterTitle.isNotBlank() && chapter.title == currentChapterTitle) ||
                    // Fallback: position within the chapter's time range
                    (positionMs != null &&
                        chapter.startTimeMs <= positionMs &&
                        positionMs < chapter.startTimeMs + chapter.durationMs)
            }
        }

        //* Auto-scroll to current chapter when it changes
        LaunchedEffect(activeIndex) {
            // Skips -1 so nothing scrolls when no chapter matches.
            if (activeIndex >= 0) {
                // Targets the item before the active one, which leaves the preceding chapter at
                // the top. For index 0, coerceAtLeast turns -1 into 0.
                listState.animateScrollToItem((activeIndex - 1).coerceAtLeast(0))
            }
        }

        val shape = RoundedCornerShape(12.dp)
        // A null background from resolveBackgroundColor falls back to the theme's "surface" color.
        val resolvedBg = bgColor ?: getThemeColor("surface", theme)

        // Clipping last trims the list's contents to the same 12 dp rounded shape that the shadow
        // and background use.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(4.dp, shape)
                .background(resolvedBg, shape)
                .clip(shape),
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 4.dp),
                state = listState,
            ) {
                // A row is also active when its title equals a non-blank current title, so
                // duplicate titles highlight every matching row, though only the first one drives
                // scrolling.
                itemsIndexed(playbackState.chapters) { index, chapter ->
                    val isActive = index == activeIndex
                        || (playbackState.chapterTitle.isNotBlank() && chapter.title == playbackState.chapterTitle)

                    // The outer padding and clip come before clickable, so the touch area and
                    // highlight stay inside the rounded row. The inner padding comes after, so it
                    // still counts as part of the tap target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .then(
                                if (isActive) Modifier.background(activeColor.copy(alpha = 0.15f))
                                else Modifier,
                            )
                            .clickable {
                                //* Calculate and dispatch seek action via callback
                                val total = playbackState.totalDurationMs
                                // A total of zero or less sends no action, which avoids dividing
                                // by zero.
                                if (total > 0) {
                                    // For example, a start of 1800000 ms in a 7200000 ms book
                                    // gives 0.25, sent as "seek:0.25". A start past the total is
                                    // clamped to 1.
                                    val fraction = (chapter.startTimeMs.toFloat() / total).coerceIn(0f, 1f)
                                    onAction("seek:$fraction")
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        //* Active indicator
                        if (isActive) {
                            // A 4 by 16 dp bar plus an 8 dp spacer, present only on active rows,
                            // shifts their title 12 dp to the right.
                            Box(
                                modifier = Modifier
                                    .size(width = 4.dp, height = 16.dp)
                                    .background(activeColor, RoundedCornerShape(2.dp)),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }

                        // A blank title falls back to a resource string with a one-based number,
                        // so index 2 shows as chapter 3.
                        val chapterTitle = if (chapter.title.isBlank()) stringResource("chapter_fallback_title", index + 1) else chapter.title
                        val chapterTextColor = if (isActive) activeColor else textColor
                        val chapterWeight = if (isActive) FontWeight.Bold else FontWeight.Normal

                        // Weight 1 takes the remaining width, which keeps the duration pinned to
                        // the right. Long titles end in an ellipsis on a single line.
                        Text(
                            text = chapterTitle,
                            modifier = Modifier.weight(1f),
                            color = chapterTextColor,
                            fontWeight = chapterWeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )

                        //* Duration
                        if (chapter.durationMs > 0) {
                            // Shown only for positive durations. Inactive rows dim it to 60%
                            // alpha.
                            val durationText = formatDuration(chapter.durationMs)
                            val durationColor = if (isActive) activeColor else textColor.copy(alpha = 0.6f)

                            Text(
                                text = durationText,
                                modifier = Modifier.padding(start = 8.dp),
                                color = durationColor,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
