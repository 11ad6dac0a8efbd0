/*
 * Keeps a service log screen's title and toolbar content as composable lambdas that are created
 * once and reused. The toolbar content covers refresh, share, clear, copy and a logcat label. Icon
 * descriptions and labels come from stringResource keys when each lambda composes. The copy icon
 * alone has no description, on the expectation that the copy text labels it. No entry takes
 * parameters or holds state.
 */
package com.draroren.librarian.ui.screens.debug

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draroren.librarian.ui.util.stringResource

@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
internal object ComposableSingletonsServiceLogViewerScreenKt {
    /**
     * Sets no color, size or style, so the title inherits the text style of the slot that hosts
     * it.
     */
    internal val serviceLogTitleText: @Composable () -> Unit = {
        Text(text = stringResource("service_log_title"))
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource("back"),
        )
    }

    internal val serviceLogRefreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource("service_log_refresh_cd"),
        )
    }

    internal val serviceLogShareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = stringResource("service_log_share_cd"),
        )
    }

    internal val serviceLogClearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource("service_log_clear_cd"),
        )
    }

    /**
     * Text for a copy action, likely shown next to copyIcon.
     */
    internal val serviceLogCopyText: @Composable () -> Unit = {
        Text(text = stringResource("service_log_copy"))
    }

    /**
     * A null contentDescription keeps screen readers from announcing the icon twice when a text
     * label sits beside it.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
        )
    }

    /**
     * Plain text with the inherited style; any action tied to it belongs to the caller.
     */
    internal val serviceLogLogcatText: @Composable () -> Unit = {
        Text(text = stringResource("service_log_logcat"))
    }
}
