/*
 * Keeps the fixed pieces of a log viewer screen as parameterless composable lambdas in object
 * properties. Each lambda is built once, and the same instance can be handed to any content slot
 * that takes one. Every entry gets its visible text or content description from stringResource
 * with a string key when it composes. What it shows therefore follows that lookup rather than
 * being set here. The entries share no state, so they can be used in any order.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.draroren.librarian.ui.util.stringResource

@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
internal object ComposableSingletonsLogViewerScreenKt {
    /**
     * The onPrimary color is meant for a primary-colored bar, and 24 sp bold sets the title apart
     * from the rest of the screen's text.
     */
    internal val logViewerTitleText: @Composable () -> Unit = {
        val title = stringResource("log_viewer_title")
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so the back icon still points toward
     * the leading edge.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
        )
    }

    internal val logViewerFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FilterList,
            contentDescription = stringResource("log_viewer_cd_filter"),
        )
    }

    internal val logViewerClearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource("log_viewer_cd_clear"),
        )
    }

    /**
     * Sets no color or size, so it takes whatever text style the surrounding slot provides.
     */
    internal val logViewerFilterLabelText: @Composable () -> Unit = {
        Text(text = stringResource("log_viewer_filter_label"))
    }

    /**
     * The Clear icon and its own key keep this separate from logViewerClearIcon, which pairs the
     * Delete icon with a different description.
     */
    internal val logViewerClearFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource("log_viewer_cd_clear_filter"),
        )
    }

    /**
     * At 11 sp this is much smaller than the 24 sp title, which suits a compact chip or tag label.
     */
    internal val logViewerTagAllText: @Composable () -> Unit = {
        Text(
            text = stringResource("log_viewer_tag_all"),
            fontSize = 11.sp,
        )
    }

    internal val logViewerScrollBottomIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = stringResource("log_viewer_cd_scroll_bottom"),
        )
    }

    /**
     * Uses the notes_close key, so any edit to that string also changes this icon's description.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource("notes_close"),
        )
    }
}
