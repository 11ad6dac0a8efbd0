/*
 * Holds fixed composable lambdas for the player history dialog: icons with localized content
 * descriptions, button and field text, and sample previews. Each is a val in an object, so each
 * lambda is built once and the same instance is handed out on every use; none captures outside
 * state. Text is looked up by key through stringResource when the lambda composes. The preview
 * lambdas build one-item sample lists, pass no-op callbacks, and render them through
 * HistoryEventsList or PlayerHistoryDialog.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draroren.librarian.domain.model.Bookmark
import com.draroren.librarian.domain.model.HistoryEventInfo
import com.draroren.librarian.domain.model.HistoryEventType
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.PlatformTime

internal object ComposableSingletonsPlayerHistoryDialogKt {
    /**
     * Draws nothing, so it can fill a content slot that must be given but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }
    internal val otherEmptyContent: @Composable () -> Unit = {
    }
    internal val addBookmarkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, stringResource("history_dialog_add_bookmark_cd"))
    }
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, stringResource("close"))
    }
    /**
     * The tint is read from MaterialTheme when composed, so it follows the active color scheme
     * rather than a fixed color.
     */
    internal val editBookmarkIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            stringResource("history_dialog_edit_bookmark_cd"),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * The error tint marks this as destructive, unlike the edit icon's onSurfaceVariant and the
     * jump icon's primary.
     */
    internal val deleteBookmarkIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            stringResource("history_dialog_delete_bookmark_cd"),
            tint = MaterialTheme.colorScheme.error
        )
    }
    internal val jumpToBookmarkIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            stringResource("history_dialog_jump_to_bookmark_cd"),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    /**
     * The RowScope receiver lets this be passed where a Material3 button expects its row-scoped
     * content lambda.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource("save"))
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource("cancel"))
    }
    internal val editBookmarkTitle: @Composable () -> Unit = {
        Text(stringResource("history_dialog_edit_bookmark_title"))
    }
    internal val titleLabel: @Composable () -> Unit = {
        Text(stringResource("history_dialog_title_label"))
    }
    internal val titlePlaceholder: @Composable () -> Unit = {
        Text(stringResource("history_dialog_title_placeholder"))
    }
    internal val noteLabel: @Composable () -> Unit = {
        Text(stringResource("history_dialog_note_label"))
    }
    internal val notePlaceholder: @Composable () -> Unit = {
        Text(stringResource("history_dialog_note_placeholder"))
    }
    /**
     * Arguments go by position to Icon: the modifier shrinks it to 16.dp and the fourth argument
     * is the tint.
     */
    internal val deleteDayIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            stringResource("history_dialog_delete_day_cd"),
            Modifier.size(16.dp),
            MaterialTheme.colorScheme.error
        )
    }
    /**
     * The event time is the current time at composition, so the preview always shows a fresh
     * event. Metadata values are strings, e.g. "1800000" to "3600000", with the target matching
     * the 3600000 argument; the three trailing lambdas are no-op callbacks.
     */
    internal val remoteSyncEventPreview: @Composable () -> Unit = {
        HistoryEventsList(
            listOf(
                HistoryEventInfo(
                    "sync-1",
                    PlatformTime.currentTimeMillis(),
                    3600000,
                    HistoryEventType.REMOTE_SYNC,
                    mapOf(
                        "device_name" to "Pixel 8 Pro",
                        "from_position" to "1800000",
                        "to_position" to "3600000"
                    )
                )
            ),
            {},
            {},
            {}
        )
    }
    /**
     * Same shape as the remote sync preview but with SYNC_CONFLICT, so both event types can be
     * checked side by side; here "to_position" is "2400000", matching the 2400000 argument.
     */
    internal val syncConflictEventPreview: @Composable () -> Unit = {
        HistoryEventsList(
            listOf(
                HistoryEventInfo(
                    "conflict-1",
                    PlatformTime.currentTimeMillis(),
                    2400000,
                    HistoryEventType.SYNC_CONFLICT,
                    mapOf(
                        "device_name" to "iPad Air",
                        "from_position" to "1200000",
                        "to_position" to "2400000"
                    )
                )
            ),
            {},
            {},
            {}
        )
    }
    /**
     * Fills the dialog with one bookmark and one PAUSE event whose metadata carries speed "1.5".
     * The two false flags and 1.0f are passed by position, followed by eight no-op callbacks, one
     * of which takes three ignored arguments.
     */
    internal val dialogPreview: @Composable () -> Unit = {
        PlayerHistoryDialog(
            listOf(
                Bookmark(
                    1,
                    1,
                    60000,
                    "Funny Moment",
                    "Laughing out loud",
                    false,
                    PlatformTime.currentTimeMillis(),
                    1,
                    "Chapter 1",
                    "uuid-1"
                )
            ),
            listOf(
                HistoryEventInfo(
                    "event-1",
                    PlatformTime.currentTimeMillis(),
                    120000,
                    HistoryEventType.PAUSE,
                    mapOf("speed" to "1.5")
                )
            ),
            false,
            false,
            1.0f,
            {},
            {},
            { _, _, _ -> },
            {},
            {},
            {},
            {},
            {}
        )
    }
}
