/*
 * Holds a request tracker screen's title, back, filter, clear and clear-filter content as
 * composable lambdas that are created once and can be reused. Each entry has its own
 * request_tracker key for stringResource. Editing strings for this screen therefore leaves the log
 * viewer's labels unchanged, even where the icons match. The entries take no parameters and share
 * no state.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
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
internal object ComposableSingletonsRequestTrackerScreenKt {
    /**
     * onPrimary with 24 sp bold matches the log viewer's title, so the two headers look alike on a
     * primary-colored bar.
     */
    internal val requestTrackerTitleText: @Composable () -> Unit = {
        val title = stringResource("request_tracker_title")
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Uses request_tracker_back_cd, not the shared back key that the other screens' back icons
     * read.
     */
    internal val requestTrackerBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("request_tracker_back_cd"),
        )
    }

    internal val requestTrackerFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FilterList,
            contentDescription = stringResource("request_tracker_filter_cd"),
        )
    }

    /**
     * The Delete icon sits beside a separate Clear icon for the filter, so the two descriptions
     * must stay distinct for screen readers.
     */
    internal val requestTrackerClearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource("request_tracker_clear_cd"),
        )
    }

    internal val requestTrackerFilterLabelText: @Composable () -> Unit = {
        Text(text = stringResource("request_tracker_filter_label"))
    }

    internal val requestTrackerClearFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource("request_tracker_clear_filter_cd"),
        )
    }
}
